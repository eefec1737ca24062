package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The class diary: its subjects, lesson times, weekly schedule and one lesson's homework. */
@RunWith(HostRunner.class)
public class DiaryTest {

    String elder;
    String klassId;

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }

    /** The elder of a new class, signed in. */
    void elderSignedIn() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        klassId = StubClient.newKlass(elder, "6Б", "bbb", 101).getString("id");
        signIn(elder);
    }

    static View actionBar(Activity act, int id) {
        return ((android.support.v7.app.AppCompatActivity) act).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Answers the screen started for a result with what the started screen does, and returns that screen. */
    static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    static void returnResult(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    static JSONArray subjects(String token) throws Exception {
        return StubClient.get("/api/subjects?token=" + token).getJSONArray("data");
    }

    /** J3: add a subject (a name is needed), change its teacher, then delete it. */
    @Test
    public void subjectBase() throws Exception {
        elderSignedIn();
        BaseLessonsPage base = Robolectric.buildActivity(BaseLessonsPage.class).setup().get();
        actionBar(base, R.id.doneBlockButton).performClick();
        EditLessonPage add = startedForResult(base, EditLessonPage.class).get();
        actionBar(add, R.id.doneBlockButton).performClick();
        assertEquals(add.getString(R.string.add_lesson_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.editLessonET)).setText("Алгебра");
        ((EditText) add.findViewById(R.id.editTeacherET)).setText("Иванова");
        ((EditText) add.findViewById(R.id.venueValET)).setText("204");
        actionBar(add, R.id.doneBlockButton).performClick();
        Wait.until("the new subject", add::isFinishing);
        returnResult(base, add);
        ListView list = (ListView) base.findViewById(R.id.baseLessonsList);
        assertEquals("Алгебра", ((com.alvotra.classlife.entities.Subject) list.getAdapter().getItem(0)).getTitle());

        list.performItemClick(null, 0, 0);
        EditLessonPage edit = startedForResult(base, EditLessonPage.class).get();
        ((EditText) edit.findViewById(R.id.editTeacherET)).setText("Петрова");
        actionBar(edit, R.id.doneBlockButton).performClick();
        Wait.until("the new teacher", () -> subjects(elder).getJSONObject(0).getString("teacher").equals("Петрова"));
        Wait.until("the edit saved", edit::isFinishing);
        returnResult(base, edit);

        list.performItemClick(null, 0, 0);
        EditLessonPage delete = startedForResult(base, EditLessonPage.class).get();
        delete.findViewById(R.id.deleteLessonBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the subject deleted", delete::isFinishing);
        assertEquals(0, subjects(elder).length());
        returnResult(base, delete);
        assertEquals(0, list.getAdapter().getCount());
    }
}
