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

    /** Picks a time in the time picker the tap opened. */
    static void pickTime(View cell, int h, int m) {
        cell.performClick();
        Wait.until("the time picker", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(h, m);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the picker closed", () -> !picker.isShowing());
    }

    /** J4: the first lesson's times for Monday and Tuesday; an end before the start is refused. */
    @Test
    public void lessonTimes() throws Exception {
        elderSignedIn();
        TimeTablesWallPage wall = Robolectric.buildActivity(TimeTablesWallPage.class).setup().get();
        ListView days = (ListView) wall.findViewById(R.id.timeTablesWallList);
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 1, 1);
        wall.findViewById(R.id.timeTablesWallEditBtn).performClick();
        Intent toTimes = shadowOf(wall).getNextStartedActivity();
        TimeTablesPage times = Robolectric.buildActivity(TimeTablesPage.class, toTimes).setup().get();
        ListView rows = (ListView) times.findViewById(R.id.timeTablesList);
        Wait.until("the rows", () -> rows.getAdapter().getCount() > 1);

        pickTime(rows.getAdapter().getView(1, null, rows).findViewById(R.id.startHET), 8, 30);
        pickTime(rows.getAdapter().getView(1, null, rows).findViewById(R.id.endHET), 8, 10);
        android.app.AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(times.getString(R.string.time_restrict_alert), shadowOf(refused).getMessage().toString());
        refused.dismiss();
        pickTime(rows.getAdapter().getView(1, null, rows).findViewById(R.id.endHET), 9, 15);
        actionBar(times, R.id.doneBlockButton).performClick();
        Wait.until("the times saved", times::isFinishing);

        JSONArray saved = StubClient.get("/api/timetables?token=" + elder).getJSONArray("data");
        int found = 0;
        for (int i = 0; i < saved.length(); i++) {
            org.json.JSONObject row = saved.getJSONObject(i);
            if (row.getInt("lessonNumber") == 1 && row.getInt("startH") == 8 && row.getInt("startM") == 30 && row.getInt("endH") == 9) found |= 1 << row.getInt("dayNumber");
        }
        assertEquals(3, found);
        assertEquals(true, ((TextView) days.getAdapter().getView(0, null, days).findViewById(R.id.timeTablesDayTimesTV)).getText().toString().contains("08:30-09:15"));
    }
}
