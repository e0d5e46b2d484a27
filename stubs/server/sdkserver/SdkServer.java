/*
 * Stand-in for the SDK's game server (a game's server is not rebuilt): an HTTPS server on
 * 127.0.0.1:443 that the tests and the start command bring up. The code's host names stay as written;
 * -Djdk.net.hosts.file points them at this machine and a trust store made by keytool at build time
 * trusts its certificate. It speaks the code's envelope: requests {"content": RSA with the public key},
 * replies {"content": RSA with the private key}; /report/c/r answers and /report/h goes both ways in
 * plain JSON. Routes live in PlatformRoutes (fs/sbj/sbx.api.example) and AccountRoutes
 * (fs/zs.gamesdk.example).
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * get builds one instance on first use. The constructor decodes the private key and lets
 * PlatformRoutes and AccountRoutes register their routes. It then loads the PKCS12 store named by
 * the sdkserver.keystore and sdkserver.pass properties and starts on loopback port 443 with daemon
 * threads. serve reads /report/h as plain JSON; on every other path it decrypts "content", and
 * when "sec" is present it adds secOk, which compares sec with fnv1a64 of content. It records the
 * params before looking up the route, so an unknown path is still listed under requests and is
 * answered 404. A reply queued by replyNext is used once; otherwise the route's reply is used,
 * with that path's overrides merged into its data. Replies are RSA-wrapped except on the two
 * report paths. rsa works in 128-byte cipher blocks and 117-byte plain blocks, which is 128 minus
 * the 11 bytes of PKCS#1 padding. Any exception is printed and answered 500.
 */
public final class SdkServer {

    public interface Route {
        JSONObject handle(JSONObject params) throws Exception;
    }

    /** Private half of the key pair whose public half RsaUtil holds. */
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgQWGkUPZN39HGvHgc6XuSMo1o+lgdgrkI4UXbn682y89vgad3qYLumzv7C+Hi/IVBsbHoSJU/dgPgcWtZVOmLue15Tx2+j01LHGv3SKXPqucF5V2xxjR0+7ghv9X4EljGNpoUwUBPsPtmtDlK8EoDLXc+bsuij3KoQvdQDTkyNXsnzTXiOLQtZXABTCjLCCAoTQvSjse8EH29/ZYcSyNhi4XzJHZ1BslB+2IY30GMkI91KwCMEWcNYvuUT/O5QNv/t7n+c0h2vjBG9mKRLbf+Egj5TO9rNyJOcxikL/mtQJ9328edBsirlz7i7eYrBgOYkYWUlzEQc3k0eiv6hMCd/Utgmljz6cv6ebD6KS9WRGHWXp3uzQKWrgvmtdq+Nm2CawrV4TI+HfsHi4TYwGV0MlC2Xk2/faUhN6wWbuRZu/Gu3evhGn8BnyKZzOACnpx8PVQIBrxeAdJ/8Kg1Vu7GYLDJQ3UpYX9T3MjzW151jt+KZkTTb8VpgcaoYXnF/H+6fQWZESiWLefFvxQrvXj04LMI07NmJ0GtEgkFnDNQXuFrFEdXtIiODLzA9hUK5CxV8X/fMHSDOWDcfAKPDxRfv71zzrnci8JPPEHye6kUcv7SJhVIjbNvVGvVy6fY6kQOZTbdsgp9HsMMKo3FRlA3BWmAR0DmZXvNOBQBe4pjqzgbuUALIWa/xUk6Uu+IkFv1Yv5l1zoJNEmWYCBWzR++bsAFDGSCde2QtccO4DCvdv5oVHw08NmUYhIRe74PHITvf9A1bQ9JYmtEPF8YIgiqJPNEamwQkaEdV/5Ka=";

    private static SdkServer instance;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> overrides = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> nextReplies = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> requests = new ConcurrentHashMap<>();
    private final PrivateKey privateKey;

    /** Starts the server once per JVM and gives it back. */
    public static synchronized SdkServer get() {
        if (instance == null) {
            try {
                instance = new SdkServer();
            } catch (Exception e) {
                throw new IllegalStateException("SDK server stand-in did not start", e);
            }
        }
        return instance;
    }

    private SdkServer() throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        PlatformRoutes.register(this);
        AccountRoutes.register(this);

        char[] pass = System.getProperty("sdkserver.pass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("sdkserver.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("msg", "").put("data", data);
    }

    public static JSONObject fail(int code, String msg, JSONObject data) throws Exception {
        JSONObject reply = new JSONObject().put("code", code).put("msg", msg);
        return data == null ? reply : reply.put("data", data);
    }

    /** Test steering: key/value merged into the data of every reply of path (or a pseudo-path a route reads) until reset. */
    public void set(String path, String key, Object value) throws Exception {
        overrides(path).put(key, value);
    }

    public JSONObject overrides(String path) {
        return overrides.computeIfAbsent(path, p -> new JSONObject());
    }

    /** Test steering: the next reply of path is exactly this one. */
    public void replyNext(String path, int code, String msg, JSONObject data) throws Exception {
        nextReplies.put(path, fail(code, msg, data));
    }

    /** The params received on path, oldest first. */
    public List<JSONObject> requests(String path) {
        return new ArrayList<>(requests.getOrDefault(path, new ArrayList<>()));
    }

    public void reset() {
        overrides.clear();
        nextReplies.clear();
        requests.clear();
        PlatformRoutes.reset();
        AccountRoutes.reset();
    }

    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        boolean plainReply = path.equals("/report/c/r") || path.equals("/report/h");
        try {
            String body = read(exchange.getRequestBody());
            JSONObject params;
            if (path.equals("/report/h")) {
                params = new JSONObject(body);
            } else {
                JSONObject envelope = new JSONObject(body);
                params = new JSONObject(rsa(Cipher.DECRYPT_MODE, envelope.getString("content")));
                if (envelope.has("sec")) {
                    params.put("sec", envelope.getString("sec")).put("secOk", envelope.getString("sec").equals(fnv1a64(envelope.getString("content"))));
                }
            }
            requests.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(params);
            Route route = routes.get(path);
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JSONObject reply = nextReplies.remove(path);
            if (reply == null) {
                reply = route.handle(params);
                JSONObject data = reply.optJSONObject("data");
                if (data != null) {
                    merge(data, overrides(path));
                }
            }
            String text = reply.toString();
            if (!plainReply) {
                text = new JSONObject().put("content", rsa(Cipher.ENCRYPT_MODE, text)).toString();
            }
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    public static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    /** Block-wise RSA of the code's envelope: decrypts with the private key, encrypts with it for the client's public key. */
    private String rsa(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        byte[] in = mode == Cipher.DECRYPT_MODE ? Base64.getDecoder().decode(text) : text.getBytes(StandardCharsets.UTF_8);
        int block = mode == Cipher.DECRYPT_MODE ? 128 : 117;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += block) {
            out.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
        }
        return mode == Cipher.DECRYPT_MODE ? out.toString("UTF-8") : Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The digest libFFPSign's stand-in signs with: FNV-1a 64 of the UTF-8 bytes, 16 hex digits. */
    static String fnv1a64(String s) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
