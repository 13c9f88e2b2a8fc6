// Plain stand-in for the game's own backend (api.game-backend.example), which is not rebuilt here:
// an HTTPS server on 127.0.0.1:443 answering GET /api/raid-notifications for the tokens and raids
// that its caller gives it. The JVM reaches it by name through -Djdk.net.hosts.file=stubs/hosts and
// trusts the certificate that the build makes (target/backend.p12) as its trust store.
package com.zenvino.jumpstack.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the trust store as its own key store, so the server presents the same certificate that the
 * client side trusts. Requests other than GET get 405, and requests without a Bearer token held in
 * tokens get 401. Any other request gets 200 with serverNow and the current raids. Both
 * collections are concurrent, so a test can change them while the server's threads read them.
 */
public final class GameBackend {
    public static final String RAIDS = "/api/raid-notifications";
    /** Session tokens that the backend accepts. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Raids it reports: {"id", "destination", "created"}. */
    public final List<JSONObject> raids = new CopyOnWriteArrayList<>();
    public final HttpsServer server;

    public GameBackend() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(stream, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(RAIDS, this::raidNotifications);
        server.start();
    }

    private void raidNotifications(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = new byte[0];
        int status;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            status = 401;
        } else {
            try {
                JSONObject answer = new JSONObject().put("serverNow", System.currentTimeMillis()).put("notifications", new JSONArray(raids));
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } catch (JSONException error) {
                status = 500;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
