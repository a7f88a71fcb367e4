// Stand-in for the app's backend: an HTTP server on the JDK's com.sun.net.httpserver that answers the
// URLs the app builds (res/values/webapi.xml) from in-memory state seeded from seed.json. Calls to outside
// hosts reach it too (the host's proxy setting, and TlsTunnel for HTTPS): it answers them by the request's
// Host (FacebookHost, ParseHost, the install campaign's callback).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final File seedFile;
    private volatile State state;
    /** Every request since the last reset, in arrival order. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    static final String CAMPAIGN_HOST = "www.earntalktime.com";

    /** Starts the server on the port (0 picks a free one) with fresh state read from the seed file. */
    public static BackendServer start(int port, File seedFile) throws IOException {
        return new BackendServer(port, seedFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File seed = new File(args.length > 1 ? args[1] : "stubs/standin/server/seed.json");
        BackendServer server = start(port, seed);
        System.out.println("Stand-in backend listening on " + server.baseUrl() + " (seed " + seed + ")");
        int tunnelPort = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        TlsTunnel.start(tunnelPort, new File(seed.getParentFile(), "standin-tls.p12"), server.port());
        System.out.println("HTTPS tunnel (CONNECT proxy) for outside hosts on localhost:" + tunnelPort);
    }

    private BackendServer(int port, File seedFile) throws IOException {
        this.seedFile = seedFile;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        reset();
        http.start();
    }

    /** Throws away every change and reads the seed file again. */
    public void reset() throws IOException {
        state = new State(State.readSeed(seedFile), baseUrl());
        requests.clear();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base the app sees: http://localhost on port 80, http://localhost:port otherwise. */
    public String baseUrl() {
        return "http://localhost" + (port() == 80 ? "" : ":" + port());
    }

    public State state() {
        return state;
    }

    // ---------------------------------------------------------------- requests

    /** One request: the host, the path and all parameters (query string, form or multipart text parts). */
    public static class Request {
        public final String method, path;
        public String host = "localhost";
        /** Header names in lower case. */
        public final Map<String, String> headers = new HashMap<>();
        /** A body that is neither a form nor multipart (JSON), as text. */
        public String body = "";
        public final Map<String, String> params = new HashMap<>();
        public byte[] fileBytes;
        public String fileName;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String key) {
            return params.get(key);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Request req = new Request(ex.getRequestMethod(), path);
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            String host = req.headers.get("host");
            if (host != null) req.host = host.replaceFirst(":\\d+$", "");
            parseQuery(ex.getRequestURI().getRawQuery(), req.params, false);
            if ("POST".equals(ex.getRequestMethod()) || "PUT".equals(ex.getRequestMethod())) parseBody(ex, req);
            requests.add(req);

            if (req.host.equals(FacebookHost.GRAPH)) {
                send(ex, state.facebook.graph(req));
            } else if (req.host.equals(FacebookHost.DIALOGS)) {
                send(ex, state.facebook.dialog(req));
            } else if (req.host.equals(ParseHost.HOST)) {
                send(ex, state.parse.rest(req));
            } else if (req.host.equals(CAMPAIGN_HOST)) {
                // the install campaign's click callback (CustomCampaignTrackingReceiver): kept in requests, acknowledged
                send(ex, 200, "text/plain", ("click " + req.get("click_id") + " recorded").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                JSONObject reply;
                try {
                    reply = state.api(req);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = State.error(500, "Server error: " + e);
                }
                send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/photos/") || path.startsWith("/images/")) {
                byte[] img = state.image(path);
                if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", img);
            } else {
                String html = state.webPage(req);
                if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** An answer to an outside host's request: status, content type, body and, for a redirect, its Location. */
    public static class Reply {
        final int status;
        final String type, location;
        final byte[] body;

        private Reply(int status, String type, String body, String location) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
            this.location = location;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString(), null);
        }

        static Reply html(int status, String body) {
            return new Reply(status, "text/html; charset=UTF-8",
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>", null);
        }

        static Reply redirect(String location) {
            return new Reply(302, "text/plain", "", location);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        send(ex, reply.status, reply.type, reply.body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * GET values come raw from the app (APIConnector.buildUrl does not encode them), so only %XX
     * escapes are decoded there and a '+' stays a '+'. Form bodies are url-encoded once.
     */
    static void parseQuery(String raw, Map<String, String> out, boolean form) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k, form), decode(v, form));
        }
    }

    private static String decode(String s, boolean form) {
        try {
            if (form) return URLDecoder.decode(s, "UTF-8");
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s; // a lone '%' in a raw value: keep it as sent
        }
    }

    private static void parseBody(HttpExchange ex, Request req) throws IOException {
        byte[] body = readAll("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b < 0) return;
            String boundary = type.substring(b + 9).trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            parseMultipart(body, boundary, req);
        } else if (type != null && type.toLowerCase().startsWith("application/json")) {
            req.body = new String(body, StandardCharsets.UTF_8);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), req.params, true);
        }
    }

    /** Splits a multipart body at "--boundary"; text parts become params, a part with a filename is the file. */
    static void parseMultipart(byte[] body, String boundary, Request req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            // the part runs from after the delimiter's CRLF to the CRLF before the next delimiter
            int partStart = skipCrlf(body, start);
            int partEnd = next;
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') partEnd -= 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd >= 0 && headerEnd <= partEnd) {
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                byte[] data = new byte[Math.max(0, partEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (fileName != null) {
                    req.fileBytes = data;
                    req.fileName = fileName;
                } else if (name != null) {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) {
                    String v = piece.substring(key.length() + 1).trim();
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        return (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') ? i + 2 : i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
