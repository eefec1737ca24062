/*
 * Part of the stand-in for the app's backend server (stubs/server): the games' server, kept
 * plain. Hangman (HM) and tic-tac-toe (TTT) rooms: invites (posted as game messages in the
 * players' private chat and re-sent when their status changes), accept, decline, cancel,
 * matching for class battles, hangman letters and misses, tic-tac-toe turns, wins and
 * timeouts; hints, battle charges, ratings and statistics kept as numbers; the daily bonus.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Games {
    static final int PENDING = 0, STARTED = 1, FINISHED = 2;
    static final int CANCELED = 1, COMPLETED = 2, DROPPED = 3, TIMEDOUT = 4, DECLINED = 5, FAILED = 6;
    static final int MISSES = 6, HINT_PRICE = 2, CHARGE = 3, FIELD = 15, IN_ROW = 5, MOVE_TIME = 30;

    static final class Game {
        long id;
        String module;
        long userId;
        long with;
        int playersCount = 2;
        int difficulty;
        int categoryId;
        String categoryName = "";
        int status = PENDING;
        int reason = 0;
        boolean battle;
        String word;
        final Map<Long, Set<String>> correct = new HashMap<>();
        final Map<Long, Set<String>> incorrect = new HashMap<>();
        final Set<Long> hinted = new LinkedHashSet<>();
        Chats.Msg invite;
        int turn = 1;
        int[][] board;
        long turnStarted;
        long winnerId;
    }

    private final Store s;
    private final Realtime rt;
    private final Random random = new Random();
    final Map<Long, Game> games = new HashMap<>();
    /** The user waiting for a battle opponent in each game. */
    final Map<String, Long> waiting = new HashMap<>();
    /** The battle rating of each user in each game (HM, TTT). */
    final Map<String, Map<Long, Integer>> ratings = new HashMap<>();
    /** Games played and won: module + ":" + (1 or 2 players) to user to {played, won}. */
    final Map<String, Map<Long, int[]>> stats = new HashMap<>();
    /** Today's battle points of each class in each game, and who played in the battles. */
    final Map<String, Map<Long, Integer>> battle = new HashMap<>();
    final Map<String, Set<Long>> battlePlayers = new HashMap<>();
    private long nextId = 1;

    Games(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
        Thread clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (s) {
                    timeouts();
                }
            }
        }, "game-clock");
        clock.setDaemon(true);
        clock.start();
    }

    // ------------------------------------------------------------------ sign-in: daily bonus

    void onSignIn(Realtime.Session session, Store.User u) {
        long today = LocalDate.now().toEpochDay();
        if (u.dailyBonusDate == today) return;
        u.dailyBonusDay = u.dailyBonusDate == today - 1 ? u.dailyBonusDay % 7 + 1 : 1;
        u.dailyBonusDate = today;
        u.coins += bonusCoins(u.dailyBonusDay);
        session.send("daily_bonus", new JSONObject().put("bonus", new JSONObject().put("dayNumber", u.dailyBonusDay)
                .put("coins", bonusCoins(u.dailyBonusDay)).put("userCoins", u.coins)));
    }

    static int bonusCoins(int day) {
        return day < 7 ? day : 10;
    }

    /** GET /api/daily_bonuses: the seven days of the streak, with the user's balance. */
    JSONObject dailyBonuses(Store.User me) {
        JSONArray days = new JSONArray();
        for (int d = 1; d <= 7; d++) days.put(new JSONObject().put("dayNumber", d).put("coins", bonusCoins(d)).put("userCoins", me.coins));
        return Http.data(new JSONObject().put("bonus", days));
    }

    // ------------------------------------------------------------------ realtime events

    void handle(Realtime.Session session, Store.User me, String event, Object data) {
        int colon = event.indexOf(':');
        if (colon < 0) return;
        String module = event.substring(0, colon);
        String name = event.substring(colon + 1);
        if (!module.equals("HM") && !module.equals("TTT")) return;
        JSONObject in = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        Game g = games.get(in.optLong("gameId", -1));
        switch (name) {
            case "invite":
                invite(session, me, module, in);
                return;
            case "accept":
                if (g != null) accept(me, g);
                return;
            case "decline":
                if (g != null) stop(me, g, name);
                return;
            case "cancel":
                // with no game, the app gives up its search for a battle opponent
                if (g != null) stop(me, g, name);
                else waiting.remove(module, me.id);
                return;
            case "status":
                // "with" names the other player as seen by the one asking
                if (g != null) session.send(event, new JSONObject().put("game", gameJson(g).put("with", g.userId == me.id ? g.with : g.userId)));
                return;
            case "move":
                if (g != null && g.status == STARTED) {
                    if (module.equals("HM")) letter(me, g, in.optString("letter", "").toLowerCase());
                    else tttMove(session, me, g, in.optInt("x", -1), in.optInt("y", -1));
                }
                return;
            case "find":
                find(session, me, module);
                return;
            case "hintPrice":
                session.send(event, new JSONObject().put("price", HINT_PRICE));
                return;
            case "battleCharge":
                session.send(event, new JSONObject().put("chargeCoins", CHARGE));
                return;
            case "useHint": {
                Game mine = null;
                for (Game x : games.values()) {
                    if (x.module.equals("HM") && x.status == STARTED && (x.userId == me.id || x.with == me.id)) mine = x;
                }
                boolean ok = mine != null && !mine.hinted.contains(me.id) && me.coins >= HINT_PRICE;
                if (ok) {
                    mine.hinted.add(me.id);
                    me.coins -= HINT_PRICE;
                }
                session.send(event, new JSONObject().put("success", ok ? 1 : 0).put("coins", me.coins));
                return;
            }
            default:
        }
    }

    private Game newGame(String module, Store.User me, long with) {
        Game g = new Game();
        g.id = nextId++;
        g.module = module;
        g.userId = me.id;
        g.with = with;
        games.put(g.id, g);
        return g;
    }

    private void invite(Realtime.Session session, Store.User me, String module, JSONObject in) {
        long with = module.equals("HM") ? in.optLong("with", 0) : Long.parseLong(in.optString("opponentId", "0"));
        int players = in.optInt("playersCount", 2);
        Game g = null;
        for (Game x : games.values()) {
            boolean samePair = (x.userId == me.id && x.with == with) || (x.userId == with && x.with == me.id);
            if (x.module.equals(module) && x.status == PENDING && players > 1 && samePair && !x.battle) g = x;
        }
        if (g == null) {
            if (players > 1 && s.users.get(with) == null) {
                session.send("errorData", new JSONObject().put("error", "No such player"));
                return;
            }
            g = newGame(module, me, players > 1 ? with : 0);
            g.playersCount = players;
            if (module.equals("HM")) {
                g.difficulty = in.optInt("difficulty", 1);
                g.categoryId = in.optInt("category_id", 0);
                g.categoryName = s.seed.getJSONObject("hangman").getJSONObject("categories").optString(String.valueOf(g.categoryId), "");
            }
            if (players > 1) {
                g.invite = rt.chats.post(me, Chats.privateKey(me.id, with), gameBody(g), java.util.UUID.randomUUID().toString());
            }
        }
        session.send(module + ":invite", new JSONObject().put("sender_id", String.valueOf(me.id)).put("game", gameJson(g)));
    }

    /** The chat message of a game: its text and its data. */
    private String gameBody(Game g) {
        String[] texts = {"Приглашение в игру", "Игра началась", "Игра окончена"};
        String game = g.module.equals("HM") ? "«Виселица»" : "«Крестики-нолики»";
        return "<:" + new JSONObject().put("type", "game").put("module", g.module)
                .put("message", texts[g.status] + " " + game).put("game_data", gameJson(g));
    }

    private void statusChanged(Game g, long actor) {
        if (g.invite != null) rt.chats.update(g.invite, actor, gameBody(g));
    }

    private void accept(Store.User me, Game g) {
        boolean solo = g.playersCount == 1 && g.userId == me.id;
        if (g.status != PENDING || !(solo || g.with == me.id)) return;
        g.status = STARTED;
        if (g.module.equals("HM")) {
            g.word = word(g.categoryId, g.difficulty);
            rt.sendTo(g.userId, "HM:accept", new JSONObject().put("game", new JSONObject().put("id", g.id)));
            if (!solo) rt.sendTo(g.with, "HM:accept", new JSONObject().put("game", new JSONObject().put("id", g.id)));
        } else {
            rt.sendTo(g.userId, "TTT:accept", new JSONObject().put("gameId", g.id));
            rt.sendTo(g.with, "TTT:accept", new JSONObject().put("gameId", g.id));
        }
        statusChanged(g, me.id);
        start(g, me.id);
    }

    private void start(Game g, long sender) {
        JSONObject start = new JSONObject().put("game", gameJson(g)).put("sender_id", String.valueOf(sender));
        if (g.module.equals("HM")) {
            JSONArray players = new JSONArray().put(playerJson(g.userId));
            if (g.with != 0) players.put(playerJson(g.with));
            start.put("players", players);
        } else {
            g.board = new int[FIELD][FIELD];
            g.turnStarted = System.currentTimeMillis();
            start.put("players", new JSONObject().put("1", playerJson(g.userId)).put("2", playerJson(g.with)));
        }
        for (long p : players(g)) rt.sendTo(p, g.module + ":start", start);
    }

    private List<Long> players(Game g) {
        List<Long> p = new ArrayList<>();
        p.add(g.userId);
        if (g.with != 0) p.add(g.with);
        return p;
    }

    private void stop(Store.User me, Game g, String how) {
        if (g.status == FINISHED) return;
        if (g.status == STARTED) {
            long other = g.userId == me.id ? g.with : g.userId;
            finish(g, other, DROPPED);
        } else {
            g.status = FINISHED;
            g.reason = how.equals("decline") ? DECLINED : CANCELED;
            statusChanged(g, me.id);
        }
        for (long p : players(g)) rt.sendTo(p, g.module + ":" + how, new JSONObject().put("gameId", g.id));
    }

    private void find(Realtime.Session session, Store.User me, String module) {
        session.send(module + ":find", new JSONObject().put("success", 1));
        Long other = waiting.get(module);
        if (other == null || other == me.id || !rt.isOnline(other)) {
            waiting.put(module, me.id);
            return;
        }
        waiting.remove(module);
        Game g = newGame(module, s.users.get(other), me.id);
        g.battle = true;
        g.status = STARTED;
        for (long p : players(g)) {
            s.users.get(p).coins = Math.max(0, s.users.get(p).coins - CHARGE);
            battlePlayers.computeIfAbsent(module, k -> new LinkedHashSet<>()).add(p);
        }
        if (module.equals("HM")) {
            JSONObject cats = s.seed.getJSONObject("hangman").getJSONObject("categories");
            List<String> ids = new ArrayList<>(cats.keySet());
            g.categoryId = Integer.parseInt(ids.get(random.nextInt(ids.size())));
            g.categoryName = cats.getString(String.valueOf(g.categoryId));
            g.difficulty = 1;
            g.word = word(g.categoryId, g.difficulty);
        }
        start(g, me.id);
    }

    // ------------------------------------------------------------------ hangman

    private String word(int category, int difficulty) {
        JSONArray words = s.seed.getJSONObject("hangman").getJSONObject("words").optJSONArray(String.valueOf(category));
        List<String> fit = new ArrayList<>();
        for (int i = 0; words != null && i < words.length(); i++) {
            String w = words.getString(i);
            if ((difficulty == 2) == (w.replace(" ", "").length() > 6)) fit.add(w);
        }
        if (fit.isEmpty() && words != null) for (int i = 0; i < words.length(); i++) fit.add(words.getString(i));
        return fit.isEmpty() ? "класс" : fit.get(random.nextInt(fit.size()));
    }

    private void letter(Store.User me, Game g, String letter) {
        if (letter.isEmpty()) return;
        Set<String> good = g.correct.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        Set<String> bad = g.incorrect.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        (g.word.contains(letter) ? good : bad).add(letter);
        long other = g.userId == me.id ? g.with : g.userId;
        JSONObject mine = new JSONObject().put("letter", letter);
        if (other != 0) {
            mine.put("opponentLetters", letters(g, other));
            rt.sendTo(other, "HM:move", new JSONObject().put("letter", letter).put("opponentLetters", letters(g, me.id)));
        }
        rt.sendTo(me.id, "HM:move", mine);
        boolean guessed = true;
        for (char c : g.word.toCharArray()) {
            if (Character.isLetter(c) && !good.contains(String.valueOf(c))) guessed = false;
        }
        if (guessed) finish(g, me.id, COMPLETED);
        else if (bad.size() >= MISSES) finish(g, other, FAILED);
    }

    private JSONObject letters(Game g, long player) {
        return new JSONObject().put("correct", new JSONArray(g.correct.getOrDefault(player, Set.of())))
                .put("incorrect", new JSONArray(g.incorrect.getOrDefault(player, Set.of())));
    }

    // ------------------------------------------------------------------ tic-tac-toe

    private void tttMove(Realtime.Session session, Store.User me, Game g, int x, int y) {
        int slot = g.userId == me.id ? 1 : 2;
        JSONObject reply = new JSONObject().put("x", x).put("y", y).put("player", slot).put("sender_id", String.valueOf(me.id));
        String error = null;
        if (slot != g.turn) error = "notYourTurn";
        else if (x < 0 || y < 0 || x >= FIELD || y >= FIELD || g.board[x][y] != 0) error = "invalidMoveTaken";
        else if (!firstMove(g) && !nextToAMark(g, x, y)) error = "invalidMoveNotNeighbor";
        if (error != null) {
            session.send("TTT:move", reply.put("success", 0).put("error", new JSONArray().put(error)));
            return;
        }
        g.board[x][y] = slot;
        g.turn = 3 - slot;
        g.turnStarted = System.currentTimeMillis();
        reply.put("success", 1).put("moveTime", MOVE_TIME).put("currentTurn", g.turn);
        for (long p : players(g)) rt.sendTo(p, "TTT:move", reply);
        JSONArray row = winningRow(g, x, y, slot);
        if (row != null) finish(g, me.id, COMPLETED, row);
    }

    private static boolean firstMove(Game g) {
        for (int[] col : g.board) for (int c : col) if (c != 0) return false;
        return true;
    }

    private static boolean nextToAMark(Game g, int x, int y) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int nx = x + dx, ny = y + dy;
                if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < FIELD && ny < FIELD && g.board[nx][ny] != 0) return true;
            }
        }
        return false;
    }

    private static JSONArray winningRow(Game g, int x, int y, int slot) {
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : dirs) {
            JSONArray row = new JSONArray().put(new JSONArray().put(x).put(y));
            for (int sign : new int[] {1, -1}) {
                int nx = x + sign * d[0], ny = y + sign * d[1];
                while (nx >= 0 && ny >= 0 && nx < FIELD && ny < FIELD && g.board[nx][ny] == slot) {
                    row.put(new JSONArray().put(nx).put(ny));
                    nx += sign * d[0];
                    ny += sign * d[1];
                }
            }
            if (row.length() >= IN_ROW) return row;
        }
        return null;
    }

    private void timeouts() {
        long now = System.currentTimeMillis();
        for (Game g : new ArrayList<>(games.values())) {
            if (g.module.equals("TTT") && g.status == STARTED && g.board != null && now - g.turnStarted > MOVE_TIME * 1000L) {
                finish(g, g.turn == 1 ? g.with : g.userId, TIMEDOUT);
            }
        }
    }

    // ------------------------------------------------------------------ the end of a game

    private void finish(Game g, long winner, int reason) {
        finish(g, winner, reason, null);
    }

    private void finish(Game g, long winner, int reason, JSONArray row) {
        g.status = FINISHED;
        g.reason = reason;
        g.winnerId = winner;
        long loser = winner == g.userId ? g.with : g.userId;
        JSONObject ratingData = null;
        String statKey = g.module + ":" + g.playersCount;
        for (long p : players(g)) {
            int[] st = stats.computeIfAbsent(statKey, k -> new HashMap<>()).computeIfAbsent(p, k -> new int[2]);
            st[0]++;
            if (p == winner) st[1]++;
        }
        if (g.playersCount > 1 && winner != 0) ratingData = rate(g, winner, loser);
        statusChanged(g, winner != 0 ? winner : g.userId);
        JSONObject out;
        if (g.module.equals("HM")) {
            out = new JSONObject().put("gameId", g.id).put("winner_id", winner).put("reason", reason);
        } else {
            out = new JSONObject().put("game", gameJson(g)).put("winner", winner == g.userId ? 1 : winner == g.with ? 2 : 0);
            if (row != null) out.put("winnerRow", row);
        }
        if (ratingData != null) out.put("ratingData", ratingData);
        for (long p : players(g)) rt.sendTo(p, g.module + ":finish", out);
    }

    private JSONObject rate(Game g, long winner, long loser) {
        Map<Long, Integer> r = ratings.computeIfAbsent(g.module, k -> new HashMap<>());
        int growth = g.battle ? 10 : 5;
        int oldWinnerPosition = position(g.module, winner);
        int oldLoserPosition = position(g.module, loser);
        int oldWinner = r.getOrDefault(winner, 0);
        r.put(winner, oldWinner + growth);
        if (g.battle) {
            Store.User w = s.users.get(winner);
            if (w != null && w.klassId > 0) battle.computeIfAbsent(g.module, k -> new HashMap<>()).merge(w.klassId, growth, Integer::sum);
        }
        return new JSONObject().put("winner", ratingJson(g, winner, oldWinnerPosition, oldWinner, growth))
                .put("looser", ratingJson(g, loser, oldLoserPosition, r.getOrDefault(loser, 0), 0));
    }

    private JSONObject ratingJson(Game g, long id, int oldPosition, int oldRating, int growth) {
        Store.User u = s.users.get(id);
        Store.Klass k = u == null ? null : s.klasses.get(u.klassId);
        JSONObject o = new JSONObject().put("id", id).put("klassName", k == null ? "" : k.name).put("growth", growth)
                .put("klass_id", u == null ? 0 : u.klassId);
        if (g.battle) {
            int classRating = k == null ? 0 : battle.getOrDefault(g.module, Map.of()).getOrDefault(k.id, 0);
            return o.put("userPosition", position(g.module, id)).put("classPosition", classPosition(g.module, k))
                    .put("userRating", oldRating + growth).put("classRating", classRating);
        }
        return o.put("oldPosition", oldPosition).put("newPosition", position(g.module, id)).put("oldRating", oldRating).put("newRating", oldRating + growth);
    }

    int rating(String game, long userId) {
        return ratings.computeIfAbsent(game, k -> new HashMap<>()).getOrDefault(userId, 0);
    }

    private int position(String game, long userId) {
        int mine = rating(game, userId);
        int above = 0;
        for (int r : ratings.computeIfAbsent(game, k -> new HashMap<>()).values()) if (r > mine) above++;
        return above + 1;
    }

    private int classPosition(String game, Store.Klass k) {
        if (k == null) return 0;
        Map<Long, Integer> b = battle.getOrDefault(game, Map.of());
        int mine = b.getOrDefault(k.id, 0);
        int above = 0;
        for (int r : b.values()) if (r > mine) above++;
        return above + 1;
    }

    /**
     * The end of the day's battle in a game: the players hear how their class did (the first
     * class shares the bank among its players), and a new battle begins.
     */
    void endBattle(String module) {
        Map<Long, Integer> b = battle.getOrDefault(module, new HashMap<>());
        List<Long> order = new ArrayList<>(b.keySet());
        order.sort((a, c) -> b.get(c) - b.get(a));
        int bank = 0;
        for (int v : b.values()) bank += v;
        JSONArray top = new JSONArray();
        for (int i = 0; i < Math.min(3, order.size()); i++) top.put(classEntry(order.get(i), i + 1, b.get(order.get(i)), i == 0 ? bank : 0));
        for (long p : battlePlayers.getOrDefault(module, Set.of())) {
            Store.User u = s.users.get(p);
            int position = order.indexOf(u.klassId) + 1;
            boolean awarded = position == 1;
            JSONObject mine = classEntry(u.klassId, position, b.getOrDefault(u.klassId, 0), awarded ? bank : 0);
            JSONArray users = new JSONArray();
            for (Store.User m : s.members(u.klassId)) {
                if (battlePlayers.get(module).contains(m.id)) users.put(ratingEntry(module, m));
            }
            if (awarded) u.coins += bank;
            rt.sendTo(p, module + ":battleRatingResult", new JSONObject().put("awarded", awarded ? 1 : 0).put("class", mine)
                    .put("users", users).put("topClasses", top));
        }
        battle.remove(module);
        battlePlayers.remove(module);
    }

    private JSONObject classEntry(long klassId, int position, int rating, int reward) {
        Store.Klass k = s.klasses.get(klassId);
        return new JSONObject().put("klass_id", String.valueOf(klassId)).put("rating", rating).put("position", position)
                .put("klassName", k == null ? "" : k.name).put("reward", reward);
    }

    // ------------------------------------------------------------------ JSON

    private JSONObject playerJson(long id) {
        Store.User u = s.users.get(id);
        return new JSONObject().put("id", id).put("klass_id", u == null ? "0" : String.valueOf(u.klassId))
                .put("displayName", u == null || u.displayName == null ? "" : u.displayName).put("photo", u == null ? "" : u.photo);
    }

    JSONObject gameJson(Game g) {
        JSONObject o = new JSONObject().put("id", g.id).put("userId", g.userId).put("status", g.status).put("reason", g.reason)
                .put("playersCount", g.playersCount);
        if (g.module.equals("HM")) {
            o.put("with", g.with).put("difficulty", g.difficulty).put("category_id", g.categoryId).put("category_name", g.categoryName);
            if (g.status == STARTED && g.word != null) o.put("word", g.word);
            return o;
        }
        return o.put("opponentId", g.with).put("turn", g.turn).put("type", 1).put("fieldSize", FIELD).put("matchInRow", IN_ROW)
                .put("moveTime", MOVE_TIME).put("startDelay", 3).put("bet", g.battle ? CHARGE : 0).put("winnerId", g.winnerId);
    }

    // ------------------------------------------------------------------ HTTP: categories, ratings, statistics

    JSONObject http(String game, String[] p, Http.Req r, Store.User me) {
        String what = p.length > 1 ? p[1] : "";
        switch (what) {
            case "categories":
                return Http.data(s.seed.getJSONObject("hangman").getJSONObject("categories"));
            case "battle_rating":
                return battleRating(game, r, me);
            case "statistics":
                return statistics(game, p, r);
            default:
                return null;
        }
    }

    /** The users of a class (userInClass), the top users (userInWorld) or the top classes (classInWorld) by rating. */
    JSONObject battleRating(String game, Http.Req r, Store.User me) {
        String type = r.p("ratingType", "");
        if (type.equals("classInWorld")) {
            List<Store.Klass> classes = new ArrayList<>(s.klasses.values());
            Map<Long, Integer> b = battle.getOrDefault(game, Map.of());
            classes.sort((a, c) -> b.getOrDefault(c.id, 0) - b.getOrDefault(a.id, 0));
            JSONArray a = new JSONArray();
            int bank = 0;
            for (int v : b.values()) bank += v;
            for (int i = 0; i < classes.size(); i++) {
                Store.Klass k = classes.get(i);
                Store.School sc = s.schools.get(k.schoolId);
                a.put(new JSONObject().put("klass_id", String.valueOf(k.id)).put("rating", b.getOrDefault(k.id, 0)).put("position", i + 1)
                        .put("klassName", k.name).put("reward", i == 0 ? bank : 0).put("school", sc == null ? new JSONObject() : s.schoolJson(sc)));
            }
            long endOfDay = LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
            return Http.data(new JSONObject().put("endTime", endOfDay - Store.seconds()).put("battleBank", bank).put("ratings", a));
        }
        List<Store.User> users = new ArrayList<>();
        if (type.equals("userInClass")) {
            users.addAll(s.members(r.l("classId", me.klassId)));
        } else {
            users.addAll(s.users.values());
        }
        users.sort((a, b) -> rating(game, b.id) - rating(game, a.id));
        if (r.params.containsKey("userId")) {
            users.removeIf(u -> u.id != r.l("userId", 0));
        }
        JSONArray a = new JSONArray();
        for (Store.User u : users) a.put(ratingEntry(game, u));
        return Http.data(new JSONObject().put("ratings", a));
    }

    private JSONObject ratingEntry(String game, Store.User u) {
        Store.Klass k = s.klasses.get(u.klassId);
        return new JSONObject().put("user_id", String.valueOf(u.id)).put("userId", String.valueOf(u.id)).put("rating", rating(game, u.id))
                .put("position", position(game, u.id)).put("displayName", u.displayName == null ? "" : u.displayName).put("photo", u.photo)
                .put("klass_id", String.valueOf(u.klassId)).put("klassName", k == null ? "" : k.name);
    }

    /** Games played and won, alone (singleplayer=true) or against another player; one player's line when the path names them. */
    private JSONObject statistics(String game, String[] p, Http.Req r) {
        boolean solo = "true".equals(r.p("singleplayer"));
        Map<Long, int[]> st = stats.getOrDefault(game + ":" + (solo ? 1 : 2), Map.of());
        List<Store.User> users = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            if (p.length > 2 ? String.valueOf(u.id).equals(p[2]) : st.containsKey(u.id)) users.add(u);
        }
        users.sort((a, b) -> st.getOrDefault(b.id, new int[2])[1] - st.getOrDefault(a.id, new int[2])[1]);
        JSONArray a = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            int[] played = st.getOrDefault(users.get(i).id, new int[2]);
            a.put(ratingEntry(game, users.get(i)).put("totalGames", played[0]).put("position", i + 1)
                    .put("percentage", played[0] == 0 ? 0 : played[1] * 100 / played[0]));
        }
        return Http.data(a);
    }
}
