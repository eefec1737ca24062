/*
 * Part of the stand-in for the app's backend server (stubs/server): accounts, classes, schools,
 * the class board, follows, photos with likes and comments, notifications and news.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class AccountApi {
    private static final int PAGE = 20;
    private final Store s;
    private final Realtime rt;
    private final SecureRandom random = new SecureRandom();
    private final DiaryApi diary;
    private final LibraryApi library;
    final ShopApi shop;

    AccountApi(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
        this.diary = new DiaryApi(store);
        this.library = new LibraryApi(store);
        this.shop = new ShopApi(store);
    }

    /** The answer to one request, or null when the path is not one of these. */
    JSONObject handle(Http.Req r) {
        String[] p = r.parts();
        if (p.length == 0) {
            return null;
        }
        Store.User me = s.userByToken(r.p("token"));
        switch (p[0]) {
            case "settings":
                return settings();
            case "user":
                return user(r, p, me);
            case "regions":
                return me == null ? unauthorized() : regions(r);
            case "school":
                if (me == null) return unauthorized();
                return p.length == 3 && p[2].equals("klasses") ? klassesOfSchool(p[1]) : schools(r);
            case "klass":
                return me == null ? unauthorized() : klass(r, p, me);
            case "board":
                return me == null ? unauthorized() : board(r, me);
            case "news":
                return me == null ? unauthorized() : news();
            case "notifications":
                return me == null ? unauthorized() : notifications(r, me);
            case "comments":
                return me == null ? unauthorized() : comments(r, p, me);
            case "comment":
                return me == null ? unauthorized() : comment(r, p, me);
            case "media":
                return me == null ? unauthorized() : media(r, p, me);
            case "statistics":
                if (me == null) return unauthorized();
                return Http.data(new JSONObject().put("count", me.uses.merge(r.i("type", -1), 1, Integer::sum)));
            case "chat":
            case "chats":
                return me == null ? unauthorized() : rt.chats.http(r, p, me);
            case "library":
                return me == null ? unauthorized() : library.handle(r, p, me);
            case "diaries":
            case "subjects":
            case "timetables":
                return me == null ? unauthorized() : diary.handle(r, p, me);
            case "HM":
            case "TTT":
                return me == null ? unauthorized() : rt.games.http(p[0], p, r, me);
            case "shop_items":
            case "purchase_token":
            case "inventory":
                return me == null ? unauthorized() : shop.handle(r, p, me);
            case "daily_bonuses":
                return me == null ? unauthorized() : rt.games.dailyBonuses(me);
            default:
                return null;
        }
    }

    static JSONObject unauthorized() {
        return Http.error("token", "Auth error");
    }

    private JSONObject settings() {
        JSONObject st = s.seed.getJSONObject("settings");
        return Http.data(new JSONObject().put("totalUsers", s.users.size())
                .put("InviteSMSMessage", st.getString("InviteSMSMessage")).put("InviteMessage", st.getString("InviteMessage"))
                .put("InviteWallPost", st.getString("InviteWallPost")).put("InviteAttachmentId", st.getString("InviteAttachmentId"))
                .put("updateText", st.getString("updateText")).put("appVersionAndroid", st.getString("appVersionAndroid")));
    }

    // ------------------------------------------------------------------ user

    private JSONObject user(Http.Req r, String[] p, Store.User me) {
        if (p.length == 1) {
            return r.method.equals("POST") ? register(r) : null;
        }
        switch (p[1]) {
            case "auth":
                return auth(r);
            case "vk":
                return vkAuth(r);
            case "me":
                return me == null ? unauthorized() : Http.data(s.userJson(me, r.p("token")));
            case "forgot":
                return forgot(r);
            case "restore":
                return restore(r);
            case "logout":
                if (me == null) return unauthorized();
                s.tokens.remove(r.p("token"));
                me.deviceToken = "";
                return Http.ok();
            default:
                break;
        }
        if (me == null) {
            return unauthorized();
        }
        Store.User u;
        try {
            u = s.users.get(Long.parseLong(p[1]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (u == null) {
            return Http.error("user", "User not found");
        }
        if (p.length == 2) {
            return r.method.equals("PUT") ? updateUser(r, me, u) : Http.data(s.masterInfoJson(u, me));
        }
        switch (p[2]) {
            case "follow":
                if (u.id != me.id) me.following.add(u.id);
                return Http.ok();
            case "unfollow":
                me.following.remove(u.id);
                return Http.ok();
            case "following": {
                JSONArray a = new JSONArray();
                for (long id : u.following) {
                    Store.User f = s.users.get(id);
                    if (f != null) a.put(s.masterInfoJson(f, me));
                }
                return Http.data(a);
            }
            case "followers": {
                JSONArray a = new JSONArray();
                for (Store.User f : s.users.values()) {
                    if (f.following.contains(u.id)) a.put(s.masterInfoJson(f, me));
                }
                return Http.data(a);
            }
            default:
                return null;
        }
    }

    private JSONObject register(Http.Req r) {
        String email = r.p("email", "").trim();
        String password = r.p("password", "");
        if (email.isEmpty() || !email.contains("@")) {
            return Http.error("email", "The email must be a valid email address.");
        }
        if (password.length() < 6) {
            return Http.error("password", "The password must be at least 6 characters.");
        }
        if (s.userByEmail(email) != null) {
            return Http.error("email", "The email has already been taken.");
        }
        Store.User u = s.newUser(email, password);
        u.deviceToken = r.p("deviceToken", "");
        return new JSONObject().put("token", s.issueToken(u)).put("newUser", true);
    }

    private JSONObject auth(Http.Req r) {
        Store.User u = s.userByEmail(r.p("email", "").trim());
        if (u == null || u.passwordHash == null || !u.passwordHash.equals(Store.hash(r.p("password", "")))) {
            return Http.error("email", "Auth error");
        }
        return signIn(u, r.p("deviceToken", ""), false);
    }

    /** A new session for the user; their other sessions are told another device signed in. */
    private JSONObject signIn(Store.User u, String deviceToken, boolean newUser) {
        String token = s.issueToken(u);
        u.deviceToken = deviceToken;
        List<String> old = s.revokeOtherTokens(u, token);
        rt.endSessions(old, u);
        return new JSONObject().put("token", token).put("newUser", newUser);
    }

    /** Sign-in with a VK account: the token must be one the VK stand-in gave to that account. */
    private JSONObject vkAuth(Http.Req r) {
        Long vkUser = s.vkTokens.get(r.p("token"));
        if (vkUser == null || !String.valueOf(vkUser).equals(r.p("user_id"))) {
            return new JSONObject().put("errors", new JSONObject().put("error_code", 5).put("error_msg", "User authorization failed"));
        }
        Store.User u = null;
        for (Store.User o : s.users.values()) {
            if (o.vkId == vkUser) u = o;
        }
        boolean created = u == null;
        if (created) {
            u = s.newUser(null, null);
            u.vkId = vkUser;
            JSONObject account = VkApi.account(s, vkUser);
            if (account != null) {
                u.displayName = null;
                u.photo = account.optString("photo_200", "");
            }
        }
        JSONObject session = signIn(u, r.p("deviceToken", ""), created);
        return Http.data(s.userJson(u, session.getString("token")).put("newUser", created));
    }

    private JSONObject forgot(Http.Req r) {
        Store.User u = s.userByEmail(r.p("email", "").trim());
        if (u == null) {
            return Http.error("email", "Email not found");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        s.resetCodes.put(u.email.toLowerCase(Locale.US), code);
        s.mail(u.email, "ClassLife: восстановление пароля", "Код для восстановления пароля: " + code, code);
        return Http.ok();
    }

    private JSONObject restore(Http.Req r) {
        String email = r.p("email", "").trim();
        Store.User u = s.userByEmail(email);
        if (u == null) {
            return Http.error("email", "Email not found");
        }
        String code = s.resetCodes.get(u.email.toLowerCase(Locale.US));
        if (code == null || !code.equals(r.p("key", "").trim())) {
            return Http.error("key", "The key is invalid.");
        }
        String password = r.p("newPassword", "");
        if (password.length() < 6) {
            return Http.error("password", "The password must be at least 6 characters.");
        }
        u.passwordHash = Store.hash(password);
        s.resetCodes.remove(u.email.toLowerCase(Locale.US));
        return Http.ok();
    }

    private JSONObject updateUser(Http.Req r, Store.User me, Store.User u) {
        if (r.params.containsKey("accessMask")) {
            Store.Klass k = s.klasses.get(u.klassId);
            if (k == null || k.masterId != me.id || u.id == me.id) {
                return Http.error("accessMask", "Only the class master can change rights");
            }
            u.accessMask = r.i("accessMask", u.accessMask);
            return Http.ok();
        }
        if (u.id != me.id) {
            return Http.error("user", "Forbidden");
        }
        if (r.params.containsKey("displayName")) {
            String name = r.p("displayName").trim();
            if (name.isEmpty()) {
                return Http.error("displayName", "The display name field is required.");
            }
            u.displayName = name;
        }
        if (r.params.containsKey("gender")) u.gender = r.p("gender").isEmpty() ? null : r.p("gender");
        if (r.params.containsKey("birthDate")) u.birthDate = r.l("birthDate", u.birthDate);
        if (r.params.containsKey("contactEmail")) u.contactEmail = r.p("contactEmail");
        if (r.params.containsKey("contactPhone")) u.contactPhone = r.p("contactPhone");
        if (r.params.containsKey("additionalPhone")) u.additionalPhone = r.p("additionalPhone");
        if (r.params.containsKey("skype")) u.skype = r.p("skype");
        String[] flags = {"notifyOnPrivateMessages", "notifyOnPublicMessages", "notifyOnBoardMessages", "notifyOnDiaryMessages", "notifyOnSchoolMessages"};
        for (int i = 0; i < flags.length; i++) {
            if (r.params.containsKey(flags[i])) u.notify[i] = r.i(flags[i], u.notify[i]) == 1 ? 1 : 0;
        }
        Http.Upload photo = r.files.get("photo");
        if (photo != null) {
            Store.Media m = s.storeMedia(u, photo);
            u.photo = Store.MEDIA_BASE + m.id + "/" + m.filename;
        }
        u.updatedAt = Store.now();
        return Http.ok();
    }

    // ------------------------------------------------------------------ regions, schools

    private static JSONObject page(List<JSONObject> all, int page) {
        int last = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
            a.put(all.get(i));
        }
        return new JSONObject().put("current_page", page).put("last_page", last).put("total", all.size()).put("data", a);
    }

    private static boolean matches(String text, String query) {
        return query == null || query.isEmpty() || text.toLowerCase(new Locale("ru")).contains(query.toLowerCase(new Locale("ru")));
    }

    private JSONObject regions(Http.Req r) {
        List<JSONObject> found = new ArrayList<>();
        for (Store.Region reg : s.regions.values()) {
            if (reg.depth > 0 && matches(reg.name, r.p("s"))) found.add(s.regionJson(reg, true));
        }
        return Http.data(page(found, Math.max(1, r.i("page", 1))));
    }

    private JSONObject klassesOfSchool(String schoolId) {
        JSONArray a = new JSONArray();
        for (Store.Klass k : s.klasses.values()) {
            if (String.valueOf(k.schoolId).equals(schoolId)) a.put(s.klassJson(k));
        }
        return Http.data(new JSONObject().put("data", a));
    }

    private JSONObject schools(Http.Req r) {
        int region = r.i("region", 0);
        List<JSONObject> found = new ArrayList<>();
        for (Store.School sc : s.schools.values()) {
            if ((region == 0 || sc.regionId == region) && matches(sc.title, r.p("s"))) found.add(s.schoolJson(sc));
        }
        return Http.data(page(found, Math.max(1, r.i("page", 1))));
    }

    // ------------------------------------------------------------------ classes

    private JSONObject klass(Http.Req r, String[] p, Store.User me) {
        if (p.length == 1) {
            return r.method.equals("POST") ? createKlass(r, me) : null;
        }
        if (p[1].equals("join") && p.length == 3) {
            return join(r, p[2], me);
        }
        if (p[1].equals("kick")) {
            return kick(r, me);
        }
        Store.Klass k;
        try {
            k = s.klasses.get(Long.parseLong(p[1]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (k == null) {
            return Http.error("klass", "Class not found");
        }
        if (p.length == 3 && p[2].equals("mates")) {
            JSONArray a = new JSONArray();
            for (Store.User m : s.members(k.id)) a.put(s.masterInfoJson(m, me));
            return Http.data(a);
        }
        if (r.method.equals("PUT")) {
            return updateKlass(r, me, k);
        }
        return Http.data(s.klassJson(k)).put("result", true);
    }

    private JSONObject createKlass(Http.Req r, Store.User me) {
        String name = r.p("klassName", "").trim();
        if (name.length() < 2 || name.length() > 8) {
            return Http.error("klassName", "The class name must be 2 to 8 characters.");
        }
        if (r.p("password", "").length() < 3) {
            return Http.error("password", "The password must be at least 3 characters.");
        }
        Store.Klass k = new Store.Klass();
        k.id = s.newId();
        k.name = name;
        k.password = r.p("password");
        k.masterId = me.id;
        k.schoolId = r.i("school_id", 0);
        Store.School sc = s.schools.get(k.schoolId);
        k.groupId = sc == null ? 0 : sc.groupId;
        s.klasses.put(k.id, k);
        leaveKlass(me);
        me.klassId = k.id;
        me.accessMask = 7;
        return new JSONObject().put("result", true).put("klass", s.klassJson(k));
    }

    private JSONObject join(Http.Req r, String id, Store.User me) {
        Store.Klass k;
        try {
            k = s.klasses.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            k = null;
        }
        if (k == null) {
            return Http.error("klass", "Class not found");
        }
        if (!k.password.equals(r.p("password", ""))) {
            return Http.error("password", "Wrong password");
        }
        if (me.klassId != k.id) {
            leaveKlass(me);
            me.klassId = k.id;
            me.accessMask = 4;
            rt.serviceToKlass(k.id, me.id, "newUserInClass", new JSONObject().put("userId", String.valueOf(me.id)));
        }
        return Http.ok();
    }

    /** Takes the user out of their class; an elder's class passes to its next member. */
    void leaveKlass(Store.User u) {
        Store.Klass old = s.klasses.get(u.klassId);
        u.klassId = 0;
        u.accessMask = 4;
        if (old != null && old.masterId == u.id) {
            List<Store.User> rest = s.members(old.id);
            if (!rest.isEmpty()) {
                old.masterId = rest.get(0).id;
                rest.get(0).accessMask = 7;
            }
        }
    }

    private JSONObject kick(Http.Req r, Store.User me) {
        Store.Klass k = s.klasses.get(me.klassId);
        Store.User u = s.users.get(r.l("user_id", 0));
        if (k == null || k.masterId != me.id) {
            return Http.error("klass", "Only the class master can expel");
        }
        if (u == null || u.klassId != k.id || u.id == me.id) {
            return Http.error("user_id", "No such classmate");
        }
        u.klassId = 0;
        u.accessMask = 4;
        return Http.ok();
    }

    private JSONObject updateKlass(Http.Req r, Store.User me, Store.Klass k) {
        if (k.masterId != me.id) {
            return Http.error("klass", "Only the class master can change the class");
        }
        if (r.params.containsKey("klassName")) {
            String name = r.p("klassName").trim();
            if (name.length() < 2 || name.length() > 8) return Http.error("klassName", "The class name must be 2 to 8 characters.");
            k.name = name;
        }
        if (r.params.containsKey("newPassword")) {
            if (r.p("newPassword").length() < 3) return Http.error("newPassword", "The password must be at least 3 characters.");
            k.password = r.p("newPassword");
        }
        if (r.params.containsKey("user_id")) {
            Store.User elder = s.users.get(r.l("user_id", 0));
            if (elder == null || elder.klassId != k.id) return Http.error("user_id", "No such classmate");
            k.masterId = elder.id;
            elder.accessMask = 7;
            me.accessMask = 6;
        }
        if (r.params.containsKey("school_id")) {
            Store.School sc = s.schools.get(r.i("school_id", 0));
            if (sc == null) return Http.error("school_id", "School not found");
            k.schoolId = sc.id;
            k.groupId = sc.groupId;
            return Http.ok().put("school", s.schoolJson(sc));
        }
        Http.Upload photo = r.files.get("photo");
        if (photo != null) {
            Store.Media m = s.storeMedia(me, photo);
            k.photo = Store.MEDIA_BASE + m.id + "/" + m.filename;
        }
        return Http.ok().put("data", s.klassJson(k));
    }

    // ------------------------------------------------------------------ board

    private JSONObject board(Http.Req r, Store.User me) {
        Store.Klass k = s.klasses.get(me.klassId);
        if (k == null) {
            return Http.error("klass", "You have no class");
        }
        if (r.method.equals("POST")) {
            if ((me.accessMask & 4) == 0 && k.masterId != me.id) {
                return Http.error("board", "You can't change the board");
            }
            if (r.params.containsKey("content")) k.boardContent = r.p("content");
            if (r.params.containsKey("files")) {
                k.boardFiles.clear();
                for (String id : r.p("files").split(",")) {
                    try {
                        long mid = Long.parseLong(id.trim());
                        if (s.media.containsKey(mid)) k.boardFiles.add(mid);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return Http.ok();
        }
        JSONArray files = new JSONArray();
        for (long id : k.boardFiles) {
            Store.Media m = s.media.get(id);
            if (m != null) files.put(s.mediaJson(m, me));
        }
        return Http.data(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("content", k.boardContent).put("files", files))));
    }

    // ------------------------------------------------------------------ news, notifications

    private JSONObject news() {
        return Http.data(s.seed.getJSONArray("news"));
    }

    private JSONObject notifications(Http.Req r, Store.User me) {
        List<JSONObject> mine = new ArrayList<>();
        for (Store.Notification n : s.notifications) {
            if (n.userId != me.id) continue;
            Store.Comment c = s.comments.get(n.commentId);
            Store.Media m = s.media.get(n.mediaId);
            if (m == null) continue;
            JSONObject o = new JSONObject().put("id", n.id).put("status", "new").put("created_at", n.createdAt).put("type", n.type);
            if (n.type.equals("like")) {
                Store.User actor = s.users.get(n.actorId);
                JSONObject like = new JSONObject().put("id", n.id).put("object_id", m.id).put("user_id", n.actorId)
                        .put("comment", "").put("created_at", n.createdAt).put("media", s.mediaJson(m, me));
                if (actor != null) like.put("user", s.masterInfoJson(actor, me));
                o.put("like", like);
            } else if (c != null) {
                o.put("comment", s.commentJson(c, me, true).put("media", s.mediaJson(m, me)));
            } else {
                continue;
            }
            mine.add(o);
        }
        Collections.reverse(mine);
        return Http.data(page(mine, Math.max(1, r.i("page", 1))));
    }

    private void notify(long userId, String type, long commentId, long mediaId, long actorId) {
        if (userId == actorId || userId == 0) {
            return;
        }
        Store.Notification n = new Store.Notification();
        n.id = s.newId();
        n.userId = userId;
        n.type = type;
        n.commentId = commentId;
        n.mediaId = mediaId;
        n.actorId = actorId;
        n.createdAt = Store.seconds();
        s.notifications.add(n);
        rt.counter(userId, "answers", 1);
    }

    // ------------------------------------------------------------------ comments and media

    private JSONObject comments(Http.Req r, String[] p, Store.User me) {
        long mediaId = p.length > 1 ? Long.parseLong(p[1]) : r.l("object_id", 0);
        List<JSONObject> list = new ArrayList<>();
        for (Store.Comment c : s.comments.values()) {
            if (c.objectId == mediaId) list.add(s.commentJson(c, me, true));
        }
        Collections.reverse(list);
        int perPage = r.i("per_page", PAGE);
        int pg = Math.max(1, r.i("page", 1));
        int last = Math.max(1, (list.size() + perPage - 1) / perPage);
        JSONArray a = new JSONArray();
        for (int i = (pg - 1) * perPage; i < Math.min(list.size(), pg * perPage); i++) a.put(list.get(i));
        return Http.data(new JSONObject().put("current_page", pg).put("last_page", last).put("data", a));
    }

    private JSONObject comment(Http.Req r, String[] p, Store.User me) {
        if (p.length == 1 && r.method.equals("POST")) {
            Store.Media m = s.media.get(r.l("object_id", 0));
            String text = r.p("comment", "").trim();
            if (m == null) return Http.error("object_id", "Media not found");
            if (text.isEmpty()) return Http.error("comment", "The comment field is required.");
            Store.Comment c = new Store.Comment();
            c.id = s.newId();
            c.objectId = m.id;
            c.userId = me.id;
            c.text = text;
            c.parentId = r.l("parent_id", -1);
            int number = 0;
            for (Store.Comment o : s.comments.values()) {
                if (o.objectId == m.id) number = Math.max(number, o.number);
            }
            c.number = number + 1;
            c.createdAt = Store.seconds();
            s.comments.put(c.id, c);
            Store.Comment parent = s.comments.get(c.parentId);
            notify(parent != null ? parent.userId : m.userId, "comment", c.id, m.id, me.id);
            return Http.data(s.commentJson(c, me, true));
        }
        Store.Comment c = p.length > 1 ? s.comments.get(Long.parseLong(p[1])) : null;
        if (c == null) return Http.error("comment", "Comment not found");
        if (c.userId != me.id) return Http.error("comment", "Not your comment");
        if (r.method.equals("DELETE")) {
            s.comments.remove(c.id);
            return Http.ok();
        }
        if (r.method.equals("PUT")) {
            String text = r.p("comment", "").trim();
            if (text.isEmpty()) return Http.error("comment", "The comment field is required.");
            c.text = text;
            return Http.ok();
        }
        return Http.data(s.commentJson(c, me, true));
    }

    private JSONObject media(Http.Req r, String[] p, Store.User me) {
        if (p.length == 1 && r.method.equals("POST")) {
            JSONArray out = new JSONArray();
            for (Http.Upload up : r.files.values()) out.put(s.mediaJson(s.storeMedia(me, up), me));
            if (out.length() == 0) return Http.error("file", "No file was sent");
            return Http.data(out);
        }
        if (p.length == 2 && p[1].equals("describe")) {
            JSONArray out = new JSONArray();
            for (String id : r.p("files", "").split(",")) {
                try {
                    Store.Media m = s.media.get(Long.parseLong(id.trim()));
                    if (m != null) out.put(s.mediaJson(m, me));
                } catch (NumberFormatException ignored) {
                }
            }
            return Http.data(out);
        }
        Store.Media m;
        try {
            m = s.media.get(Long.parseLong(p[1]));
        } catch (RuntimeException e) {
            return null;
        }
        if (m == null) return Http.error("media", "Media not found");
        if (p.length == 3 && p[2].equals("likeUnlike")) {
            boolean liked;
            if (m.likes.remove(me.id)) {
                liked = false;
            } else {
                m.likes.add(me.id);
                liked = true;
                notify(m.userId, "like", 0, m.id, me.id);
            }
            return new JSONObject().put(liked ? "liked" : "unliked", true).put("numLikes", m.likes.size());
        }
        return Http.data(library.mediaWithPath(m, me));
    }
}
