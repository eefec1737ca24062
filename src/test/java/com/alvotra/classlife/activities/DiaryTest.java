/*
 * Tests the class diary screens end to end under Robolectric against a stub server: the subject
 * list and its editor, the lesson-time table, the weekly schedule editor, a pupil's week view
 * online and offline, and the home-screen widget. Setup goes through StubClient posts, then the
 * tests tap real activities and check both the screens and fresh server reads. A screen started
 * for a result is built from its recorded intent by startedForResult, and its result is fed back
 * by returnResult before the caller's list is checked. Tests call elderSignedIn first, since it
 * fills the elder and klassId fields they use.
 */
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
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The class diary: its subjects, lesson times, weekly schedule and one lesson's homework. */
@RunWith(HostRunner.class)
public class DiaryTest extends HostTest {

    /**
     * Token of the signed-in elder, set by elderSignedIn.
     */
    String elder;
    /**
     * Id of the elder's class; viewTheWeek joins a pupil to it with the code bbb.
     */
    String klassId;

    /** The elder of a new class, signed in. */
    void elderSignedIn() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        klassId = StubClient.newKlass(elder, "6Б", "bbb", 101).getString("id");
        signIn(elder);
    }

    static View actionBar(Activity act, int id) {
        // The done button and similar controls sit in the custom view of the support action bar,
        // so the activity must be an AppCompatActivity.
        return ((android.support.v7.app.AppCompatActivity) act).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Answers the screen started for a result with what the started screen does, and returns that screen. */
    static <T extends Activity> ActivityController<T> startedForResult(Activity from, Class<T> type) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The same start is also taken off the plain started-activity queue, so a later
        // getNextStartedActivity in a test sees only newer starts.
        shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume, with whatever extras the caller
        // put in the recorded intent.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    static void returnResult(Activity from, Activity to) {
        // The caller's result callback gets the finished screen's result code and intent, matched
        // to the request by the intent that started it. The list checks after each call read the
        // caller once this has run.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    static JSONArray subjects(String token) throws Exception {
        return StubClient.get("/api/subjects?token=" + token).getJSONArray("data");
    }

    /** Add a subject (a name is needed, also when it is edited), change its teacher, then delete it. */
    @Test
    public void subjectBase() throws Exception {
        elderSignedIn();
        BaseLessonsPage base = Robolectric.buildActivity(BaseLessonsPage.class).setup().get();
        actionBar(base, R.id.doneBlockButton).performClick();
        EditLessonPage add = startedForResult(base, EditLessonPage.class).get();
        actionBar(add, R.id.doneBlockButton).performClick();
        // A done tap with no subject name is refused with a toast, and the screen stays open.
        assertEquals(add.getString(R.string.add_lesson_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.editLessonET)).setText("Алгебра");
        ((EditText) add.findViewById(R.id.editTeacherET)).setText("Иванова");
        ((EditText) add.findViewById(R.id.venueValET)).setText("204");
        actionBar(add, R.id.doneBlockButton).performClick();
        // Finishing is taken as the sign that the save went through; the server's reply is not
        // read here.
        Wait.until("the new subject", add::isFinishing);
        returnResult(base, add);
        ListView list = (ListView) base.findViewById(R.id.baseLessonsList);
        // The new subject is the list's first item.
        assertEquals("Алгебра", ((com.alvotra.classlife.entities.Subject) list.getAdapter().getItem(0)).getTitle());

        list.performItemClick(null, 0, 0);
        EditLessonPage edit = startedForResult(base, EditLessonPage.class).get();
        // Clears the toast left by the add, so the check below passes only if the edit screen
        // shows its own.
        org.robolectric.shadows.ShadowToast.reset();
        ((EditText) edit.findViewById(R.id.editLessonET)).setText("");
        actionBar(edit, R.id.doneBlockButton).performClick();
        assertEquals(edit.getString(R.string.add_lesson_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.editLessonET)).setText("Алгебра");
        ((EditText) edit.findViewById(R.id.editTeacherET)).setText("Петрова");
        actionBar(edit, R.id.doneBlockButton).performClick();
        // The teacher change is checked on the server, where this subject is the only one.
        Wait.until("the new teacher", () -> subjects(elder).getJSONObject(0).getString("teacher").equals("Петрова"));
        Wait.until("the edit saved", edit::isFinishing);
        returnResult(base, edit);

        list.performItemClick(null, 0, 0);
        EditLessonPage delete = startedForResult(base, EditLessonPage.class).get();
        delete.findViewById(R.id.deleteLessonBtn).performClick();
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the subject deleted", delete::isFinishing);
        assertEquals(0, subjects(elder).length());
        returnResult(base, delete);
        // Once the result is delivered, the base list is empty too.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Picks a time in the time picker the tap opened. */
    static void pickTime(View cell, int h, int m) {
        cell.performClick();
        // The dialog appears after the tap, so the test waits until the latest dialog is a time
        // picker and is showing.
        Wait.until("the time picker", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // updateTime sets hours and minutes, and the positive button then applies them to the
        // cell.
        picker.updateTime(h, m);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the picker closed", () -> !picker.isShowing());
    }

    /** The first lesson's times for Monday and Tuesday; an end before the start is refused. */
    @Test
    public void lessonTimes() throws Exception {
        elderSignedIn();
        TimeTablesWallPage wall = Robolectric.buildActivity(TimeTablesWallPage.class).setup().get();
        ListView days = (ListView) wall.findViewById(R.id.timeTablesWallList);
        // Selects Monday and Tuesday (rows 0 and 1), so the times set next apply to both days.
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 1, 1);
        wall.findViewById(R.id.timeTablesWallEditBtn).performClick();
        // The edit button starts TimeTablesPage, and the screen is built from that recorded
        // intent.
        Intent toTimes = shadowOf(wall).getNextStartedActivity();
        TimeTablesPage times = Robolectric.buildActivity(TimeTablesPage.class, toTimes).setup().get();
        ListView rows = (ListView) times.findViewById(R.id.timeTablesList);
        // Row 1 holds the first lesson's start and end cells.
        Wait.until("the rows", () -> rows.getAdapter().getCount() > 1);

        pickTime(rows.getAdapter().getView(1, null, rows).findViewById(R.id.startHET), 8, 30);
        // An end of 8:10, before the 8:30 start, is refused with the time_restrict_alert message.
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
            // Each saved first lesson starting at 8:30 and ending in hour 9 sets the bit of its
            // dayNumber: day 0 gives 1 and day 1 gives 2. So 3 means exactly Monday and Tuesday,
            // and a match on any other day would change the total.
            if (row.getInt("lessonNumber") == 1 && row.getInt("startH") == 8 && row.getInt("startM") == 30 && row.getInt("endH") == 9) found |= 1 << row.getInt("dayNumber");
        }
        assertEquals(3, found);
        // Monday's row on the wall shows the new range in 24-hour form with leading zeros.
        assertEquals(true, ((TextView) days.getAdapter().getView(0, null, days).findViewById(R.id.timeTablesDayTimesTV)).getText().toString().contains("08:30-09:15"));
    }

    static String subject(String token, String title) throws Exception {
        // The reply's data is the whole subject list, and the new subject is taken to be its last
        // element.
        JSONArray all = StubClient.post("/api/subjects?token=" + token, "title", title, "teacher", "", "room", "").getJSONArray("data");
        return all.getJSONObject(all.length() - 1).getString("id");
    }

    /** The diary page of the class page, once its week has loaded. */
    static com.alvotra.classlife.fragments.dairywins.NewDiariesFragment openDiary(ClassPage page) {
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 3, 3);
        // Drawer item 3 replaces content_frame with the diary fragment.
        Wait.until("the diary", () -> page.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.alvotra.classlife.fragments.dairywins.NewDiariesFragment);
        // The diary checks rely on the current week being present in the application's store,
        // which happens once it has loaded.
        Wait.until("the week", () -> app().getDairies(thisWeek()) != null);
        return (com.alvotra.classlife.fragments.dairywins.NewDiariesFragment) page.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int thisWeek() {
        // GeneralUtils.yearWeek turns the calendar into the week key used for diary requests and
        // for the application store.
        return com.alvotra.classlife.utils.GeneralUtils.yearWeek(java.util.Calendar.getInstance());
    }

    static int nextWeek() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Adding 7 days always lands in the following week, also across the end of a year, since
        // Calendar rolls the fields over.
        c.add(java.util.Calendar.DAY_OF_MONTH, 7);
        return com.alvotra.classlife.utils.GeneralUtils.yearWeek(c);
    }

    /** The subject titles the diary list shows, in order. */
    static java.util.List<String> shownSubjects(View diary) {
        ListView list = (ListView) diary.findViewById(R.id.dairiesListView);
        java.util.List<String> titles = new java.util.ArrayList<>();
        // A hidden list counts as showing nothing, so the result is then empty instead of listing
        // the hidden rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row may show two subjects side by side. Each visible block with a non-empty title
            // adds that title, the first block before the second.
            for (int id : new int[] {R.id.firstSubjBlock, R.id.secondSubjBlock}) {
                View block = row.findViewById(id);
                if (block != null && block.getVisibility() == View.VISIBLE) {
                    TextView title = (TextView) block.findViewById(id == R.id.firstSubjBlock ? R.id.subjectTV1 : R.id.subjectTV2);
                    if (title.getText().length() > 0) titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }

    /** Picks a subject by its title in the subject list the tap opened. */
    static void pickSubject(View slot, String title) {
        slot.performClick();
        // The tap opens an alert dialog whose content view is a list of Subject items.
        ListView names = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if (((com.alvotra.classlife.entities.Subject) names.getAdapter().getItem(i)).getTitle().equals(title)) {
                names.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means no item had the title.
        throw new AssertionError("no subject " + title);
    }

    /** The editor's row at a position, bound as the editor binds it (position 0 is the week header). */
    static View editorRow(EditDairiesPage editor, int position) {
        ListView list = (ListView) editor.findViewById(R.id.editDiariesListView);
        // A null convertView makes the adapter bind a new row from the current state. Callers
        // therefore fetch the row again after each change instead of keeping an old one.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Monday gets a zero lesson, a two-subject row and a second row; Tuesday stays free but
     * shown; odd/even weeks on. The saved week reaches the server and the diary shows it.
     */
    @Test
    public void editWeeklySchedule() throws Exception {
        elderSignedIn();
        String algebra = subject(elder, "Алгебра");
        String physics = subject(elder, "Физика");
        ActivityController<ClassPage> shown = Robolectric.buildActivity(ClassPage.class).setup();
        ClassPage page = shown.get();
        openDiary(page);
        // The pen menu item opens a popup menu, and its listener is called directly with the
        // edit_lessons item.
        shadowOf(page).clickMenuItem(R.id.ac_pen);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.edit_lessons));
        EditDairiesPage editor = startedForResult(page, EditDairiesPage.class).get();
        // The class page is paused and stopped while the editor is in front, and later restarted
        // after the result, so it goes through the lifecycle of a real return.
        shown.pause().stop();

        // rows: 0 week header; Monday 1 top, 2 its only row, 3 bottom; Tuesday 4, 5, 6
        editorRow(editor, 3).findViewById(R.id.addNewLessonBtn).performClick();
        pickSubject(editorRow(editor, 2).findViewById(R.id.subjectTV1), "Алгебра");
        // addBtn adds a second subject slot to the same row, giving the two-subject row that is
        // saved as subject1 and subject2.
        editorRow(editor, 2).findViewById(R.id.addBtn).performClick();
        pickSubject(editorRow(editor, 2).findViewById(R.id.subjectTV2), "Физика");
        // After this tap, row 3 holds a lesson row, and its first subject is picked next.
        editorRow(editor, 3).findViewById(R.id.addNewLessonBtn).performClick();
        pickSubject(editorRow(editor, 3).findViewById(R.id.subjectTV1), "Физика");
        // The taps at rows 4 and 7 give Monday its zero lesson and keep Tuesday shown although it
        // has no lessons, as the server checks below expect.
        editorRow(editor, 4).findViewById(R.id.beginWithNollBlock).performClick();
        editorRow(editor, 7).findViewById(R.id.beginWithNollBlock).performClick();
        ((android.widget.Switch) editor.findViewById(R.id.oddEvenSwitchBtn)).performClick();
        // The done tap saves the whole week, including the odd/even switch turned on just before.
        actionBar(editor, R.id.doneBlockButton).performClick();
        Wait.until("the saved week", editor::isFinishing);

        org.json.JSONObject week = StubClient.get("/api/diaries?week=" + thisWeek() + "&token=" + elder).getJSONObject("data");
        // The turned-on switch is saved as parityEnabled 1.
        assertEquals(1, week.getInt("parityEnabled"));
        // Monday is lessons[0]. Its first row holds algebra and physics, and its second row holds
        // only physics.
        org.json.JSONObject monday = week.getJSONArray("lessons").getJSONObject(0);
        assertEquals(1, monday.getInt("zeroLesson"));
        assertEquals(algebra, monday.getJSONArray("subjects").getJSONObject(0).getString("subject1"));
        assertEquals(physics, monday.getJSONArray("subjects").getJSONObject(0).getString("subject2"));
        assertEquals(physics, monday.getJSONArray("subjects").getJSONObject(1).getString("subject1"));
        // Tuesday has no subjects and is kept with showIfEmpty 1.
        assertEquals(1, week.getJSONArray("lessons").getJSONObject(1).getInt("showIfEmpty"));

        returnResult(page, editor);
        // Restarting the class page after the result makes the diary show the saved week. Tuesday
        // appears as the no_learning_day text in a subject title slot.
        shown.restart().resume();
        Wait.until("the new schedule", () -> shownSubjects(page.findViewById(R.id.content_frame))
                .equals(java.util.Arrays.asList("Алгебра", "Физика", "Физика", page.getString(R.string.no_learning_day))));
    }

    /**
     * A classmate's diary shows the odd week's schedule under its header; the even week after
     * it has no lessons; back again; and offline the stored week still shows.
     */
    @Test
    public void viewTheWeek() throws Exception {
        elderSignedIn();
        String algebra = subject(elder, "Алгебра");
        // Posts this week with parity on and marked odd. Its only day, Monday, has one row with
        // algebra, and there are no tasks.
        StubClient.post("/api/diaries?token=" + elder, "yearweek", String.valueOf(thisWeek()), "parityEnabled", "1", "parity", "odd",
                "lessons", "[{\"zeroLesson\":0,\"showIfEmpty\":0,\"subjects\":[{\"subject1\":\"" + algebra + "\"}]}]", "tasks", "[]");
        String pupil = StubClient.newUser(StubClient.newEmail(), "secret1", "Кирилл");
        // The pupil joins the elder's class with its code, so the diary the pupil reads is the
        // elder's.
        StubClient.join(pupil, klassId, "bbb");
        signIn(pupil);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        openDiary(page);
        View diary = page.findViewById(R.id.content_frame);
        Wait.until("the schedule", () -> shownSubjects(diary).equals(java.util.Arrays.asList("Алгебра")));
        ListView list = (ListView) diary.findViewById(R.id.dairiesListView);
        // Row 1 of the diary list is the week header, which names the odd week.
        assertEquals(page.getString(R.string.odd_weak), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.weakNameTv)).getText().toString());

        diary.findViewById(R.id.nextWeekBtn).performClick();
        // No diary was posted for the next week; with parity on it is the even week. Its list
        // shows no subjects once that week is in the application's store.
        Wait.until("the even week, with no lessons", () -> app().getDairies(nextWeek()) != null && shownSubjects(diary).isEmpty());
        assertEquals(page.getString(R.string.even_weak), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.weakNameTv)).getText().toString());
        diary.findViewById(R.id.prevWeekBtn).performClick();
        // Going back to the posted week shows algebra again.
        Wait.until("the odd week again", () -> shownSubjects(diary).equals(java.util.Arrays.asList("Алгебра")));

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) page.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the app runs offline. The drawer tap that follows leaves the
        // diary, so that opening it again builds a new fragment while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 1, 1);
        openDiary(page);
        View offline = page.findViewById(R.id.content_frame);
        // Opening the diary offline shows the offline_mode toast and the week stored earlier.
        assertEquals(page.getString(R.string.offline_mode), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("Алгебра"), shownSubjects(offline));
    }

    /**
     * The home-screen widget, placed by the user, reads the class diary: during a lesson it
     * counts that lesson down; outside the day's hours it counts down to the first lesson.
     */
    @Test
    public void homeScreenWidget() throws Exception {
        elderSignedIn();
        String algebra = subject(elder, "Алгебра");
        String physics = subject(elder, "Физика");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Minutes since midnight; for example, 10:00 gives 600.
        int m = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        // Between 00:30 and 23:09 the lessons are placed around now; otherwise lessons start at
        // 08:00 and now is outside the day's hours. The bounds keep all three lessons within one
        // day: lesson 0 starts at first - 10, at least 00:10, and lesson 2 ends at first + 50, at
        // most 23:49.
        boolean duringLesson = m >= 30 && m <= 23 * 60 + 9;
        // During a lesson, lesson 1 began 10 minutes ago. At 10:00 first is 590, so lesson 0 runs
        // 09:40–09:45, lesson 1 09:50–10:30 and lesson 2 10:35–10:40.
        int first = duringLesson ? m - 10 : 8 * 60;
        // The same three lessons are posted for every day 0 to 6, so the test does not depend on
        // the day of the week.
        for (int day = 0; day < 7; day++) {
            StubClient.post("/api/timetables?token=" + elder, "timetable", "[" + row(day, 0, first - 10, first - 5) + ","
                    + row(day, 1, first, first + 40) + "," + row(day, 2, first + 45, first + 50) + "]");
        }
        // Each of the seven days has algebra in its first row and physics in its second, with no
        // zero lesson. Algebra is therefore the subject the widget shows for lesson 1.
        StringBuilder week = new StringBuilder("[");
        for (int day = 0; day < 7; day++) {
            week.append(day == 0 ? "" : ",").append("{\"zeroLesson\":0,\"showIfEmpty\":0,\"subjects\":[{\"subject1\":\"")
                    .append(algebra).append("\"},{\"subject1\":\"").append(physics).append("\"}]}");
        }
        week.append("]");
        // The week is posted for both this week and the next, so a countdown reaching past today
        // still finds a diary when today is the last day of a week.
        for (int yearWeek : new int[] {thisWeek(), nextWeek()}) {
            StubClient.post("/api/diaries?token=" + elder, "yearweek", String.valueOf(yearWeek), "parityEnabled", "0", "parity", "odd",
                    "lessons", week.toString(), "tasks", "[]");
        }

        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
        // Placing the widget starts WidgetUpdateService; the test checks that intent and then runs
        // the service by hand.
        int widget = widgets.createWidget(com.alvotra.classlife.appwidget.ClassLifeWidget.class, R.layout.class_app_widget2);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(com.alvotra.classlife.appwidget.WidgetUpdateService.class.getName(), start.getComponent().getClassName());
        // startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(com.alvotra.classlife.appwidget.WidgetUpdateService.class, start).create().startCommand(0, 1);
        try {
            // During a lesson, the heading is appwidget_text_format with the argument 1, and
            // algebra shows as the current subject. Otherwise the heading is to_begin_lesson_text,
            // and algebra shows as the next subject.
            String expected = duringLesson ? app().getString(R.string.appwidget_text_format, 1) : app().getString(R.string.to_begin_lesson_text);
            int subject = duringLesson ? R.id.lessSubject1TV : R.id.nextLessSubject1TV;
            Wait.until("the widget's lesson", () -> "Алгебра".equals(widgetText(widgets, widget, subject)));
            assertEquals(expected, widgetText(widgets, widget, R.id.classAppWidgetTV));
        } finally {
            // The STOP_WIDGET_TIMER broadcast is sent in finally, so it goes out whether or not
            // the checks pass.
            app().sendBroadcast(new Intent(com.alvotra.classlife.appwidget.WidgetUpdateService.STOP_WIDGET_TIMER));
        }
    }

    static String row(int day, int lesson, int from, int to) {
        // Minutes since midnight are split into hour and minute: row(0, 1, 590, 630) gives startH
        // 9, startM 50, endH 10 and endM 30. Locale.US keeps the numbers in ASCII digits whatever
        // the default locale is.
        return String.format(java.util.Locale.US, "{\"dayNumber\":%d,\"lessonNumber\":%d,\"startH\":%d,\"startM\":%d,\"endH\":%d,\"endM\":%d}",
                day, lesson, from / 60, from % 60, to / 60, to % 60);
    }

    static String widgetText(org.robolectric.shadows.ShadowAppWidgetManager widgets, int widget, int id) {
        // Reads the text while holding the lock of the shadow manager, the same object the
        // widget's views are looked up from.
        synchronized (widgets) {
            return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
        }
    }
}
