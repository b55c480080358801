/*
 * Checks NetworkLoader against a small HTTP server started once for the whole class on a loopback
 * port. Each request the server reads is stored in got, and the tests then compare the method,
 * target, headers and body that were sent. The tests drive the loader in two ways: straight
 * through fetchWithRedirects on the test thread, or through enqueue, with a semaphore that holds a
 * /hold request so later requests pile up in the queue. Before each fetch, useSocket picks between
 * HTTP and socket mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NetworkLoader's queue, HTTP and socket modes and bodies, against a server here that logs
 * each request and answers by path: /hold* waits for the test, /r<code> redirects to /moved, /wml
 * is a 503 wml page (/wml1 once), /busy 503, /lost a 404 with a 200 in a header, /packed a gzipped
 * packed body, else 200 with its target.
 */
public class NetworkLoaderTest {

    /**
     * Every request head plus body the server has read, in arrival order; synchronized because
     * each connection runs on its own thread, and count holds its lock while it iterates.
     */
    static final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Starts with no permits, so a /hold request blocks its handler until the test releases one;
     * the loader stays busy while the test queues more requests.
     */
    static final Semaphore release = new Semaphore(0);
    static int port;

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 takes any free port; the backlog is 50 and only loopback connections are
        // accepted.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    // Each connection gets its own thread, so a held /hold request never blocks
                    // the requests after it.
                    new Thread(() -> answer(s)).start();
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so the blocked accept never keeps the JVM running.
        t.setDaemon(true);
        t.start();
        // Relative URLs resolve against this server, requests with the suffix on get &s=1
        // appended, and socket mode connects to the same server.
        NetworkLoader.baseUrl = "http://localhost:" + port + "/";
        NetworkLoader.urlSuffix = "&s=1";
        NetworkLoader.proxyAddress = "socket://localhost:" + port;
    }

    static void answer(Socket s) {
        try (Socket closed = s) {
            // A 5 s timeout ends a handler whose client stalls.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time until the head ends in a blank line; if the stream ends
            // first, the request is dropped without being logged.
            for (int c; !head.toString("ISO-8859-1").endsWith("\r\n\r\n"); head.write(c)) {
                if ((c = in.read()) < 0) return;
            }
            String request = head.toString("ISO-8859-1");
            int at = request.indexOf("Content-Length: ");
            // The number starts 16 characters after the header name and ends at the CR:
            // "Content-Length: 5\r" gives 5. No header means no body.
            int length = at < 0 ? 0 : Integer.parseInt(request.substring(at + 16, request.indexOf('\r', at)));
            for (int i = 0; i < length; i++) request += (char) in.read();
            got.add(request);
            String target = request.substring(request.indexOf(' ') + 1, request.indexOf(" HTTP/"));
            target = target.substring(target.indexOf('/', target.startsWith("http") ? 7 : 0));
            String path = target.replaceAll("\\?.*", "");
            String status = "200 OK", headers = "Content-Type: text/xml\r\n";
            // By default the body echoes the target, query included, which is what the tests
            // compare fetch results against.
            byte[] body = target.getBytes(StandardCharsets.ISO_8859_1);
            if (path.startsWith("/hold")) release.acquire();
            // /r301, /r302, /r303 and /r307 all match; substring(2) takes the code, so /r301
            // answers "301 Moved".
            if (path.startsWith("/r3")) {
                status = path.substring(2) + " Moved";
                headers = "Location: http://localhost:" + port + "/moved\r\n";
            } else if (path.equals("/wml") || path.equals("/wml1") && count(path) == 1) {
                status = "503 Busy";
                headers = "Content-Type: text/vnd.wap.wml\r\n";
            } else if (path.equals("/busy")) {
                status = "503 Busy";
            } else if (path.equals("/lost")) {
                // A 404 with 200 in another header; the loader must still read the request as
                // failed.
                status = "404 Lost";
                headers = "X-Count: 200\r\n";
            } else if (path.equals("/packed")) {
                // Each byte is XORed with 5, the value the Packing-Mask header carries, and the
                // result is gzipped; the loader has to undo both to get "packed page" back.
                headers = "Content-Type: application/binary\r\nPacking-Mask: 5\r\nContent-Encoding: gzip\r\n";
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                    for (byte b : "packed page".getBytes(StandardCharsets.ISO_8859_1)) z.write(b ^ 5);
                }
                body = zipped.toByteArray();
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            // Half-closes the socket so the client sees the end of the body, then drains the input
            // until the client closes.
            s.shutdownOutput();
            while (in.read() != -1) { }
        } catch (Exception e) {
        }
    }

    /** GET requests for the path so far (HTTP mode). */
    static int count(String path) {
        int n = 0;
        synchronized (got) {
            // Matches only relative targets, so this counts HTTP-mode requests only.
            for (String r : got) if (r.startsWith("GET " + path + " ")) n++;
        }
        return n;
    }

    static String fetch(int type, String url, String method, String data, boolean suffix) throws Exception {
        // Priority 1 with no listener; the body is returned on this thread and read as ISO-8859-1
        // to match the echoed target.
        HttpRequest r = new HttpRequest(type, url, method, data, 1, null, suffix);
        return new String(NetworkLoader.getInstance().fetchWithRedirects(r), StandardCharsets.ISO_8859_1);
    }

    static String last() {
        // The most recent request, which after a fetch returns is that fetch's own request.
        return got.get(got.size() - 1);
    }

    @Test
    public void queueTakesByPriorityWithoutDuplicatesAndCancels() throws Exception {
        // HTTP mode, so that count sees the relative targets.
        NetworkLoader.useSocket = false;
        final List<HttpRequest> done = Collections.synchronizedList(new ArrayList<HttpRequest>());
        ResponseListener listener = new ResponseListener() {
            public void onResponse(HttpRequest r) {
                done.add(r);
            }

            public void onError(Exception e, HttpRequest r) {
            }
        };
        NetworkLoader loader = NetworkLoader.getInstance();
        int from = got.size();
        // Entries 2 and 5 share URL b, and entries 4 and 6 are POSTs with the same body k=v.
        HttpRequest[] q = new HttpRequest[10];
        String[] urls = {"hold1", "hold2", "b", "c", "e", "b", "e2", "n", "p", "busy?q"};
        int[] priorities = {1, 4, 0, 3, 3, 0, 3, 1, 1, 0};
        for (int i = 0; i < q.length; i++) {
            q[i] = new HttpRequest(2, urls[i], i == 4 || i == 6 ? "POST" : "GET", i == 4 || i == 6 ? "k=v" : null,
                    priorities[i], listener, false);
            q[i].message = "m" + i;
        }
        q[8].persistent = true;
        q[9].listener = null; // fails, and leaves the queue all the same
        loader.enqueue(q[0]);
        // Waits until hold1 reaches the server, so the loader is blocked on it while the rest are
        // queued.
        assertTrue(StandIn.waitFor(() -> count("/hold1") == 1, 5000));
        loader.enqueue(q[9]);
        // Lower priority numbers go first: after hold1 come the 0s (busy?q, then b), then the 3s
        // (c, e), then the 4 (hold2); entries 5 and 6 merge into 2 and 4 instead of being queued.
        for (int i = 1; i < 7; i++) loader.enqueue(q[i]);
        assertEquals("m5", q[2].message); // same URL: only the queued message changes
        assertEquals("m6", q[4].message); // same POST body
        NetworkLoader.resetMessages();
        // resetMessages cleared the message of a request still in the queue.
        assertEquals("", q[3].message);
        // Frees hold1; the queue drains until hold2 blocks the next handler.
        release.release();
        assertTrue(StandIn.waitFor(() -> count("/hold2") == 1, 5000));
        loader.enqueue(q[7]);
        loader.enqueue(q[8]);
        // Drops n, which is still queued, but keeps the persistent p.
        NetworkLoader.cancelPending();
        release.release();
        assertTrue(StandIn.waitFor(() -> done.contains(q[8]), 5000));
        List<String> order = new ArrayList<String>();
        // The method and target of each request since this test began.
        for (String r : got.subList(from, got.size())) order.add(r.substring(0, r.indexOf(" HTTP/")));
        assertEquals("[GET /hold1, GET /busy?q, GET /b, GET /c, POST /e, GET /hold2, GET /p]", order.toString());
        // The merged duplicates and the cancelled request never reach the listener.
        assertFalse(done.contains(q[7]) || done.contains(q[5]) || done.contains(q[6]));
        loader.enqueue(new HttpRequest(2, "busy?q", "GET", null, 1, null, false)); // asked for again
        // The earlier busy?q left the queue by failing, so asking for it again sends a second GET.
        assertTrue(StandIn.waitFor(() -> count("/busy?q") == 2, 5000));
    }

    @Test
    public void httpModeSendsItsHeadersAndKeepsAFailingCode() throws Exception {
        NetworkLoader.useSocket = false;
        // With the suffix on, &s=1 is appended, and the server echoes the resulting target.
        assertEquals("/app?act=x&s=1", fetch(2, "app?act=x", "POST", "a=1 b", true));
        String sent = last();
        assertTrue(sent, sent.startsWith("POST /app?act=x&s=1 HTTP/1.1\r\n"));
        assertTrue(sent.contains("Content-Type: application/x-www-form-urlencoded\r\n"));
        assertTrue(sent.contains("nh-user-agent: " + NetworkLoader.userAgent + "\r\n"));
        assertTrue(sent.contains("Accept-Encoding: gzip\r\n"));
        // The POST body is sent as given, space and all.
        assertTrue(sent.endsWith("\r\n\r\na=1 b"));

        // Spaces become %20, '/' becomes %2f, é becomes its UTF-8 bytes %c3%a9 and the newline
        // becomes %0a, all in lowercase hex.
        String query = "?q=" + NetworkLoader.urlEncode("a b/\u00e9\n");
        // An absolute URL with type 0 and no suffix.
        assertEquals("/img?q=a%20b%2f%c3%a9%0a", fetch(0, "http://localhost:" + port + "/img", "GET", query, false));
        assertFalse(last(), last().contains("Accept-Encoding")); // an image is not asked for gzip

        HttpRequest busy = new HttpRequest(2, "busy", "GET", null, 1, null, false);
        try {
            NetworkLoader.getInstance().fetchWithRedirects(busy);
            fail();
        } catch (IOException e) {
            // The failing call throws IOException, and the request keeps the 503 in responseCode.
            assertEquals(503, busy.responseCode);
        }
        // A plain 503 is asked for only once.
        assertEquals(1, count("/busy"));

        // a wml page (a gateway's) is asked for once more
        assertEquals("/wml1", fetch(2, "wml1", "GET", null, false));
        // Two GETs: the first got the wml 503, and the retry got a 200 that echoes the target.
        assertEquals(2, count("/wml1"));
        try {
            fetch(2, "wml", "GET", null, false);
            fail();
        } catch (IOException e) {
            // /wml answers wml every time, so after one retry the fetch fails.
            assertEquals(2, count("/wml"));
        }
    }

    @Test
    public void socketModeWritesHttp10AndReadsTheAnswer() throws Exception {
        NetworkLoader.useSocket = true;
        assertEquals("/app?act=x&s=1", fetch(2, "app?act=x", "POST", "a=1", true));
        String sent = last();
        // Socket mode writes the absolute URL and HTTP/1.0 on the request line, and also writes
        // its own Host and Content-Length headers.
        assertTrue(sent, sent.startsWith("POST http://localhost:" + port + "/app?act=x&s=1 HTTP/1.0\r\n"));
        assertTrue(sent.contains("Host: localhost:" + port + "\r\n"));
        assertTrue(sent, sent.contains("\r\nContent-Type: application/x-www-form-urlencoded\r\n"));
        assertTrue(sent.contains("nh-user-agent: " + NetworkLoader.userAgent + "\r\n"));
        assertTrue(sent.contains("Accept-Encoding: gzip\r\n"));
        assertTrue(sent.endsWith("Content-Length: 3\r\n\r\na=1"));

        assertEquals("/img", fetch(0, "http://localhost:" + port + "/img", "GET", null, false));
        assertFalse(last(), last().contains("Accept-Encoding"));
        try {
            fetch(2, "busy", "GET", null, false);
            fail();
        } catch (IOException e) {
        }

        // a connectivity test reads a redirect's answer, and the redirect is followed to Location
        for (String code : new String[] {"301", "302", "303", "307"}) {
            HttpRequest probe = new HttpRequest(2, "r" + code, "GET", "TestConnectivity", 1, null, false);
            // The body is the one at /moved, yet responseCode keeps the redirect's code.
            assertEquals("/moved", new String(NetworkLoader.getInstance().fetchWithRedirects(probe), "UTF-8"));
            assertEquals(Integer.parseInt(code), probe.responseCode);
        }
    }

    @Test
    public void redirectsAreFollowedAndA404FailsInBothModes() throws Exception {
        for (boolean socket : new boolean[] {false, true}) {
            NetworkLoader.useSocket = socket;
            for (String code : new String[] {"301", "302"}) assertEquals("/moved", fetch(2, "r" + code, "GET", null, false));
            try {
                fetch(2, "lost", "GET", null, false);
                // The 200 in X-Count must not be taken for the status.
                fail("a 404 read as a success");
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void gzippedPackedBodiesAreDecodedInBothModes() throws Exception {
        for (boolean socket : new boolean[] {false, true}) {
            NetworkLoader.useSocket = socket;
            // Both modes strip the gzip and the XOR mask.
            assertEquals("packed page", fetch(2, "packed", "GET", null, false));
        }
    }
}
