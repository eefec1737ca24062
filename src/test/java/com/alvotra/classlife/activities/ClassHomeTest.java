package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Peer;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The class page: the classmates' seats, the board, and what the tiles lead to. */
@RunWith(HostRunner.class)
public class ClassHomeTest {

    String elder;
    String mate;
    String me;
    String klassId;

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }

    /** An elder's class with two members; the second of them is signed in on this device. */
    void classOfThree() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Анна Петровна");
        klassId = StubClient.newKlass(elder, "8Г", "ggg", 102).getString("id");
        mate = StubClient.newUser(StubClient.newEmail(), "secret1", "Дима");
        StubClient.join(mate, klassId, "ggg");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Саша");
        StubClient.join(me, klassId, "ggg");
        signIn(me);
    }

    ClassPage openClassPage() {
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        return page;
    }

    static String id(String token) throws Exception {
        return StubClient.me(token).getString("id");
    }

    /** Each seat's avatar by the person's id: whether it shows, and its online dot. */
    static Map<String, View> seats(ClassPage page) {
        GridView grid = (GridView) page.findViewById(R.id.classmates_gridView_id);
        ListAdapter a = grid.getAdapter();
        Map<String, View> seats = new HashMap<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, grid);
            for (int side : new int[] {R.id.userAvatarLeft, R.id.userAvatarRight}) {
                View avatar = row.findViewById(side);
                if (avatar.getTag() != null && avatar.getVisibility() == View.VISIBLE) {
                    seats.put((String) avatar.getTag(), row);
                }
            }
        }
        return seats;
    }

    /** J9: the grid seats every classmate, the online one with a dot, and the board shows its text. */
    @Test
    public void classGridSeatsTheClassmates() throws Exception {
        classOfThree();
        StubClient.post("/api/board?token=" + elder, "content", "Завтра контрольная");
        try (Peer online = new Peer(mate)) {
            ClassPage page = openClassPage();
            String mateId = id(mate);
            Wait.until("the classmates", () -> seats(page).keySet().containsAll(java.util.Arrays.asList(id(elder), mateId, id(me))));
            Wait.until("the mate's online dot", () -> {
                View row = seats(page).get(mateId);
                int dot = mateId.equals(row.findViewById(R.id.userAvatarLeft).getTag()) ? R.id.userOnlineLeft : R.id.userOnlineRight;
                return row.findViewById(dot).getVisibility() == View.VISIBLE;
            });
            Wait.until("the board", () -> "Завтра контрольная".equals(((EditText) page.findViewById(R.id.classBoardEditTextView)).getText().toString()));
            assertEquals(page.getString(R.string.id_class_text) + klassId, page.getSupportActionBar().getSubtitle());
        }
    }

    /** J10: the elder writes the board; it reaches the server and the online classmates hear of it. */
    @Test
    public void elderEditsTheBoard() throws Exception {
        classOfThree();
        signIn(elder);
        try (Peer online = new Peer(mate)) {
            ClassPage page = openClassPage();
            View pen = page.findViewById(R.id.editLinearId);
            assertEquals(View.VISIBLE, pen.getVisibility());
            pen.performClick();
            ((EditText) page.findViewById(R.id.classBoardEditTextView)).setText("Экскурсия в пятницу");
            pen.performClick();
            Wait.until("the server's board", () -> "Экскурсия в пятницу".equals(StubClient.get("/api/board?token=" + mate)
                    .getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("content")));
            assertEquals("boardUpdated", ((org.json.JSONObject) online.next("service")).getJSONObject("data").getString("name"));
        }
    }
}
