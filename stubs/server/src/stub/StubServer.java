/*
 * The stand-in for the app's backend server, which can't be had. One program answers every call
 * the app makes, on every host the app names (stubs/hosts points them all at 127.0.0.1): HTTP on
 * port 80, HTTPS on 443 and the realtime channel on 5280. State is kept in memory, seeded from
 * seed.json.
 *
 * Usage: java stub.StubServer <seed.json> <keystore.p12> <keystore password>
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private final Store store;
    private final Realtime realtime;
    private final AccountApi accounts;
    private final VkApi vk;

    private StubServer(JSONObject seed) {
        store = new Store(seed);
        realtime = new Realtime(store);
        realtime.chats = new Chats(store, realtime);
        realtime.games = new Games(store, realtime);
        accounts = new AccountApi(store, realtime);
        vk = new VkApi(store);
    }

    public static void main(String[] args) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        StubServer server = new StubServer(seed);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1], args[2].toCharArray())));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();

        server.realtime.listen(5280);
        System.out.println("stub server ready");
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path);
                return;
            }
            Http.Req r = Http.read(ex);
            JSONObject answer;
            synchronized (store) {
                answer = route(r);
            }
            if (answer == null) {
                Http.send(ex, 404, "application/json; charset=utf-8", "{\"errors\":{\"path\":[\"Not found\"]}}".getBytes(StandardCharsets.UTF_8));
            } else {
                Http.json(ex, answer);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            Http.send(ex, 500, "application/json; charset=utf-8", "{\"errors\":{\"server\":[\"Server error\"]}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(Http.Req r) {
        if (r.path.startsWith("/stub/")) {
            return stub(r);
        }
        if (r.path.startsWith("/method/")) {
            return vk.method(r.path.substring("/method/".length()), r);
        }
        if (!r.path.startsWith("/api/")) {
            return null;
        }
        return accounts.handle(r);
    }

    /**
     * What only a test or the start command asks: the mail the server sent, the push id a user's
     * device signed in with, VK's sign-in and what was sent through VK, Google
     * Play recording a paid purchase, the shop's orders, the publisher releasing a version of the
     * app (the settings' appVersionAndroid) and the end of the day's class battle.
     */
    private JSONObject stub(Http.Req r) {
        switch (r.path) {
            case "/stub/outbox": {
                JSONArray mails = new JSONArray();
                for (int i = 0; i < store.outbox.length(); i++) {
                    JSONObject m = store.outbox.getJSONObject(i);
                    if (r.p("email") == null || m.getString("to").equalsIgnoreCase(r.p("email"))) mails.put(m);
                }
                return Http.data(mails);
            }
            case "/stub/vk/login":
                return vk.login(r);
            case "/stub/vk/sent":
                return Http.data(vk.sent);
            case "/stub/battle/end":
                realtime.games.endBattle(r.p("game", "HM"));
                return Http.ok();
            case "/stub/play/purchase":
                return accounts.shop.playPurchase(r);
            case "/stub/device": {
                Store.User u = store.userByEmail(r.p("email", ""));
                return u == null ? null : Http.data(u.deviceToken);
            }
            case "/stub/orders":
                return Http.data(accounts.shop.orders);
            case "/stub/release":
                store.seed.getJSONObject("settings").put("appVersionAndroid", String.valueOf(r.i("version", 1)));
                return Http.ok();
            default:
                return null;
        }
    }

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String rest = path.substring("/media/".length()).replace("~small", "");
        int slash = rest.indexOf('/');
        Store.Media m;
        synchronized (store) {
            try {
                m = store.media.get(Long.parseLong(slash < 0 ? rest : rest.substring(0, slash)));
            } catch (NumberFormatException e) {
                m = null;
            }
        }
        if (m == null) {
            Http.send(ex, 404, "text/plain", new byte[0]);
        } else {
            Http.send(ex, 200, m.contentType, m.bytes);
        }
        ex.close();
    }
}
