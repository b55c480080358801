/*
 * Entry point of the MIDlet. On the first start it sizes the screens, loads texts and images, and
 * restores stored state through the record steps. It then sets the server and network settings and
 * shows the splash screen on its own thread. A single full-screen Host canvas forwards paint and
 * key events to AppRunner.currentScreen. show swaps that screen and calls its onHide and onShow
 * hooks.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its one lcdui Canvas is the only Displayable: it paints the current BaseCanvas and
 * hands it the keys; screens change through show.
 */
public final class AppRunner extends MIDlet {

    /**
     * Bundled images keyed by file name, filled by App.loadImages.
     */
    public static Hashtable images = new Hashtable();
    public static BaseCanvas currentScreen;
    public static DisplayScreen home;
    /**
     * Set on key presses, repeats and pointer presses; releases do not set it.
     */
    public static long lastActivityTime;
    public static boolean running;
    private static Host canvas;

    public static AppRunner getInstance() {
        return App.midlet;
    }

    public static Canvas getCanvas() {
        return canvas;
    }

    protected void startApp() {
        running = true;
        // Resuming after a pause: everything is already built, so only the canvas is made current
        // again.
        if (App.midlet != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        App.midlet = this;
        canvas = new Host();
        // Sizes are taken before anything is built, because the screens lay themselves out from
        // them.
        BaseCanvas.width = canvas.getWidth();
        BaseCanvas.height = canvas.getHeight();
        App.loadStrings();
        App.loadImages();
        App.appVer = getAppProperty("MIDlet-Version");
        App.brand = String.valueOf(System.getProperty("microedition.platform"));
        // The record steps run before the check below, so a server URL kept in the store has
        // already been loaded into App.serverUrl.
        RecordStorage.getInstance();
        RecordStorage.recordStep(7);
        RecordStorage.recordStep(2);
        // A kept server URL wins over the one the suite was installed with.
        if ("".equals(App.serverUrl)) App.serverUrl = getAppProperty("Server-URL");
        App.defaultServerUrl = App.serverUrl;
        NetworkLoader.baseUrl = App.serverUrl;
        NetworkLoader.useSocket = "true".equals(getAppProperty("Use-Socket"));
        NetworkLoader.proxyAddress = getAppProperty("Proxy-Address");
        AdLoader.getInstance(false);
        new TransliterationTables();
        home = new DisplayScreen();
        // The canvas is made current before the splash is shown and before its thread starts
        // painting.
        Display.getDisplay(this).setCurrent(canvas);
        SplashScreen splash = new SplashScreen();
        show(splash);
        new Thread(splash).start();
        App.ready = true;
    }

    protected void pauseApp() {
        running = false;
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        App.save();
        notifyDestroyed();
    }

    /**
     * Makes the screen current: the old one is told it is hidden, the new one that it shows.
     * Screens come from worker threads too, so switches take turns.
     */
    public synchronized void show(BaseCanvas screen) {
        BaseCanvas old = currentScreen;
        // currentScreen is assigned before onShow, so a refresh() made inside onShow already finds
        // this screen current and repaints.
        currentScreen = screen;
        // Showing the current screen again skips onHide but still calls onShow.
        if (old != null && old != screen) old.onHide();
        screen.onShow();
        Display display = Display.getDisplay(this);
        // Another Displayable, such as the camera preview, may have taken the display, so the
        // canvas is restored.
        if (display.getCurrent() != canvas) display.setCurrent(canvas);
        canvas.repaint();
    }

    /** The host Canvas, full screen. */
    static final class Host extends Canvas {

        Host() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // A local copy is used because show can replace currentScreen from another thread
            // during the paint.
            BaseCanvas screen = currentScreen;
            if (screen == null) return;
            // The sizes are refreshed on every paint, so screens follow any change in canvas size.
            BaseCanvas.width = getWidth();
            BaseCanvas.height = getHeight();
            BaseCanvas.graphics = g;
            screen.paint();
            // The loading indicator is drawn last, over the screen.
            if (App.loadingIndicator.active) App.loadingIndicator.paint(g);
        }

        protected void keyPressed(int keyCode) {
            lastActivityTime = System.currentTimeMillis();
            if (currentScreen != null) currentScreen.onKeyPressed(keyCode);
            repaint();
        }

        protected void keyRepeated(int keyCode) {
            lastActivityTime = System.currentTimeMillis();
            if (currentScreen != null) currentScreen.onKeyRepeated(keyCode);
            repaint();
        }

        protected void keyReleased(int keyCode) {
            if (currentScreen != null) currentScreen.onKeyReleased(keyCode);
            repaint();
        }

        protected void pointerPressed(int x, int y) {
            lastActivityTime = System.currentTimeMillis();
        }
    }
}
