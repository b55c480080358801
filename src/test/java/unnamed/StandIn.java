package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Test support: the stand-in server (stubs/server) on a free port of this machine, and the MIDlet
 * started headless in MicroEmulator against it, in this JVM (one MIDlet per test JVM); and the
 * steps the tests share for driving its screens.
 */
final class StandIn {

    final int port;
    final File log;
    /** More JAD lines for the MIDlet, each ending in "\n" (e.g. Use-Socket and Proxy-Address). */
    String jadLines = "";
    private final Process server;

    StandIn() throws Exception {
        this("stubs/content");
    }

    /** The stand-in serving the files of that content folder (a test's own copy with changes). */
    StandIn(String content) throws Exception {
        // Binding port 0 lets the system pick a free port; the probe is closed before the server
        // starts so the child process can bind that same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        log = File.createTempFile("stand-in", ".log");
        // Runs the server's single source file with this JVM's own java launcher; inheritIO sends
        // the server's output to this process's streams.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/StandInServer.java", String.valueOf(port),
                content, log.getPath()).inheritIO().start();
        // The server counts as ready once a plain TCP connect succeeds; failed connects are
        // retried for up to 20 s, and then the constructor gives up.
        if (!waitFor(() -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 20000)) throw new IllegalStateException("stand-in did not start");
    }

    /** Starts the MIDlet with its server URL pointed at the stand-in. */
    void startMidlet() throws Exception {
        Headless.main(midletArgs("memory", url("/app?")));
    }

    /** The emulator's arguments: the record stores ("memory" or "file") and the JAD's server URL. */
    String[] midletArgs(String rms, String serverUrl) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("newsreader", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            // Whatever is in jadLines when this runs is appended after Server-URL, so each extra
            // line needs its own trailing newline.
            w.write("MIDlet-1: News,,unnamed.AppRunner\nMIDlet-Name: News\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: 1.0.0\nServer-URL: " + serverUrl + "\n" + jadLines);
        }
        return new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", rms,
                "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.AppRunner"};
    }

    String url(String path) {
        return "http://localhost:" + port + path;
    }

    String log() throws IOException {
        // ISO-8859-1 maps each logged byte to one char, so UTF-8 request bodies appear as their
        // raw bytes; callers encode expected text the same way before searching.
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
    }

    boolean logShows(String text, long millis) {
        return waitFor(() -> log().contains(text), millis);
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // A condition that throws, such as a cast of a screen not yet switched or a
                // failing assertion inside it, counts as not yet true and is tried again.
                if (condition.call()) return true;
            } catch (Exception | AssertionError e) {
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of polling on.
                return false;
            }
        }
        return false;
    }

    void stop() {
        server.destroy();
    }

    /**
     * Delivers the key straight to the canvas's keyPressed; the helpers here press -5 after
     * focusing a row to choose it.
     */
    static void key(int code) {
        ((AppRunner.Host) AppRunner.getCanvas()).keyPressed(code);
    }

    /** The value of that declared field of o (null o for a static field). */
    static Object get(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            // Only the class's own declared fields are searched, so inherited ones are not found;
            // any reflection failure becomes an AssertionError that fails the caller.
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** After the first launch's message, opens the paper of that key in the list. */
    static void openPaper(String key) {
        assertTrue(waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
        key(-5);
        FormScreen list = (FormScreen) AppRunner.currentScreen;
        // Every row is checked and each match is scrolled to, so with duplicate keys the last
        // match is the one chosen.
        for (int i = 0; i < list.items.size(); i++) {
            if (key.equals(((MenuItem) list.itemAt(i)).key)) list.scrollTo(i);
        }
        key(-5);
    }

    /** Chooses the reading screen's row with that text. */
    static void open(String row) {
        // The whole search runs as the polled condition, because home may still be null or not yet
        // hold the row; on timeout the row text becomes the failure message.
        assertTrue(row, waitFor(() -> {
            FormScreen home = AppRunner.home;
            for (int i = 0; home != null && i < home.items.size(); i++) {
                Element e = home.itemAt(i);
                if (e instanceof MenuItem && row.equals(get(MenuItem.class, "text", e))) {
                    // home is brought to the front first so the -5 key reaches it and not
                    // whichever screen is showing.
                    AppRunner.getInstance().show(home);
                    home.scrollTo(i);
                    key(-5);
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    static Element nth(FormScreen form, Class<?> type, int n) {
        for (int i = 0; i < form.items.size(); i++) {
            // n counts down only on matches, so n = 1 returns the second item of that type; if
            // there are too few, the message shows what is left, e.g. asking for n = 3 with two
            // matches reports 1.
            if (type.isInstance(form.itemAt(i)) && n-- == 0) return form.itemAt(i);
        }
        throw new AssertionError(type + " " + n);
    }

    static void select(FormScreen form, Element e) {
        AppRunner.getInstance().show(form);
        // The form is shown first so the key goes to it, as open does for home.
        form.scrollTo(form.items.indexOf(e));
        key(-5);
    }

    /** The message of the dialog shown, or null. */
    static String message() {
        if (!(AppRunner.currentScreen instanceof Alert2)) return null;
        // The dialog keeps its text in a private TextPaginator field, which is read by reflection.
        TextPaginator text = (TextPaginator) get(Alert2.class, "text", AppRunner.currentScreen);
        return new String(text.text);
    }

    static int count(String text, String part) {
        int n = 0;
        // The search restarts one char past each match, so overlapping matches count: in "aaa",
        // "aa" is found at 0 and at 1, giving 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
