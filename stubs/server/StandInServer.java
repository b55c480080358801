/*
 * STAND-IN: the news and ad server, for running and testing the MIDlet on this machine.
 * Not part of the MIDlet. Java 17 single-file program, no dependencies:
 *
 *   java stubs/server/StandInServer.java <port> <contentDir> <logFile>
 *
 * It answers every request from files in <contentDir>; no answer is written in this code.
 *
 * Lookup rule (params = query string, then an urlencoded form body; the query wins on a clash):
 *   1. `act` present:  <content>/<act>-<id>.xml when `id` is present and that file exists,
 *                      else <content>/<act>.xml
 *   2. else `zone`:    <content>/<last path segment>-<zone, ':' replaced by '_'>.xml
 *                      (POST /ads with zone=p1:p2 -> ads-p1_p2.xml)
 *   3. else:           the static file at the request path under <content> (/img/a.png -> img/a.png)
 *   A missing file answers 404. A multipart body is not read as a form (logged only).
 * Serving:
 *   - .xml files get every byte sequence "$HOST" replaced by http://localhost:<port>.
 *   - Content-Type: .xml text/xml, .png image/png, else application/octet-stream.
 *   - A sibling "<served file>.headers" adds its "Name: value" lines as response headers, names
 *     kept as written (e.g. Content-Type: application/binary, Packing-Mask: 5,
 *     Content-Encoding: gzip for a pre-packed or pre-gzipped body).
 *   - A sibling "<served file>.503" makes the FIRST request for that file answer 503; the marker is
 *     then consumed in memory (the file stays).
 *
 * A plain ServerSocket is used rather than com.sun.net.httpserver: that server rewrites header
 * names ("Content-type", "Packing-mask"), which the MIDlet's socket mode looks up case-sensitively.
 * Both request forms are answered: origin-form ("GET /app?x HTTP/1.1") and the proxy mode's absolute form
 * ("GET http://localhost:PORT/app?x HTTP/1.0"). One request per connection, answered with
 * HTTP/1.0 and "Connection: close".
 *
 * Log (appended and flushed per request):
 *   #<n> <request line>
 *   <each request header line as received>
 *   body <length>:
 *   <body bytes>
 *   #<n> answer <status> <served file relative to content, or "-">
 * Stops on SIGTERM / Ctrl-C (closes the listening socket and the log).
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    private static int port;
    private static Path content;
    private static OutputStream log;
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Set<Path> consumed503 = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java StandInServer.java <port> <contentDir> <logFile>");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        content = Paths.get(args[1]).toAbsolutePath().normalize();
        log = new FileOutputStream(args[2], true);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { server.close(); } catch (IOException e) { }
            synchronized (log) { try { log.close(); } catch (IOException e) { } }
        }));
        System.out.println("StandInServer on http://localhost:" + port + "/ serving " + content);
        while (!server.isClosed()) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { break; }
            Thread t = new Thread(() -> handle(s));
            t.setDaemon(true);
            t.start();
        }
    }

    private static void handle(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            List<String> headerLines = new ArrayList<>();
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                headerLines.add(line);
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            byte[] body = new byte[0];
            String len = headers.get("content-length");
            if (len != null) body = in.readNBytes(Integer.parseInt(len));

            int n = counter.incrementAndGet();
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            entry.write(("#" + n + " " + requestLine + "\n").getBytes(StandardCharsets.UTF_8));
            for (String h : headerLines) entry.write((h + "\n").getBytes(StandardCharsets.UTF_8));
            entry.write(("body " + body.length + ":\n").getBytes(StandardCharsets.UTF_8));
            entry.write(body);
            entry.write('\n');
            writeLog(entry.toByteArray());

            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) parseForm(target.substring(q + 1), params);
            String type = headers.getOrDefault("content-type", "");
            if (!type.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), params);

            Path file = lookup(path, params);
            int status = 200;
            String reason = "OK";
            byte[] data;
            Map<String, String> respHeaders = new LinkedHashMap<>();
            if (file == null || !Files.isRegularFile(file)) {
                status = 404;
                reason = "Not Found";
                data = "not found\n".getBytes(StandardCharsets.UTF_8);
            } else if (Files.exists(Paths.get(file + ".503")) && consumed503.add(file)) {
                status = 503;
                reason = "Service Unavailable";
                data = "busy\n".getBytes(StandardCharsets.UTF_8);
            } else {
                data = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                respHeaders.put("Content-Type", name.endsWith(".xml") ? "text/xml"
                        : name.endsWith(".png") ? "image/png" : "application/octet-stream");
                if (name.endsWith(".xml")) data = replace(data, "$HOST".getBytes(StandardCharsets.US_ASCII),
                        ("http://localhost:" + port).getBytes(StandardCharsets.US_ASCII));
                Path extra = Paths.get(file + ".headers");
                if (Files.isRegularFile(extra)) {
                    for (String line : Files.readAllLines(extra, StandardCharsets.UTF_8)) {
                        int c = line.indexOf(':');
                        if (c <= 0) continue;
                        String key = line.substring(0, c).trim();
                        respHeaders.keySet().removeIf(k -> k.equalsIgnoreCase(key));
                        respHeaders.put(key, line.substring(c + 1).trim());
                    }
                }
            }
            // Logged before the answer goes out, so a client that has its answer finds it logged.
            writeLog(("#" + n + " answer " + status + " " + (file == null ? "-" : content.relativize(file)) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            answer(s.getOutputStream(), status, reason, respHeaders, data);
            // Let the client read to the end before the socket closes, so unread request bytes
            // (the socket mode sends an extra CRLF) cannot reset the connection.
            s.shutdownOutput();
            try { while (in.read() != -1) { } } catch (IOException e) { }
        } catch (Exception e) {
            writeLog(("! " + e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Applies the lookup rule at the top; null when the name would leave the content folder. */
    private static Path lookup(String path, Map<String, String> params) {
        String act = params.get("act");
        String zone = params.get("zone");
        Path file;
        if (act != null) {
            String id = params.get("id");
            file = id != null ? content.resolve(act + "-" + id + ".xml").normalize() : null;
            if (file == null || !Files.isRegularFile(file)) file = content.resolve(act + ".xml").normalize();
        } else if (zone != null) {
            String segment = path.substring(path.lastIndexOf('/') + 1);
            file = content.resolve(segment + "-" + zone.replace(':', '_') + ".xml").normalize();
        } else {
            file = content.resolve(decode(path).replaceFirst("^/+", "")).normalize();
        }
        return file.startsWith(content) ? file : null;
    }

    private static void answer(OutputStream out, int code, String reason, Map<String, String> headers, byte[] body)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Adds name=value pairs not already present; a pair that does not decode is kept raw. */
    private static void parseForm(String s, Map<String, String> params) {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] replace(byte[] data, byte[] token, byte[] with) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; ) {
            if (i + token.length <= data.length && Arrays.equals(data, i, i + token.length, token, 0, token.length)) {
                out.write(with, 0, with.length);
                i += token.length;
            } else {
                out.write(data[i++]);
            }
        }
        return out.toByteArray();
    }

    /** One header-section line without its CRLF (or LF); null at end of input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String line = b.toString(StandardCharsets.ISO_8859_1);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static void writeLog(byte[] bytes) {
        synchronized (log) {
            try {
                log.write(bytes);
                log.flush();
            } catch (IOException e) {
                System.err.println("log: " + e);
            }
        }
    }
}
