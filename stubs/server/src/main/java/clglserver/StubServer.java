// Stand-in for the company's web service, which is not available: the HTTP side (JDK HttpServer on
// 127.0.0.1:8090) and the in-memory H2 database seeded from seed.sql on the class path.
package clglserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    static final String URL = "jdbc:h2:mem:clgl;DB_CLOSE_DELAY=-1";
    static final Object LOCK = new Object();
    static Connection conn;
    static Path uploads;
    static Api api;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("clgl server stand-in on http://127.0.0.1:8090/android/2.0/");
        Thread.currentThread().join();
    }

    /** Starts once per JVM; the handles are kept in the system properties so that a second class
     *  loader (e.g. another Robolectric sandbox) reaches the same server and database. */
    public static synchronized void start() {
        Properties sp = System.getProperties();
        if (sp.get("clglserver.db") != null) return;
        try {
            conn = open();
            uploads = Files.createTempDirectory("clgl-upload");
            api = new Api(conn, uploads);
            seed();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
            s.createContext("/", StubServer::handle);
            s.start();
            sp.put("clglserver.db", (Supplier<Connection>) () -> {
                try { return open(); } catch (SQLException e) { throw new RuntimeException(e); }
            });
            sp.put("clglserver.reset", (Runnable) StubServer::seed);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Re-seeds the database to its initial state and deletes the uploaded files. */
    public static synchronized void reset() {
        start();
        ((Runnable) System.getProperties().get("clglserver.reset")).run();
    }

    /** A new connection to the server's database (close it when done). */
    @SuppressWarnings("unchecked")
    public static Connection db() {
        start();
        return ((Supplier<Connection>) System.getProperties().get("clglserver.db")).get();
    }

    static Connection open() throws SQLException {
        return new org.h2.Driver().connect(URL, new Properties());
    }

    static void seed() {
        synchronized (LOCK) {
            try (InputStream in = StubServer.class.getResourceAsStream("/seed.sql")) {
                conn.createStatement().execute("DROP ALL OBJECTS");
                org.h2.tools.RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
                try (var files = Files.list(uploads)) {
                    for (Path p : (Iterable<Path>) files::iterator) Files.delete(p);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes(), out = null;
            String type = "text/plain; charset=UTF-8";
            try {
                synchronized (LOCK) {
                    if (path.startsWith("/android/2.0/") && path.endsWith(".ashx")) {
                        String target = path.substring(13, path.length() - 5), r;
                        if (target.equals("AddYs")) r = Multipart.addYs(api, x.getRequestHeaders().getFirst("Content-Type"), body);
                        else r = api.call(target, form(new String(body, StandardCharsets.UTF_8)));
                        if (r != null) out = r.getBytes(StandardCharsets.UTF_8);
                    } else if (path.equals("/android/Clgl.apk")) {
                        out = apk();
                        type = "application/vnd.android.package-archive";
                    } else if (path.startsWith("/upload/")) {
                        String name = Path.of(path.substring(8)).getFileName().toString();
                        Path f = uploads.resolve(name);
                        if (Files.exists(f)) out = Files.readAllBytes(f);
                        else try (InputStream in = StubServer.class.getResourceAsStream("/upload/" + name)) {
                            if (in != null) out = in.readAllBytes();
                        }
                        type = URLConnection.guessContentTypeFromName(name);
                        if (type == null) type = "application/octet-stream";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                x.sendResponseHeaders(500, -1);
                return;
            }
            if (out == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A small zip standing in for the app's APK. */
    static byte[] apk() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write("Stand-in for Clgl.apk, served by the clgl server stand-in.\n".repeat(40).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return b.toByteArray();
    }
}
