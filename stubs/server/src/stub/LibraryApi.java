/*
 * Part of the stand-in for the app's backend server (stubs/server): the answer-book library. Its
 * catalogue (countries, subjects, books with their sections and exercises) comes from seed.json;
 * users add solution photos to exercises, favour books, thank and complain.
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

final class LibraryApi {
    private static final int PAGE = 3;

    /** A section or an exercise of a book; parent is 0 at the top of the book. */
    static final class Node {
        long id;
        String title;
        long bookId;
        long parentId;
        boolean exercise;
        final List<Node> children = new ArrayList<>();
    }

    private final Store s;
    final Map<Long, JSONObject> books = new LinkedHashMap<>();
    final Map<Long, Node> nodes = new HashMap<>();
    final Map<Long, Set<Long>> favourites = new HashMap<>();
    final JSONArray complaints = new JSONArray();

    LibraryApi(Store store) {
        this.s = store;
        JSONArray bs = store.seed.getJSONObject("library").getJSONArray("books");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject b = bs.getJSONObject(i);
            books.put(b.getLong("id"), b);
            readNodes(b.optJSONArray("sections"), b.getLong("id"), 0, false);
            readNodes(b.optJSONArray("exercises"), b.getLong("id"), 0, true);
        }
    }

    private void readNodes(JSONArray list, long bookId, long parentId, boolean exercises) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Node n = new Node();
            n.id = o.getLong("id");
            n.title = o.getString("title");
            n.bookId = bookId;
            n.parentId = parentId;
            n.exercise = exercises;
            nodes.put(n.id, n);
            if (parentId != 0) nodes.get(parentId).children.add(n);
            readNodes(o.optJSONArray("sections"), bookId, n.id, false);
            readNodes(o.optJSONArray("exercises"), bookId, n.id, true);
        }
    }

    JSONObject handle(Http.Req r, String[] p, Store.User me) {
        String what = p.length > 1 ? p[1] : "";
        switch (what) {
            case "favorites":
                return favourites(r, p, me);
            case "search":
                return search(r, me);
            case "exercises": {
                JSONArray a = new JSONArray();
                for (String id : r.p("ids", "").split(",")) {
                    Node e = nodes.get(parse(id));
                    if (e != null && e.exercise) {
                        a.put(pathOf(e).put("mediaCount", solutions(e.id).size()));
                    }
                }
                return Http.data(a);
            }
            case "media":
                return solution(r, p, me);
            case "complain":
                complaints.put(new JSONObject().put("media_id", r.p("media_id", "")).put("message", r.p("message", "")).put("user", me.id));
                return Http.ok();
            case "":
                return catalogue(r, me);
            default:
                return null;
        }
    }

    private static long parse(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The countries, a country's subjects for a class, the books of a subject, or one part of a book. */
    private JSONObject catalogue(Http.Req r, Store.User me) {
        JSONObject lib = s.seed.getJSONObject("library");
        if (r.params.containsKey("book_id") || r.params.containsKey("section_id")) {
            List<Node> under = new ArrayList<>();
            long bookId = r.l("book_id", 0);
            if (bookId != 0) {
                for (Node n : nodes.values()) if (n.bookId == bookId && n.parentId == 0) under.add(n);
            } else {
                Node sec = nodes.get(r.l("section_id", 0));
                if (sec != null) under.addAll(sec.children);
            }
            boolean exercises = !under.isEmpty() && under.get(0).exercise;
            JSONArray a = new JSONArray();
            for (Node n : under) a.put(new JSONObject().put("id", n.id).put("title", n.title).put("media_count", mediaCount(n)));
            return new JSONObject().put(exercises ? "exercises" : "sections", a);
        }
        if (r.params.containsKey("exercise_id")) {
            JSONArray a = new JSONArray();
            for (Store.Media m : solutions(r.l("exercise_id", 0))) a.put(mediaWithPath(m, me));
            return new JSONObject().put("media", a);
        }
        if (r.params.containsKey("subject_id")) {
            JSONArray a = new JSONArray();
            for (JSONObject b : books.values()) {
                if (b.getLong("subject_id") == r.l("subject_id", 0) && inCountryAndClass(b, r.p("country"), r.p("class"))) a.put(bookJson(b, me));
            }
            return new JSONObject().put("books", a);
        }
        if (r.params.containsKey("country")) {
            JSONArray subjects = lib.getJSONArray("subjects");
            JSONArray a = new JSONArray();
            for (int i = 0; i < subjects.length(); i++) {
                for (JSONObject b : books.values()) {
                    if (b.getLong("subject_id") == subjects.getJSONObject(i).getLong("id") && inCountryAndClass(b, r.p("country"), r.p("class"))) {
                        a.put(subjects.getJSONObject(i));
                        break;
                    }
                }
            }
            return new JSONObject().put("subjects", a);
        }
        return new JSONObject().put("countries", lib.getJSONArray("countries"));
    }

    private static boolean inCountryAndClass(JSONObject book, String country, String klass) {
        boolean inCountry = country == null || country.isEmpty() || String.valueOf(book.getLong("country_id")).equals(country);
        boolean inClass = klass == null || klass.isEmpty();
        for (String c : book.getString("class").split(",")) inClass |= c.trim().equals(klass);
        return inCountry && inClass;
    }

    private JSONObject favourites(Http.Req r, String[] p, Store.User me) {
        Set<Long> mine = favourites.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        if (p.length == 3) {
            long bookId = parse(p[2]);
            if (!books.containsKey(bookId)) return Http.error("book", "Book not found");
            boolean attached = !mine.remove(bookId);
            if (attached) mine.add(bookId);
            return new JSONObject().put("attached", attached);
        }
        JSONArray a = new JSONArray();
        for (long id : mine) a.put(bookJson(books.get(id), me));
        return new JSONObject().put("books", a);
    }

    private JSONObject search(Http.Req r, Store.User me) {
        String word = r.p("s", "").toLowerCase(new Locale("ru"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : books.values()) {
            String text = (b.getString("title") + " " + b.getString("author") + " " + b.getString("publisher")).toLowerCase(new Locale("ru"));
            boolean subject = !r.params.containsKey("subject_id") || b.getLong("subject_id") == r.l("subject_id", 0);
            if (text.contains(word) && subject && inCountryAndClass(b, r.p("country_id"), r.p("class"))) found.add(bookJson(b, me));
        }
        int page = Math.max(1, r.i("page", 1));
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) a.put(found.get(i));
        return Http.data(new JSONObject().put("current_page", page).put("last_page", Math.max(1, (found.size() + PAGE - 1) / PAGE)).put("data", a));
    }

    /** POST a solution photo to an exercise; DELETE one's own. */
    private JSONObject solution(Http.Req r, String[] p, Store.User me) {
        if (r.method.equals("DELETE") && p.length == 3) {
            Store.Media m = s.media.get(parse(p[2]));
            if (m == null || m.exerciseId == 0) return Http.error("media", "Media not found");
            if (m.userId != me.id) return Http.error("media", "Not your photo");
            s.media.remove(m.id);
            return new JSONObject();
        }
        Node e = nodes.get(r.l("exercise_id", 0));
        Http.Upload up = r.files.get("media");
        if (e == null || !e.exercise) return Http.error("exercise_id", "Exercise not found");
        if (up == null) return Http.error("media", "No file was sent");
        Store.Media m = s.storeMedia(me, up);
        m.exerciseId = e.id;
        m.isPersonal = r.i("isPersonal", 1);
        m.author = r.p("author", "");
        m.source = r.p("source", "");
        return Http.data(new JSONArray().put(mediaWithPath(m, me)));
    }

    List<Store.Media> solutions(long exerciseId) {
        List<Store.Media> list = new ArrayList<>();
        for (Store.Media m : s.media.values()) if (m.exerciseId == exerciseId && exerciseId != 0) list.add(m);
        return list;
    }

    private int mediaCount(Node n) {
        int count = n.exercise ? solutions(n.id).size() : 0;
        for (Node c : n.children) count += mediaCount(c);
        return count;
    }

    private JSONObject bookJson(JSONObject b, Store.User me) {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "title", "subject_id", "class", "country_id", "author", "publisher"}) o.put(k, b.get(k));
        return o.put("isFavorite", favourites.getOrDefault(me.id, Set.of()).contains(b.getLong("id")));
    }

    /** The book, the sections down to the exercise, and the exercise. */
    private JSONObject pathOf(Node e) {
        JSONArray sections = new JSONArray();
        List<Node> up = new ArrayList<>();
        for (Node n = nodes.get(e.parentId); n != null; n = nodes.get(n.parentId)) up.add(0, n);
        for (Node n : up) sections.put(new JSONObject().put("id", n.id).put("title", n.title).put("media_count", mediaCount(n)));
        JSONObject b = books.get(e.bookId);
        return new JSONObject().put("book", new JSONObject().put("id", b.getLong("id")).put("title", b.getString("title"))
                        .put("subject_id", b.getLong("subject_id")).put("class", b.getString("class")).put("country_id", b.getLong("country_id")))
                .put("sections", sections)
                .put("exercise", new JSONObject().put("id", e.id).put("title", e.title).put("media_count", mediaCount(e))
                        .put("book_id", e.bookId).put("section_id", e.parentId));
    }

    /** A stored file with its place in the library when it is a solution. */
    JSONObject mediaWithPath(Store.Media m, Store.User viewer) {
        JSONObject o = s.mediaJson(m, viewer);
        Node e = nodes.get(m.exerciseId);
        if (e != null) {
            o.put("libraryDetails", new JSONObject().put("path", pathOf(e)));
            o.put("library_media", new JSONObject().put("created_at", m.createdAt).put("isPersonal", m.isPersonal)
                    .put("author", m.author).put("source", m.source));
        }
        return o;
    }
}
