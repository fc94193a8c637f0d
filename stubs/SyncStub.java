/*
 * Stand-in for the two outside servers the app talks to over HTTPS; no dependencies, state in memory.
 * - The user's own sync server (SyncClient): POST /sync with "Authorization: Bearer <token>" (401 on
 *   another token), body {"cursor": n, "changes": [notes]}; keeps each note by uid (a newer
 *   updated_at wins), counts its changes and answers {"changes": [changed since n], "cursor": m}.
 * - The install-report endpoint (Telemetry.url): POST /api/install records the report;
 *   GET /api/install returns the JSON array of the reports received so far.
 * Start: java stubs/SyncStub.java   (after `mvn initialize`, which makes the key store)
 * Settings, as -Dname=value or env STUB_NAME: port (8443; 0 = any free one), token (secret),
 * keystore (target/stubs/stub.p12), password (changeit). Prints "listening on <port>" when ready.
 */
import com.sun.net.httpserver.*;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class SyncStub {
    static final Map<String, Map<String, Object>> notes = new HashMap<>();
    static final Map<String, Long> seq = new HashMap<>();
    static final List<String> reports = new ArrayList<>();
    static long counter = 0;

    static String opt(String k, String def) {
        String v = System.getProperty(k, System.getenv("STUB_" + k.toUpperCase()));
        return v == null ? def : v;
    }

    public static void main(String[] a) throws Exception {
        String token = opt("token", "secret");
        char[] pw = opt("password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(opt("keystore", "target/stubs/stub.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(opt("port", "8443"))), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/sync", ex -> {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{}");
                return;
            }
            Map<?, ?> req = (Map<?, ?>) new Json(body(ex)).val();
            long cursor = ((Number) req.get("cursor")).longValue();
            StringJoiner out = new StringJoiner(",", "[", "]");
            synchronized (notes) {
                for (Object o : (List<?>) req.get("changes")) {
                    @SuppressWarnings("unchecked") Map<String, Object> n = (Map<String, Object>) o;
                    String uid = (String) n.get("uid");
                    Map<String, Object> old = notes.get(uid);
                    if (old == null || at(n) > at(old)) { notes.put(uid, n); seq.put(uid, ++counter); }
                }
                for (var e : notes.entrySet()) if (seq.get(e.getKey()) > cursor) out.add((String) e.getValue().get(""));
                send(ex, 200, "{\"changes\":" + out + ",\"cursor\":" + counter + "}");
            }
        });
        s.createContext("/api/install", ex -> {
            synchronized (reports) {
                if (ex.getRequestMethod().equals("POST")) { reports.add(body(ex)); send(ex, 200, "{}"); }
                else send(ex, 200, "[" + String.join(",", reports) + "]");
            }
        });
        s.start();
        System.out.println("listening on " + s.getAddress().getPort());
    }

    static long at(Map<String, Object> n) { return ((Number) n.get("updated_at")).longValue(); }

    static String body(HttpExchange ex) throws java.io.IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (var o = ex.getResponseBody()) { o.write(b); }
    }

    /**
     * Minimal JSON reader: an object is a map that also keeps its own text under the key "", a string
     * keeps its escapes, a number is a Double and true/false/null stay text.
     */
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }

        Object val() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new HashMap<>();
                int st = i++;
                if (peek() != '}') do { String k = (String) val(); peek(); i++; m.put(k, val()); } while (peek() == ',' && i++ > 0);
                m.put("", s.substring(st, ++i));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() != ']') do l.add(val()); while (peek() == ',' && i++ > 0);
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') { b.append(c); c = s.charAt(i++); }
                    b.append(c);
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(st, i);
            return t.matches("-?[\\d.eE+-]+") ? (Object) Double.valueOf(t) : t;
        }
    }
}
