/*
 * Part of the stand-in for the app's backend server (stubs/server): conversations. The class and
 * school chats, private chats between two people and group chats (predefined ones from seed.json,
 * custom ones that users create). It relays messages to the people of a chat, keeps the history,
 * the unread counters and what each reader has read, and answers the history and group-list
 * requests.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Chats {
    private static final int PAGE = 20;

    static final class Msg {
        long id;
        String key;
        String body;
        String customData;
        long senderId;
        long createdAt;
    }

    static final class Group {
        String id;
        String title;
        String type;
        String photo;
        long createdAt;
        final Set<Long> members = new LinkedHashSet<>();
    }

    private final Store s;
    private final Realtime rt;
    final Map<String, List<Msg>> history = new HashMap<>();
    final Map<Long, Map<String, Long>> lastRead = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** Each message by the app's own id for it (customData), so that a message sent again goes out once. */
    private final Map<String, Msg> byCustomId = new HashMap<>();
    private long nextMsgId = 1;
    private int nextGroup = 100;

    Chats(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
        JSONArray seeded = store.seed.optJSONArray("groups");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject o = seeded.getJSONObject(i);
            Group g = new Group();
            g.id = o.getString("id");
            g.title = o.getString("title");
            g.photo = o.optString("photo", "");
            g.type = "predefined";
            groups.put(g.id, g);
        }
    }

    // ------------------------------------------------------------------ chat ids

    /** The chat's key on the server: the class and school chats are per class and per school. */
    String keyOf(Store.User me, String chatId) {
        if ("class".equals(chatId)) return "class:" + me.klassId;
        if ("school".equals(chatId)) return "school:" + schoolOf(me);
        return chatId;
    }

    /** The chat id as the app names it. */
    static String clientId(String key) {
        if (key.startsWith("class:")) return "class";
        if (key.startsWith("school:")) return "school";
        return key;
    }

    private long schoolOf(Store.User u) {
        Store.Klass k = s.klasses.get(u.klassId);
        return k == null ? 0 : k.schoolId;
    }

    /** The ids of the people in a conversation. */
    List<Long> membersOf(Store.User me, String chatId) {
        String key = keyOf(me, chatId);
        List<Long> ids = new ArrayList<>();
        if (key.startsWith("class:")) {
            for (Store.User u : s.members(me.klassId)) ids.add(u.id);
        } else if (key.startsWith("school:")) {
            long school = schoolOf(me);
            for (Store.User u : s.users.values()) if (school > 0 && schoolOf(u) == school) ids.add(u.id);
        } else if (key.startsWith("private:")) {
            for (String id : key.substring("private:".length()).split("_")) ids.add(Long.parseLong(id));
        } else if (groups.containsKey(key)) {
            ids.addAll(groups.get(key).members);
        }
        return ids;
    }

    private boolean canWrite(Store.User me, String key) {
        if (key.startsWith("class:")) return me.klassId > 0;
        if (key.startsWith("school:")) return schoolOf(me) > 0;
        if (key.startsWith("private:")) return key.matches("private:\\d+_\\d+") && membersOf(me, key).contains(me.id);
        return groups.containsKey(key) && groups.get(key).members.contains(me.id);
    }

    // ------------------------------------------------------------------ realtime events

    /** True when the event is a chat event and was handled. */
    boolean handle(Realtime.Session session, Store.User me, String event, Object data) {
        JSONObject in = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        switch (event) {
            case "message":
                message(session, me, in);
                return true;
            case "mark": {
                String key = keyOf(me, in.optString("chat_id", ""));
                long upTo = in.optLong("ids", 0);
                Map<String, Long> mine = lastRead.computeIfAbsent(me.id, k -> new HashMap<>());
                mine.put(key, Math.max(upTo, mine.getOrDefault(key, 0L)));
                session.send("mark", new JSONObject().put("success", 1));
                for (long other : membersOf(me, clientId(key))) {
                    if (other != me.id) rt.sendTo(other, "mark", new JSONObject().put("data", new JSONObject().put("ids", upTo)).put("chat_id", clientId(key)));
                }
                return true;
            }
            case "chats":
                session.send("chats", new JSONObject().put("chats", chatsOf(me)));
                return true;
            case "status": {
                JSONObject out = new JSONObject();
                long who = in.optLong("userId", 0);
                if (rt.isOnline(who)) {
                    out.put(String.valueOf(who), new JSONObject().put("lastOnline", 1));
                } else if (rt.lastSeen.containsKey(who)) {
                    out.put(String.valueOf(who), new JSONObject().put("lastOnline", Math.max(1, Store.seconds() - rt.lastSeen.get(who))));
                }
                session.send("status", out);
                return true;
            }
            case "CHAT:info":
                session.send("info", info(me, in.optString("chatId", "")));
                return true;
            case "CHAT:joinGroup":
            case "CHAT:leaveGroup": {
                Group g = groups.get(in.optString("group_id", ""));
                if (g != null && event.endsWith("joinGroup")) g.members.add(me.id);
                if (g != null && event.endsWith("leaveGroup")) g.members.remove(me.id);
                session.send(event, new JSONObject().put("success", g == null ? 0 : 1).put("group_id", in.optString("group_id", "")));
                return true;
            }
            case "CHAT:createGroup": {
                String title = in.optString("title", "").trim();
                if (title.isEmpty()) {
                    session.send(event, new JSONObject().put("success", 0));
                    return true;
                }
                Group g = new Group();
                g.id = "custom:" + (nextGroup++);
                g.title = title;
                g.type = "custom";
                g.photo = in.optString("photo", "");
                g.createdAt = Store.seconds();
                g.members.add(me.id);
                groups.put(g.id, g);
                session.send(event, new JSONObject().put("success", 1).put("group", groupJson(g)));
                return true;
            }
            default:
                return false;
        }
    }

    private void message(Realtime.Session session, Store.User me, JSONObject in) {
        String key = keyOf(me, in.optString("chat_id", ""));
        String body = in.optString("message", "");
        if (!canWrite(me, key) || body.isEmpty()) {
            session.send("errorData", new JSONObject().put("chat_id", in.optString("chat_id", "")).put("error", "You can't write to this chat"));
            return;
        }
        Msg sent = byCustomId.get(in.optString("customData", ""));
        if (sent != null) {
            session.send("message", msgJson(sent));
            return;
        }
        if (body.startsWith("<:{") && body.contains("\"type\":\"sticker\"")) {
            me.coins = Math.max(0, me.coins - 1);
        }
        post(me, key, body, in.optString("customData", ""));
    }

    static String privateKey(long a, long b) {
        return "private:" + Math.min(a, b) + "_" + Math.max(a, b);
    }

    /** Stores a message from the sender and delivers it to the chat's people, counting it unread for the others. */
    Msg post(Store.User sender, String key, String body, String customData) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.key = key;
        m.body = body;
        m.customData = customData;
        m.senderId = sender.id;
        m.createdAt = Store.seconds();
        history.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        if (!customData.isEmpty()) byCustomId.put(customData, m);
        deliver(m, true);
        return m;
    }

    /** A message changed (a game's status): re-sent under its id, with who changed it as sender. */
    void update(Msg m, long senderId, String body) {
        m.senderId = senderId;
        m.body = body;
        deliver(m, false);
    }

    private void deliver(Msg m, boolean count) {
        Store.User sender = s.users.get(m.senderId);
        for (long member : membersOf(sender, clientId(m.key))) {
            rt.sendTo(member, "message", msgJson(m));
            if (count && member != m.senderId) rt.counter(member, clientId(m.key), 1);
        }
    }

    JSONObject msgJson(Msg m) {
        Store.User sender = s.users.get(m.senderId);
        boolean viewed = false;
        for (Map.Entry<Long, Map<String, Long>> reader : lastRead.entrySet()) {
            viewed |= reader.getKey() != m.senderId && reader.getValue().getOrDefault(m.key, 0L) >= m.id;
        }
        Group g = groups.get(m.key);
        return new JSONObject().put("id", m.id).put("chat_id", clientId(m.key)).put("customData", m.customData).put("message", m.body)
                .put("sender_id", m.senderId).put("sender_image", sender == null ? "" : sender.photo)
                .put("sender_title", sender == null || sender.displayName == null ? "" : sender.displayName)
                .put("viewed", viewed ? 1 : 0).put("group_title", g == null ? "" : g.title).put("created_at_timestamp", m.createdAt);
    }

    /** The chats the user has: the class and school chats and the private ones with history. */
    private JSONArray chatsOf(Store.User me) {
        JSONArray a = new JSONArray();
        if (me.klassId > 0) a.put(new JSONObject().put("id", "class"));
        if (schoolOf(me) > 0) a.put(new JSONObject().put("id", "school"));
        for (String key : history.keySet()) {
            if (key.startsWith("private:") && membersOf(me, key).contains(me.id)) a.put(new JSONObject().put("id", key));
        }
        return a;
    }

    private JSONObject info(Store.User me, String chatId) {
        String key = keyOf(me, chatId);
        JSONObject o = new JSONObject().put("id", chatId).put("title", "").put("photo", "");
        JSONArray contacts = new JSONArray();
        if (key.startsWith("class:")) {
            Store.Klass k = s.klasses.get(me.klassId);
            o.put("title", k == null ? "" : k.name).put("photo", k == null ? "" : k.photo);
        } else if (key.startsWith("school:")) {
            Store.School sc = s.schools.get((int) schoolOf(me));
            o.put("title", sc == null ? "" : sc.title).put("photo", sc == null ? "" : sc.photo);
        } else if (groups.containsKey(key)) {
            o.put("title", groups.get(key).title).put("photo", groups.get(key).photo);
        }
        for (long id : key.startsWith("private:") ? membersOf(me, key) : new ArrayList<Long>()) {
            Store.User u = s.users.get(id);
            if (u == null || u.id == me.id) continue;
            o.put("title", u.displayName == null ? "" : u.displayName).put("photo", u.photo);
            Store.Klass k = s.klasses.get(u.klassId);
            contacts.put(new JSONObject().put("id", String.valueOf(u.id)).put("displayName", u.displayName == null ? "" : u.displayName)
                    .put("photo", u.photo).put("klass_id", String.valueOf(u.klassId)).put("school_id", k == null ? 0 : k.schoolId));
        }
        o.put("contacts", contacts);
        List<Msg> list = history.get(key);
        if (list != null && !list.isEmpty()) o.put("lastMessage", msgJson(list.get(list.size() - 1)));
        return o;
    }

    // ------------------------------------------------------------------ HTTP

    /** GET /api/chat (history) and /api/chats[/my|/new|/popular] (group chats). */
    JSONObject http(Http.Req r, String[] p, Store.User me) {
        if (p[0].equals("chat")) {
            String key = keyOf(me, r.p("chat_id", ""));
            if (!canWrite(me, key) && !groups.containsKey(key)) return Http.error("chat_id", "No such chat");
            List<Msg> all = history.getOrDefault(key, new ArrayList<>());
            JSONArray a = new JSONArray();
            long before = r.l("beforeDate", Long.MAX_VALUE);
            long after = r.l("afterDate", -1);
            for (int i = all.size() - 1; i >= 0 && a.length() < PAGE; i--) {
                Msg m = all.get(i);
                if (m.createdAt <= before && m.createdAt > after) a.put(msgJson(m));
            }
            return Http.data(new JSONObject().put("messages", a));
        }
        List<Group> list = new ArrayList<>();
        String which = p.length > 1 ? p[1] : "";
        String word = r.p("s", "").toLowerCase(new Locale("ru"));
        for (Group g : groups.values()) {
            if (which.equals("my") ? g.members.contains(me.id) : g.title.toLowerCase(new Locale("ru")).contains(word)) list.add(g);
        }
        if (which.equals("new")) list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        if (which.equals("popular")) list.sort((a, b) -> b.members.size() - a.members.size());
        JSONArray a = new JSONArray();
        for (Group g : list) a.put(groupJson(g));
        return Http.data(a);
    }

    private static JSONObject groupJson(Group g) {
        return new JSONObject().put("id", g.id).put("title", g.title).put("photo", g.photo).put("type", g.type).put("numMembers", g.members.size());
    }
}
