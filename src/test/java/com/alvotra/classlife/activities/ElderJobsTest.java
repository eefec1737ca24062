/*
 * Robolectric tests that act as the elder of a class on the class-edit screens and check each
 * change on the stub server through StubClient. Each test first calls classmates, which has Вера
 * make a class and Миша join it by its password, and fills the shared fields elder, mate and
 * klassId that every later step reads. Elder tests then sign Вера in, open ClassPage and work the
 * dialogs of a fresh EditClassProfilePage. Classmate tests sign Миша in and use a Peer connected
 * as Вера to send the socket service messages the app reacts to. Every outcome is awaited with
 * Wait.until, which polls either the server or the app state.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.ClassHomeTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the elder does with the class: its name, password, members, school and helpers. */
@RunWith(HostRunner.class)
public class ElderJobsTest extends HostTest {

    /**
     * The value newUser returns for Вера; it is used both to sign in and as the token query
     * parameter of stub calls.
     */
    String elder;
    String mate;
    /**
     * Read from the "id" field of the created class; it is needed for joining and for the class
     * API paths.
     */
    String klassId;

    /** Вера's class of that name at the school, with Миша in it. */
    void classmates(String name, int schoolId) throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Вера");
        // The class password "vvv" is the one the classmate joins with below; attachASchool passes
        // schoolId 0 to get a class with no school.
        klassId = StubClient.newKlass(elder, name, "vvv", schoolId).getString("id");
        mate = StubClient.newUser(StubClient.newEmail(), "secret1", "Миша");
        StubClient.join(mate, klassId, "vvv");
    }

    /** The elder of a class with one classmate, signed in, with the class page loaded. */
    void elderOfClass(int schoolId) throws Exception {
        classmates("4В", schoolId);
        signIn(elder);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // Two classmates means both Вера and Миша are loaded, so the class page has finished its
        // first fetch before any edit screen opens.
        Wait.until("the classmates", () -> app().getClassmates(true) != null && app().getClassmates(true).size() == 2);
    }

    static EditClassProfilePage editPage() {
        return Robolectric.buildActivity(EditClassProfilePage.class).setup().get();
    }

    /** Types into the latest text dialog and presses its positive button. */
    static EditText answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the text field, and it is returned so the caller can read
        // any validation error set on it.
        EditText input = (EditText) shadowOf(d).getView();
        input.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return input;
    }

    static JSONObject klass(String token) throws Exception {
        return StubClient.me(token).getJSONObject("klass");
    }

    /** Rename and new password (short ones refused), then expel the classmate. */
    @Test
    public void renameRepasswordAndExpel() throws Exception {
        elderOfClass(101);
        EditClassProfilePage edit = editPage();
        edit.findViewById(R.id.changeNameClassTV).performClick();
        // A one-letter name must be refused with the length message on the field; the next answer
        // then goes to the latest dialog again.
        assertEquals(edit.getString(R.string.class_name_length_constraint_msg), answer("4").getError().toString());
        answer("4В-лиц");
        Wait.until("the new name", () -> klass(elder).getString("klassName").equals("4В-лиц"));

        edit.findViewById(R.id.changePassClassTV).performClick();
        assertEquals(edit.getString(R.string.class_pass_constraint_msg), answer("ab").getError().toString());
        answer("newpass");
        // The new password is proven by a fresh user joining with it; each poll makes another
        // user, because one that has already joined cannot join again.
        Wait.until("the new password", () -> StubClient.get("/api/klass/join/" + klassId + "?password=newpass&token="
                + StubClient.newUser(StubClient.newEmail(), "secret1", "Новенький")).optBoolean("result"));

        edit.findViewById(R.id.expelTheStudentTV).performClick();
        // Item 0 is expected to be the classmate, since the wait below checks that Миша's profile
        // loses its klass.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Wait.until("the classmate expelled", () -> !StubClient.me(mate).has("klass"));
    }

    /** A class with no school gets one through the city and school search. */
    @Test
    public void attachASchool() throws Exception {
        elderOfClass(0);
        EditClassProfilePage edit = editPage();
        edit.findViewById(R.id.referSchoolBtn).performClick();
        // The school button starts a screen for a result; the captured intent both builds that
        // screen and is matched when its result is handed back.
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(edit).getNextStartedActivityForResult();
        // Also takes the plain started intent off the queue, so it is not left for later reads.
        shadowOf(edit).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<MainClassHandlerPage> handler = Robolectric.buildActivity(MainClassHandlerPage.class, choose.intent).setup();
        MainClassHandlerPage act = handler.get();
        // With the edit page's extras, the handler must stay open instead of finishing as soon as
        // it is created.
        assertFalse(act.isFinishing());
        searchAndPick(act, "Минск");
        Wait.until("the school page", () -> page(act) instanceof com.alvotra.classlife.fragments.registering.SelectSchoolPage);
        searchAndPick(act, "Гимназия");
        Wait.until("the school attached", act::isFinishing);
        // 106 is the id the stub server gives the picked school.
        assertEquals(106, klass(elder).getJSONObject("school").getInt("id"));

        // Activities built apart are not linked, so the handler's result code and intent are
        // passed back to the edit page by hand.
        shadowOf(edit).receiveResult(choose.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        assertEquals("Гимназия № 50", ((android.widget.TextView) edit.findViewById(R.id.schoolNameTV)).getText().toString());
    }

    /** The elder hands the class to the classmate and becomes a member. */
    @Test
    public void handOverTheClass() throws Exception {
        elderOfClass(101);
        EditClassProfilePage edit = editPage();
        edit.findViewById(R.id.changeElderClassTV).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Wait.until("the page to close", edit::isFinishing);
        assertEquals(id(mate), klass(elder).getString("master_id"));
        assertFalse(app().getUser_2().isOwner());
        // After the handover Вера's mask is 6, the same value a diary helper gets in
        // grantDiaryHelper, while becomingTheElder expects 7 for the new elder.
        assertEquals(6, app().getUser_2().getAccessMask());
    }

    /** The elder makes the classmate a diary helper; the server keeps it and the classmate hears of it. */
    @Test
    public void grantDiaryHelper() throws Exception {
        elderOfClass(101);
        // The Peer is connected as Миша, so it receives the service message the app sends when
        // rights change; try-with-resources closes it.
        try (com.alvotra.classlife.testing.Peer classmate = new com.alvotra.classlife.testing.Peer(mate)) {
            EditClassProfilePage edit = editPage();
            edit.findViewById(R.id.helperForDiaryTV).performClick();
            AccessMaskPage rights = PeopleTest.follow(edit, AccessMaskPage.class);
            ListView list = (ListView) rights.findViewById(R.id.mastersListView);
            // Row 1 is built straight from the adapter and is expected to be the classmate's row.
            android.view.View row = list.getAdapter().getView(1, null, list);
            row.findViewById(R.id.accessMaskCheck).performClick();
            Wait.until("the diary right", () -> StubClient.me(mate).getInt("accessMask") == 6);
            // The first "service" message Миша's socket gets must be the rights update.
            JSONObject heard = ((JSONObject) classmate.next("service")).getJSONObject("data");
            assertEquals("accessMaskUpdated", heard.getString("name"));
        }
    }

    /** The classmate of an elder's class, signed in and online on the class page. */
    ClassPage classmateOnline(String klassName) throws Exception {
        classmates(klassName, 101);
        signIn(mate);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // The socket must be online before the elder's service message is sent, otherwise the app
        // would not receive it.
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        return page;
    }

    /** A classmate on the class page is expelled by the elder and is told so at the class choice. */
    @Test
    public void beingExpelled() throws Exception {
        ClassPage page = classmateOnline("4Д");
        try (com.alvotra.classlife.testing.Peer theElder = new com.alvotra.classlife.testing.Peer(elder)) {
            // The kick is made on the server first; the socket message that follows is what makes
            // the open class page react.
            StubClient.post("/api/klass/kick?token=" + elder, "user_id", id(mate));
            theElder.send("service", new JSONObject().put("name", "kickUser").put("data", new JSONObject().put("userId", id(mate))));
            Intent next = AccountJobsTest.waitForStart(page, "the class choice");
            assertEquals(MainClassHandlerPage.class.getName(), next.getComponent().getClassName());
            MainClassHandlerPage choice = Robolectric.buildActivity(MainClassHandlerPage.class, next).setup().get();
            String told = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The notice at the class choice must name the class and carry its id.
            assertEquals(true, told.contains("4Д") && told.contains(klassId));
            assertEquals(null, app().getCurrClass());
        }
    }

    /** The other side of a handover: the classmate on the class page becomes the elder when the class is handed to them. */
    @Test
    public void becomingTheElder() throws Exception {
        classmateOnline("4Е");
        try (com.alvotra.classlife.testing.Peer theElder = new com.alvotra.classlife.testing.Peer(elder)) {
            // The form field _method=PUT sent with a POST changes the class master on the server.
            StubClient.post("/api/klass/" + klassId + "?token=" + elder, "_method", "PUT", "user_id", id(mate));
            theElder.send("service", new JSONObject().put("name", "changeMaster").put("data", new JSONObject().put("userId", id(mate))));
            // The app takes the elder's rights (mask 7) only once the changeMaster service message
            // arrives.
            Wait.until("my new rights", () -> app().getUser_2().getAccessMask() == 7);
            assertEquals(id(mate), app().getCurrClass().getMasterId());
        }
    }

    static android.support.v4.app.Fragment page(MainClassHandlerPage act) {
        // The fragment currently in the handler's container, such as the city search or the school
        // list.
        return act.getSupportFragmentManager().findFragmentById(R.id.main_class_handler_fragments);
    }

    static void searchAndPick(MainClassHandlerPage act, String words) {
        android.support.v4.app.Fragment current = page(act);
        ((EditText) current.getView().findViewById(R.id.searchCityBarET)).setText(words);
        ListView list = (ListView) current.getView().findViewById(R.id.findedCitiesList);
        // Position 0 is skipped: the search counts as done only when position 1 exists and
        // contains the typed words, and that row is the one clicked.
        Wait.until("results for " + words, () -> list.getAdapter().getCount() > 1 && String.valueOf(list.getAdapter().getItem(1)).contains(words));
        list.performItemClick(null, 1, 0);
    }
}
