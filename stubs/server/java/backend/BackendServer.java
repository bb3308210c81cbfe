/*
 * Stand-in for iWrite's web server, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1:8321 that answers the URLs the app calls (R.string.*_asp,
 * *_address, *_html), in the format the app parses: `key=value;` records, lists of records each
 * ended by `<br>`, `endtag=1;` on the last page. It keeps its data in memory (Store), starts from the
 * seed files in stubs/server/seed and changes as the app posts to it.
 * Each area of the app registers its URLs in its own *Routes class.
 * Run on its own: javac -d target/backend $(find stubs/server/java -name '*.java') && java -cp target/backend backend.BackendServer
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {
    public static final int PORT = 8321;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    /** Answers one URL: a String (sent as UTF-8 text) or a byte[] (sent as is); null is a 404. */
    public interface Route {
        Object answer(Req req) throws Exception;
    }

    private static final Map<String, Route> routes = new HashMap<>();
    private static final TreeMap<String, Route> prefixes = new TreeMap<>();
    private static Store store;
    private static HttpServer server;

    /** Registers the answer to one path, such as "get_talkmsg_main_asp". */
    public static void route(String path, Route r) {
        routes.put(path, r);
    }

    /** Registers the answer to every path under a prefix, such as "img/" (longest prefix wins). */
    public static void prefix(String pathPrefix, Route r) {
        prefixes.put(pathPrefix, r);
    }

    public static synchronized Store store() {
        return store;
    }

    /** Starts the server once per process, from the seed files. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    /** Puts the data back as the seed files have it, and each URL's answer as its *Routes class has it. */
    public static synchronized void reset() {
        store = Store.load(Paths.get(System.getProperty("iwrite.seed", "stubs/server/seed")));
        StartRoutes.register();
        ReaderRoutes.register();
        TalkRoutes.register();
        GroupRoutes.register();
        ClubRoutes.register();
        LibraryRoutes.register();
        ListRoutes.register();
        AskRoutes.register();
        RankRoutes.register();
        UserRoutes.register();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            Req req = Req.parse(ex);
            Route r = routes.get(req.path);
            if (r == null) {
                for (Map.Entry<String, Route> e : prefixes.descendingMap().entrySet()) {
                    if (req.path.startsWith(e.getKey())) {
                        r = e.getValue();
                        break;
                    }
                }
            }
            synchronized (BackendServer.class) {
                out = r == null ? null : r.answer(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = "error=" + e + ";";
            status = 500;
        }
        if (out == null) {
            out = "not found";
            status = 404;
        }
        byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** One request: its path (without the leading "/"), its query and form fields, its uploaded files. */
    public static class Req {
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public int num(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req req = new Req();
            req.path = ex.getRequestURI().getRawPath().substring(1);
            req.path = URLDecoder.decode(req.path.replace("+", "%2B"), "UTF-8");
            form(req, ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/"))
                multipart(req, body, type.substring(type.indexOf("boundary=") + 9));
            else if (body.length > 0)
                form(req, new String(body, StandardCharsets.UTF_8));
            return req;
        }

        private static void form(Req req, String s) throws IOException {
            if (s == null)
                return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0)
                    continue;
                req.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
            }
        }

        private static void multipart(Req req, byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0)
                    continue;
                String headers = part.substring(0, head);
                String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                String name = attr(headers, "name");
                if (name == null)
                    continue;
                if (attr(headers, "filename") != null)
                    req.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                else
                    req.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        private static String attr(String headers, String key) {
            int i = headers.indexOf(" " + key + "=\"");
            if (i < 0)
                return null;
            int start = i + key.length() + 3;
            return headers.substring(start, headers.indexOf('"', start));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("iWrite backend stand-in on " + BASE);
    }
}
