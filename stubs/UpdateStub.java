// Stand-in for the update host (updates.example): an HTTPS server of static files.
// Run from the project dir: java stubs/UpdateStub.java <folder> [port]   (port 443 by default)
// GET /dl/apps/chibinote/<name> answers <folder>/<name> (query ignored), anything else 404.
// TLS key: target/stubs/stub.p12 (made by stubs/cert.sh), password changeit. Prints "ready" once listening.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateStub {
    static final String DIR = "/dl/apps/chibinote/";

    public static void main(String[] a) throws Exception {
        Path root = Paths.get(a[0]).toAbsolutePath().normalize();
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 443;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/stub.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            Path f = p.startsWith(DIR) ? root.resolve(p.substring(DIR.length())).normalize() : null;
            if (f == null || !f.startsWith(root) || !Files.isRegularFile(f) || !ex.getRequestMethod().equals("GET")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                String n = f.toString();
                ex.getResponseHeaders().set("Content-Type", n.endsWith(".json") ? "application/json"
                    : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : n.endsWith(".webp") ? "image/webp" : "application/octet-stream");
                byte[] b = Files.readAllBytes(f);
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(b); }
            }
            ex.close();
        });
        s.start();
        System.out.println("ready");
    }
}
