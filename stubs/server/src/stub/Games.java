/*
 * Part of the stand-in for the app's backend server (stubs/server): the games' server.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Games {
    private final Store s;
    private final Realtime rt;
    /** The battle rating of each user in each game (HM, TTT). */
    final Map<String, Map<Long, Integer>> ratings = new HashMap<>();

    Games(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
    }

    void onSignIn(Realtime.Session session, Store.User u) {
    }

    void handle(Realtime.Session session, Store.User me, String event, Object data) {
    }

    int rating(String game, long userId) {
        return ratings.computeIfAbsent(game, k -> new HashMap<>()).getOrDefault(userId, 0);
    }

    /** GET /api/{HM,TTT}/battle_rating: the users of a class (userInClass) by their rating. */
    JSONObject battleRating(String game, Http.Req r, Store.User me) {
        List<Store.User> users = new ArrayList<>();
        if ("userInClass".equals(r.p("ratingType"))) {
            users.addAll(s.members(r.l("classId", me.klassId)));
        }
        users.sort((a, b) -> rating(game, b.id) - rating(game, a.id));
        JSONArray a = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            Store.User u = users.get(i);
            Store.Klass k = s.klasses.get(u.klassId);
            a.put(new JSONObject().put("user_id", String.valueOf(u.id)).put("rating", rating(game, u.id)).put("position", i + 1)
                    .put("displayName", u.displayName == null ? "" : u.displayName).put("photo", u.photo)
                    .put("klass_id", String.valueOf(u.klassId)).put("klassName", k == null ? "" : k.name));
        }
        return Http.data(new JSONObject().put("ratings", a));
    }
}
