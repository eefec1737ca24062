/*
 * Part of the stand-in for the app's backend server (stubs/server): everything the server knows,
 * kept in memory and seeded from seed.json. Callers hold the store's lock while they use it.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** The address every link to a stored file starts with. */
    static final String MEDIA_BASE = "http://app.example/media/";

    static final class User {
        long id;
        String email;
        String passwordHash;
        String displayName;
        String photo = "";
        String contactEmail = "";
        String contactPhone = "";
        String additionalPhone = "";
        String skype = "";
        long birthDate = 0;
        String gender;
        long klassId = 0;
        int coins = 0;
        int accessMask = 4;
        int[] notify = {1, 1, 1, 1, 1};
        String createdAt;
        String updatedAt;
        long vkId = 0;
        String deviceToken = "";
        final Set<Long> following = new LinkedHashSet<>();
        /** How often the user opened each part of the app, by its statistics type. */
        final Map<Integer, Integer> uses = new HashMap<>();
        int dailyBonusDay = 0;
        long dailyBonusDate = 0;
    }

    static final class Region {
        int id;
        String name;
        int depth;
        int parentId;
        int isFeatured;
    }

    static final class School {
        int id;
        String title;
        String photo = "";
        int regionId;
        int groupId;
    }

    static final class Klass {
        long id;
        String name;
        String password;
        long masterId;
        int schoolId;
        int groupId;
        String photo = "";
        String boardContent = "";
        final List<Long> boardFiles = new ArrayList<>();
    }

    static final class Media {
        long id;
        long userId;
        String filename;
        String contentType;
        byte[] bytes;
        String createdAt;
        String updatedAt;
        final Set<Long> likes = new LinkedHashSet<>();
        int isPersonal = 1;
        String author = "";
        String source = "";
        long exerciseId = 0;
    }

    static final class Comment {
        long id;
        long objectId;
        long userId;
        String text;
        long parentId;
        int number;
        long createdAt;
    }

    static final class Notification {
        long id;
        long userId;
        String type;
        long commentId;
        long mediaId;
        long actorId;
        long createdAt;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> vkTokens = new HashMap<>();
    final Map<String, String> resetCodes = new HashMap<>();
    final JSONArray outbox = new JSONArray();
    final Map<Integer, Region> regions = new LinkedHashMap<>();
    final Map<Integer, School> schools = new LinkedHashMap<>();
    final Map<Long, Klass> klasses = new LinkedHashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final JSONObject seed;
    long nextId = 1000;

    Store(JSONObject seed) {
        this.seed = seed;
        JSONArray rs = seed.getJSONArray("regions");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject o = rs.getJSONObject(i);
            Region r = new Region();
            r.id = o.getInt("id");
            r.name = o.getString("name");
            r.depth = o.getInt("depth");
            r.parentId = o.optInt("parent_id", 0);
            r.isFeatured = o.optInt("isFeatured", 0);
            regions.put(r.id, r);
        }
        JSONArray ss = seed.getJSONArray("schools");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject o = ss.getJSONObject(i);
            School s = new School();
            s.id = o.getInt("id");
            s.title = o.getString("title");
            s.regionId = o.getInt("region_id");
            s.groupId = o.optInt("group_id", 0);
            schools.put(s.id, s);
        }
    }

    synchronized long newId() {
        return ++nextId;
    }

    static String now() {
        synchronized (DATE) {
            return DATE.format(new Date());
        }
    }

    static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ users and tokens

    User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** The tokens of the user other than keep, which are forgotten. */
    List<String> revokeOtherTokens(User u, String keep) {
        List<String> revoked = new ArrayList<>();
        for (Map.Entry<String, Long> e : new ArrayList<>(tokens.entrySet())) {
            if (e.getValue() == u.id && !e.getKey().equals(keep)) {
                revoked.add(e.getKey());
                tokens.remove(e.getKey());
            }
        }
        return revoked;
    }

    User newUser(String email, String password) {
        User u = new User();
        u.id = newId();
        u.email = email;
        u.passwordHash = password == null ? null : hash(password);
        u.createdAt = now();
        u.updatedAt = u.createdAt;
        u.coins = seed.optJSONObject("settings").optInt("startCoins", 0);
        users.put(u.id, u);
        return u;
    }

    List<User> members(long klassId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (klassId > 0 && u.klassId == klassId) {
                list.add(u);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ JSON shapes

    JSONObject regionJson(Region r, boolean withParents) {
        JSONObject o = new JSONObject().put("id", r.id).put("name", r.name).put("depth", r.depth)
                .put("parent_id", r.parentId).put("isFeatured", r.isFeatured);
        if (withParents) {
            JSONArray parents = new JSONArray();
            Region p = regions.get(r.parentId);
            while (p != null) {
                parents.put(regionJson(p, false));
                p = regions.get(p.parentId);
            }
            o.put("parents", parents);
        }
        return o;
    }

    JSONObject schoolJson(School s) {
        int klassesCount = 0, usersCount = 0;
        for (Klass k : klasses.values()) {
            if (k.schoolId == s.id) {
                klassesCount++;
                usersCount += members(k.id).size();
            }
        }
        JSONObject o = new JSONObject().put("id", s.id).put("title", s.title).put("photo", s.photo)
                .put("region_id", s.regionId).put("group_id", s.groupId)
                .put("stats", new JSONObject().put("klasses", klassesCount).put("users", usersCount));
        Region r = regions.get(s.regionId);
        if (r != null) {
            o.put("region", regionJson(r, true));
        }
        return o;
    }

    /** The short form of a person: in class lists, as a class's master, as a comment's author. */
    JSONObject masterJson(User u) {
        return new JSONObject().put("id", String.valueOf(u.id)).put("klass_id", String.valueOf(u.klassId))
                .put("displayName", u.displayName == null ? "" : u.displayName).put("photo", u.photo)
                .put("newMessages", 0).put("newGames", 0).put("accessMask", String.valueOf(u.accessMask))
                .put("gender", u.gender == null ? JSONObject.NULL : u.gender);
    }

    JSONObject klassJson(Klass k) {
        List<User> members = members(k.id);
        int diary = 0, board = 0;
        for (User m : members) {
            if (m.id != k.masterId) {
                if ((m.accessMask & 2) != 0) diary++;
                if ((m.accessMask & 4) != 0) board++;
            }
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(k.id)).put("klassName", k.name)
                .put("master_id", String.valueOf(k.masterId)).put("group_id", k.groupId).put("photo", k.photo)
                .put("school_id", k.schoolId).put("totalUser", members.size()).put("totalUsers", members.size())
                .put("helpers", new JSONObject().put("diary", diary).put("board", board));
        User master = users.get(k.masterId);
        if (master != null) {
            o.put("master", masterJson(master));
        }
        School s = schools.get(k.schoolId);
        if (s != null) {
            o.put("school", schoolJson(s));
        }
        return o;
    }

    int followers(User u) {
        int n = 0;
        for (User o : users.values()) {
            if (o.following.contains(u.id)) n++;
        }
        return n;
    }

    int gdzPhotos(User u) {
        int n = 0;
        for (Media m : media.values()) {
            if (m.userId == u.id && m.exerciseId > 0) n++;
        }
        return n;
    }

    /** The full form of a person as viewer sees them. */
    JSONObject masterInfoJson(User u, User viewer) {
        JSONObject o = masterJson(u).put("contactEmail", u.contactEmail).put("birthDate", u.birthDate)
                .put("contactPhone", u.contactPhone).put("additionalPhone", u.additionalPhone).put("skype", u.skype)
                .put("stats", new JSONObject().put("followers", followers(u)).put("following", u.following.size())
                        .put("gdzPhoto", gdzPhotos(u)));
        if (viewer != null) {
            o.put("connections", new JSONObject().put("isMate", u.klassId > 0 && u.klassId == viewer.klassId)
                    .put("isFollowing", viewer.following.contains(u.id)).put("isFollower", u.following.contains(viewer.id)));
        }
        Klass k = klasses.get(u.klassId);
        if (k != null) {
            o.put("klass", klassJson(k));
        }
        return o;
    }

    /** The signed-in user's own record, with the token they called with. */
    JSONObject userJson(User u, String token) {
        JSONObject o = masterInfoJson(u, u).put("email", u.email == null ? "" : u.email)
                .put("displayName", u.displayName == null ? JSONObject.NULL : u.displayName)
                .put("token", token).put("created_at", u.createdAt).put("updated_at", u.updatedAt)
                .put("coins", u.coins).put("accessMask", String.valueOf(u.accessMask))
                .put("notifyOnPrivateMessages", u.notify[0]).put("notifyOnPublicMessages", u.notify[1])
                .put("notifyOnBoardMessages", u.notify[2]).put("notifyOnDiaryMessages", u.notify[3])
                .put("notifyOnSchoolMessages", u.notify[4]);
        return o;
    }

    JSONObject mediaJson(Media m, User viewer) {
        User owner = users.get(m.userId);
        JSONObject o = new JSONObject().put("id", String.valueOf(m.id)).put("user_id", String.valueOf(m.userId))
                .put("filepath", MEDIA_BASE + m.id + "/" + m.filename).put("filename", m.filename)
                .put("numLikes", m.likes.size()).put("created_at", m.createdAt).put("updated_at", m.updatedAt)
                .put("isPersonal", m.isPersonal).put("author", m.author).put("source", m.source)
                .put("isLiked", viewer != null && m.likes.contains(viewer.id));
        int numComments = 0;
        for (Comment c : comments.values()) {
            if (c.objectId == m.id) numComments++;
        }
        o.put("numComments", numComments);
        if (owner != null) {
            o.put("user_displayName", owner.displayName == null ? "" : owner.displayName).put("user_photo", owner.photo)
                    .put("user", new JSONObject().put("displayName", owner.displayName == null ? "" : owner.displayName).put("photo", owner.photo));
        }
        return o;
    }

    Media storeMedia(User owner, Http.Upload upload) {
        Media m = new Media();
        m.id = newId();
        m.userId = owner == null ? 0 : owner.id;
        m.filename = upload.name == null || upload.name.isEmpty() ? (m.id + ".jpg") : upload.name.replaceAll("[^A-Za-z0-9._-]", "_");
        m.contentType = upload.contentType;
        m.bytes = upload.bytes;
        m.createdAt = now();
        m.updatedAt = m.createdAt;
        media.put(m.id, m);
        return m;
    }

    /** The id of a stored file from its link, or 0. */
    long mediaIdOf(String url) {
        if (url == null || !url.startsWith(MEDIA_BASE)) {
            return 0;
        }
        String rest = url.substring(MEDIA_BASE.length());
        int slash = rest.indexOf('/');
        try {
            return Long.parseLong(slash < 0 ? rest : rest.substring(0, slash));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JSONObject commentJson(Comment c, User viewer, boolean withParent) {
        JSONObject o = new JSONObject().put("id", c.id).put("parent_id", c.parentId).put("object_id", c.objectId)
                .put("user_id", c.userId).put("comment", c.text).put("number", c.number).put("created_at", c.createdAt);
        User author = users.get(c.userId);
        if (author != null) {
            o.put("user", masterInfoJson(author, viewer));
        }
        Comment parent = comments.get(c.parentId);
        if (withParent && parent != null) {
            o.put("parent", commentJson(parent, viewer, false));
        }
        return o;
    }

    void mail(String to, String subject, String body, String code) {
        outbox.put(new JSONObject().put("to", to).put("subject", subject).put("body", body).put("code", code).put("sent_at", seconds()));
    }
}
