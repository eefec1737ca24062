/*
 * Part of the stand-in for the app's backend server (stubs/server): the realtime channel, a TCP
 * socket carrying one JSON object a line, {"event":NAME,"data":PAYLOAD}. A connection signs in
 * with set_user_id and the user's token and is answered with auth. The server keeps who is
 * online, the unread counters, relays the service events to the class, and hands the chat and
 * game events to Chats and Games.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class Realtime {

    /** One signed-in connection. */
    final class Session {
        final Socket socket;
        final Writer writer;
        String token;
        long userId;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String event, Object data) {
            JSONObject line = new JSONObject().put("event", event).put("data", data == null ? JSONObject.NULL : data);
            synchronized (writer) {
                try {
                    writer.write(line.toString());
                    writer.write('\n');
                    writer.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    final Store s;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Unread counters per user: key (chat id, board, answers, news) to count. */
    final Map<Long, Map<String, Integer>> counters = new HashMap<>();
    /** When each user was last seen online, in seconds. */
    final Map<Long, Long> lastSeen = new HashMap<>();
    Chats chats;
    Games games;

    Realtime(Store store) {
        this.s = store;
    }

    void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread conn = new Thread(() -> serve(socket), "realtime-conn");
                    conn.setDaemon(true);
                    conn.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "realtime");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        Session session;
        try {
            session = new Session(socket);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject obj;
                try {
                    obj = new JSONObject(line);
                } catch (RuntimeException e) {
                    continue;
                }
                String event = obj.optString("event", "");
                Object data = obj.opt("data");
                synchronized (s) {
                    try {
                        onEvent(session, event, data);
                    } catch (RuntimeException e) {
                        System.err.println("realtime " + event + ": " + e);
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            session.close();
            synchronized (s) {
                sessions.remove(session);
                if (session.userId != 0) {
                    lastSeen.put(session.userId, Store.seconds());
                    if (!isOnline(session.userId)) {
                        presenceChanged(session.userId);
                    }
                }
            }
        }
    }

    private void onEvent(Session session, String event, Object data) {
        if (event.equals("set_user_id")) {
            Store.User u = s.userByToken(data instanceof String ? (String) data : null);
            if (u == null) {
                session.send("socket_handshake_error", "Auth error");
                session.close();
                return;
            }
            session.token = (String) data;
            session.userId = u.id;
            if (!sessions.contains(session)) {
                sessions.add(session);
            }
            session.send("auth", new JSONObject().put("userId", String.valueOf(u.id)));
            session.send("counters", countersJson(u.id));
            presenceChanged(u.id);
            if (games != null) games.onSignIn(session, u);
            return;
        }
        if (session.userId == 0) {
            return;
        }
        Store.User me = s.users.get(session.userId);
        if (me == null) {
            return;
        }
        switch (event) {
            case "get_last_online_users":
                session.send("currentUsers", onlineAround(me));
                return;
            case "resetCounter": {
                String key = ((JSONObject) data).optString("value_id", "");
                counters(me.id).put(key, 0);
                session.send("counters", countersJson(me.id));
                return;
            }
            case "service":
                service(me, (JSONObject) data);
                return;
            case "keepAlive":
                return;
            default:
                break;
        }
        if (chats != null && chats.handle(session, me, event, data)) {
            return;
        }
        if (games != null) {
            games.handle(session, me, event, data);
        }
    }

    // ------------------------------------------------------------------ presence

    boolean isOnline(long userId) {
        for (Session x : sessions) {
            if (x.userId == userId) return true;
        }
        return false;
    }

    /** The online people the user sees: classmates and the people they follow. */
    JSONArray onlineAround(Store.User me) {
        JSONArray a = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (Session x : sessions) {
            Store.User o = s.users.get(x.userId);
            if (o == null || !seen.add(o.id)) continue;
            if ((me.klassId > 0 && o.klassId == me.klassId) || me.following.contains(o.id) || o.id == me.id) {
                a.put(String.valueOf(o.id));
            }
        }
        return a;
    }

    private void presenceChanged(long userId) {
        Store.User changed = s.users.get(userId);
        if (changed == null) return;
        for (Session x : sessions) {
            Store.User viewer = s.users.get(x.userId);
            if (viewer != null && ((viewer.klassId > 0 && viewer.klassId == changed.klassId) || viewer.following.contains(userId))) {
                x.send("currentUsers", onlineAround(viewer));
            }
        }
    }

    // ------------------------------------------------------------------ sending

    void sendTo(long userId, String event, Object data) {
        for (Session x : sessions) {
            if (x.userId == userId) x.send(event, data);
        }
    }

    /** A user's counters; a new reader has not read any of the news yet. */
    Map<String, Integer> counters(long userId) {
        return counters.computeIfAbsent(userId, k -> {
            Map<String, Integer> c = new HashMap<>();
            c.put("news", s.seed.getJSONArray("news").length());
            return c;
        });
    }

    JSONObject countersJson(long userId) {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Integer> e : counters(userId).entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Adds to a user's unread counter and tells them. */
    void counter(long userId, String key, int delta) {
        Map<String, Integer> c = counters(userId);
        c.put(key, c.getOrDefault(key, 0) + delta);
        sendTo(userId, "counters", countersJson(userId));
    }

    // ------------------------------------------------------------------ service events

    static JSONObject serviceEvent(long sender, String name, JSONObject data) {
        JSONObject inner = new JSONObject().put("sender", String.valueOf(sender)).put("name", name);
        if (data != null) inner.put("data", data);
        return new JSONObject().put("data", inner);
    }

    /** A service event to every member of the class. */
    void serviceToKlass(long klassId, long sender, String name, JSONObject data) {
        JSONObject ev = serviceEvent(sender, name, data);
        for (Store.User m : s.members(klassId)) {
            sendTo(m.id, "service", ev);
        }
    }

    private void service(Store.User me, JSONObject payload) {
        String name = payload.optString("name", "");
        JSONObject data = payload.optJSONObject("data");
        long klassId = me.klassId;
        switch (name) {
            case "typing": {
                String receiver = data == null ? null : data.optString("receiver", null);
                String chatId = data == null ? "" : data.optString("chat_id", "");
                JSONObject ev = serviceEvent(me.id, name, data);
                if (receiver != null && !receiver.isEmpty()) {
                    try {
                        sendTo(Long.parseLong(receiver), "service", ev);
                    } catch (NumberFormatException ignored) {
                    }
                } else if (chats != null) {
                    for (long member : chats.membersOf(me, chatId)) {
                        if (member != me.id) sendTo(member, "service", ev);
                    }
                }
                return;
            }
            case "leaveKlass":
                if (klassId > 0) {
                    serviceToKlass(klassId, me.id, name, new JSONObject().put("userId", String.valueOf(me.id)));
                    Store.Klass k = s.klasses.get(klassId);
                    me.klassId = 0;
                    me.accessMask = 4;
                    if (k != null && k.masterId == me.id) {
                        List<Store.User> rest = s.members(klassId);
                        if (!rest.isEmpty()) {
                            k.masterId = rest.get(0).id;
                            rest.get(0).accessMask = 7;
                        }
                    }
                }
                return;
            case "kickUser": {
                String userId = data == null ? "" : data.optString("userId", "");
                if (klassId > 0) serviceToKlass(klassId, me.id, name, data);
                try {
                    sendTo(Long.parseLong(userId), "service", serviceEvent(me.id, name, data));
                } catch (NumberFormatException ignored) {
                }
                return;
            }
            case "boardUpdated":
                if (klassId > 0) {
                    for (Store.User m : s.members(klassId)) {
                        if (m.id != me.id) counter(m.id, "board", 1);
                    }
                    serviceToKlass(klassId, me.id, name, data);
                }
                return;
            default:
                if (klassId > 0) serviceToKlass(klassId, me.id, name, data);
        }
    }

    /** Tells the sessions of these tokens that another device signed in, and ends them. */
    void endSessions(List<String> tokens, Store.User u) {
        List<Session> ending = new ArrayList<>();
        for (Session x : sessions) {
            if (x.token != null && tokens.contains(x.token)) ending.add(x);
        }
        for (Session x : ending) {
            x.send("service", serviceEvent(u.id, "concurrentLogin", new JSONObject().put("userId", String.valueOf(u.id))));
            sessions.remove(x);
            x.close();
        }
    }
}
