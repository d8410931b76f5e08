// Stand-in for the launcher's server and download mirrors (not the real service): a small JDK HTTPS
// server on 127.0.0.1:8190 answering exactly the requests the launcher makes, with its own
// certificate (made once by the JDK's keytool) that this JVM's HTTPS connections are told to trust. Sign-in providers
// (Discord, Google) are not rebuilt: a test plays the browser step by requesting /auth/{via}/done.
// The files it serves are made by its own code (StubFiles, DeltaWriter) into a temporary folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import online.garvorio.installer.MainActivity;
import unnamed.ApkInfo;
import unnamed.PatchUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one request at a time, because handle is synchronized. Accounts and sign-in states live
 * only in memory and are lost on stop. google, offerBundle, launcherVersion and players are fixed
 * answers that a test may change between requests.
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8190;
    public static SSLContext tls;

    public final StubFiles files;
    public HttpServer http;
    public boolean google = true;
    public boolean offerBundle;
    public int launcherVersion = 1;
    public int players = 12;
    // Sign-in and link states: state -> null while pending, then the account's key.
    public final Map<String, String> states = new HashMap<>();
    // Link states -> the key of the account that asked.
    public final Map<String, String> linkOf = new HashMap<>();
    // Known keys -> their account: name and providers.
    public final Map<String, JSONObject> accounts = new HashMap<>();

    public StubServer() throws Exception {
        files = new StubFiles(Files.createTempDirectory("stub-files").toFile());
    }

    public StubServer start() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    /** The stand-in's key and certificate for 127.0.0.1, made once; HTTPS connections trust it. */
    public static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = new File(Files.createTempDirectory("stub-tls").toFile(), "stub.p12");
        char[] password = "stand-in".toCharArray();
        // The certificate is valid for two days and is made once per JVM.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Every later HttpsURLConnection in this JVM uses this context. Its trust store holds only
        // this key, so it trusts only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return tls = context;
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the launcher's settings at this server, and its base game edition at the served one. */
    public void pointAt(MainActivity activity) throws Exception {
        activity.config.authUrl = "https://" + HOST + ":" + PORT;
        activity.config.server = HOST;
        activity.config.mirrors = new String[]{"https://" + HOST + ":" + PORT + "/files"};
        activity.config.editions[0] = new ApkInfo(files.info("base.apk", 0));
    }

    public JSONObject state() throws Exception {
        JSONObject state = new JSONObject().put("patch", StubFiles.PATCH)
                .put("launcher", files.info("launcher.apk", launcherVersion));
        if (offerBundle) {
            state.put("bundle", files.info("bundle.apk", StubFiles.PATCH + 1)
                    .put("delta", "bundle.delta").put("deltaSize", files.file("bundle.delta").length()));
        }
        return state;
    }

    public synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String state = query.get("state");
            String[] parts = path.split("/");
            if (path.equals("/files/state.json")) {
                reply(exchange, 200, state());
            } else if (path.equals("/files/status.json")) {
                // Answers with the players field as set, not with a count of anything.
                reply(exchange, 200, new JSONObject().put("online", players));
            } else if (path.startsWith("/files/")) {
                File file = files.file(path.substring(7));
                if (!file.isFile()) reply(exchange, 404, new JSONObject());
                else send(exchange, 200, Files.readAllBytes(file.toPath()), null);
            } else if (path.equals("/auth/providers")) {
                reply(exchange, 200, new JSONObject().put("google", google));
            } else if (path.matches("/auth/(discord|google)") && state != null) {
                states.putIfAbsent(state, null);
                String location = "discord".equals(parts[2])
                        ? "https://discord.com/oauth2/authorize?client_id=1&state=" + state
                        : "https://accounts.google.com/o/oauth2/auth?state=" + state;
                exchange.getResponseHeaders().add("Location", location);
                send(exchange, 302, new byte[0], null);
            } else if (path.matches("/auth/(discord|google)/done") && states.containsKey(state)) {
                // A sign-in makes a new account named in the request; a link adds to the one that asked.
                String key = linkOf.get(state);
                if (key == null) {
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    key = PatchUtils.toHex(bytes);
                    // The account name comes from the name query parameter and defaults to
                    // "Player". A done request with an unknown state falls through to the 404
                    // reply.
                    accounts.put(key, new JSONObject().put("name", query.getOrDefault("name", "Player"))
                            .put("providers", new JSONArray()));
                }
                states.put(state, key);
                accounts.get(key).getJSONArray("providers").put(parts[2]);
                reply(exchange, 200, new JSONObject().put("ok", true));
            } else if (path.matches("/auth/(discord|google)/poll")) {
                String key = states.get(state);
                reply(exchange, 200, !states.containsKey(state)
                        ? new JSONObject().put("status", "error").put("error", "Unknown sign-in.")
                        : key == null ? new JSONObject().put("status", "pending")
                        : new JSONObject().put("status", "ok").put("key", key).put("name", accounts.get(key).get("name")));
            } else if (parts.length > 3 && parts[1].equals("k") && !accounts.containsKey(parts[2])) {
                reply(exchange, 401, new JSONObject().put("error", "Unknown key."));
            } else if (path.matches("/k/\\w+/account")) {
                reply(exchange, 200, accounts.get(parts[2]));
            } else if (path.matches("/k/\\w+/revoke")) {
                accounts.remove(parts[2]);
                reply(exchange, 200, new JSONObject().put("ok", true));
            } else if (path.matches("/k/\\w+/auth/link/(discord|google)") && state != null) {
                states.put(state, null);
                linkOf.put(state, parts[2]);
                // The returned url ends in /page, which no branch here answers, so it gets the 404
                // reply. A test completes the link by requesting /auth/{via}/done with this state,
                // which adds the provider to the asking account.
                String base = "https://" + HOST + ":" + PORT + path;
                reply(exchange, 200, new JSONObject().put("ok", true)
                        .put("url", "https://" + HOST + ":" + PORT + path + "/page?state=" + state)
                        .put("poll", base + "/poll?state=" + state));
            } else if (path.matches("/k/\\w+/auth/link/(discord|google)/poll")) {
                String linked = states.get(state);
                JSONObject account = accounts.get(parts[2]);
                reply(exchange, 200, !states.containsKey(state)
                        ? new JSONObject().put("status", "error").put("error", "Unknown link.")
                        : linked == null ? new JSONObject().put("status", "pending")
                        : new JSONObject().put("status", "ok").put("linked", parts[5]).put("key", parts[2])
                                .put("name", account.get("name")));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "Not found."));
            }
        } catch (Exception e) {
            try { reply(exchange, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) { }
        }
    }

    public static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        send(exchange, status, body.toString().getBytes("UTF-8"), "application/json");
    }

    public static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
