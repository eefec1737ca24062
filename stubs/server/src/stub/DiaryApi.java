/*
 * Part of the stand-in for the app's backend server (stubs/server): each class's diary. Per class
 * it keeps the subjects, the lesson times of each weekday and, per year-week (weekyear * 100 +
 * ISO week), the parity switch, the lessons of the seven days and their tasks.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DiaryApi {

    /** One saved week; lessons or tasks left null follow the weeks before it. */
    static final class Week {
        int parityEnabled;
        String parity = "odd";
        JSONArray lessons;
        JSONArray tasks;
    }

    private final Store s;
    final Map<Long, List<JSONObject>> subjects = new HashMap<>();
    final Map<Long, List<JSONObject>> timetables = new HashMap<>();
    final Map<Long, TreeMap<Integer, Week>> weeks = new HashMap<>();

    DiaryApi(Store store) {
        this.s = store;
    }

    /** The answer for /api/diaries, /api/subjects or /api/timetables, or null for other paths. */
    JSONObject handle(Http.Req r, String[] p, Store.User me) {
        Store.Klass k = s.klasses.get(me.klassId);
        if (k == null) {
            return Http.error("klass", "You have no class");
        }
        boolean editor = (me.accessMask & 2) != 0 || k.masterId == me.id;
        switch (p[0]) {
            case "diaries":
                if (r.method.equals("POST")) {
                    return saveWeek(r, k.id, editor);
                }
                return Http.data(week(k.id, r.i("week", 0)));
            case "subjects":
                return subjects(r, p, k.id, editor);
            case "timetables":
                if (r.method.equals("POST")) {
                    if (!editor) return Http.error("timetable", "You can't change the diary");
                    JSONArray rows = new JSONArray(r.p("timetable", "[]"));
                    if (rows.length() > 0) {
                        int day = rows.getJSONObject(0).getInt("dayNumber");
                        List<JSONObject> all = timetable(k.id);
                        all.removeIf(t -> t.getInt("dayNumber") == day);
                        for (int i = 0; i < rows.length(); i++) all.add(rows.getJSONObject(i).put("dayNumber", day));
                    }
                    return Http.ok();
                }
                return Http.data(new JSONArray(timetable(k.id)));
            default:
                return null;
        }
    }

    private List<JSONObject> timetable(long klassId) {
        return timetables.computeIfAbsent(klassId, x -> new ArrayList<>());
    }

    private List<JSONObject> subjectsOf(long klassId) {
        return subjects.computeIfAbsent(klassId, x -> new ArrayList<>());
    }

    private JSONObject subjects(Http.Req r, String[] p, long klassId, boolean editor) {
        List<JSONObject> list = subjectsOf(klassId);
        if (r.method.equals("GET")) {
            return Http.data(new JSONArray(list));
        }
        if (!editor) {
            return Http.error("subject", "You can't change the diary");
        }
        if (r.method.equals("DELETE") && p.length == 2) {
            list.removeIf(o -> String.valueOf(o.getLong("id")).equals(p[1]));
            return Http.ok();
        }
        JSONObject in = r.json != null ? r.json : new JSONObject(r.params);
        String title = in.optString("title", "").trim();
        if (title.isEmpty()) {
            return Http.error("title", "The title field is required.");
        }
        JSONObject subject = null;
        for (JSONObject o : list) {
            if (o.getLong("id") == in.optLong("id", -1)) subject = o;
        }
        if (subject == null) {
            subject = new JSONObject().put("id", s.newId());
            list.add(subject);
        }
        subject.put("title", title).put("teacher", in.optString("teacher", "")).put("room", in.optString("room", ""));
        return Http.ok().put("data", new JSONArray(list));
    }

    private JSONObject saveWeek(Http.Req r, long klassId, boolean editor) {
        int yw = r.i("yearweek", 0);
        if (yw == 0) {
            return Http.error("yearweek", "The yearweek field is required.");
        }
        if (!editor && (r.params.containsKey("lessons") || r.params.containsKey("parityEnabled") && !r.params.containsKey("tasks"))) {
            return Http.error("lessons", "You can't change the diary");
        }
        TreeMap<Integer, Week> saved = weeks.computeIfAbsent(klassId, x -> new TreeMap<>());
        Week w = saved.get(yw);
        if (w == null) {
            w = new Week();
            JSONObject now = week(klassId, yw);
            w.parityEnabled = now.getInt("parityEnabled");
            w.parity = now.getString("parity");
            saved.put(yw, w);
        }
        if (r.params.containsKey("parityEnabled") && editor) {
            w.parityEnabled = r.i("parityEnabled", 0);
            w.parity = r.p("parity", w.parity);
        }
        if (r.params.containsKey("lessons")) w.lessons = new JSONArray(r.p("lessons"));
        if (r.params.containsKey("tasks")) w.tasks = new JSONArray(r.p("tasks"));
        return Http.ok();
    }

    /** What the class's diary holds for a week; a week never saved follows the weeks before it. */
    JSONObject week(long klassId, int yw) {
        TreeMap<Integer, Week> saved = weeks.getOrDefault(klassId, new TreeMap<>());
        Week own = saved.get(yw);
        Map.Entry<Integer, Week> before = saved.floorEntry(yw);
        int parityEnabled = 0;
        String parity = "odd";
        if (own != null) {
            parityEnabled = own.parityEnabled;
            parity = own.parity;
        } else if (before != null) {
            parityEnabled = before.getValue().parityEnabled;
            boolean flip = weeksBetween(before.getKey(), yw) % 2 != 0;
            parity = flip ? other(before.getValue().parity) : before.getValue().parity;
        }
        JSONArray lessons = own != null ? own.lessons : null;
        for (Map.Entry<Integer, Week> e = saved.floorEntry(yw); lessons == null && e != null; e = saved.lowerEntry(e.getKey())) {
            Week w = e.getValue();
            if (w.lessons != null && (parityEnabled == 0 || w.parity.equals(parity))) lessons = w.lessons;
        }
        return new JSONObject().put("parityEnabled", parityEnabled).put("parity", parity)
                .put("subjects", new JSONArray(subjectsOf(klassId))).put("timetable", new JSONArray(timetable(klassId)))
                .put("lessons", lessons == null ? new JSONArray() : lessons)
                .put("tasks", own == null || own.tasks == null ? new JSONArray() : own.tasks);
    }

    private static String other(String parity) {
        return "odd".equals(parity) ? "even" : "odd";
    }

    static LocalDate monday(int yw) {
        return LocalDate.of(yw / 100, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, yw % 100).with(DayOfWeek.MONDAY);
    }

    static long weeksBetween(int from, int to) {
        return ChronoUnit.WEEKS.between(monday(from), monday(to));
    }
}
