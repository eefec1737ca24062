/*
 * Covers a single diary lesson opened by its class elder: the lesson's fields, homework text and
 * photos, solution photos, correcting the room, and linking answer-book exercises. openLesson
 * builds the state on the stub server as a user, a class, a subject, and this week's diary with
 * optional tasks. It then signs in, finds the algebra cell in the diary list and taps it. It
 * builds the started BrowseLessonPage and keeps its controller in lessonScreen so a test can pause
 * or restart it. Checks read the server's stored task back through task() and files(), and editors
 * hand their results back with returnResult.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.DiaryTest.actionBar;
import static com.alvotra.classlife.activities.DiaryTest.openDiary;
import static com.alvotra.classlife.activities.DiaryTest.returnResult;
import static com.alvotra.classlife.activities.DiaryTest.startedForResult;
import static com.alvotra.classlife.activities.DiaryTest.subject;
import static com.alvotra.classlife.activities.DiaryTest.thisWeek;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Pictures;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** One lesson of the diary: its room and teacher, homework text and photos, and solutions. */
@RunWith(HostRunner.class)
public class LessonTest extends HostTest {

    /**
     * Token of the user made by openLesson; task(), files() and the subject query all use it, so
     * openLesson must run first.
     */
    String elder;
    /**
     * Controller of the lesson page, kept so a test can move it through pause, stop and restart
     * around another activity.
     */
    org.robolectric.android.controller.ActivityController<BrowseLessonPage> lessonScreen;

    /** The elder's class has algebra on Monday this week; the elder opens that lesson from the diary. */
    BrowseLessonPage openLesson() throws Exception {
        // "[]" sends no tasks, so the week starts without saved homework.
        return openLesson("[]");
    }

    /** The same, with the week's tasks as the server keeps them. */
    BrowseLessonPage openLesson(String tasks) throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        StubClient.newKlass(elder, "6В", "ccc", 101);
        // The subject's server ID, taken from the first entry of the response's data, goes into
        // the diary's lesson slot below.
        String algebra = StubClient.post("/api/subjects?token=" + elder, "title", "Алгебра", "teacher", "Иванова", "room", "204")
                .getJSONArray("data").getJSONObject(0).getString("id");
        // A single lesson row for the current week, with the new subject in slot subject1.
        StubClient.post("/api/diaries?token=" + elder, "yearweek", String.valueOf(thisWeek()), "parityEnabled", "0", "parity", "odd",
                "lessons", "[{\"zeroLesson\":0,\"showIfEmpty\":0,\"subjects\":[{\"subject1\":\"" + algebra + "\"}]}]", "tasks", tasks);
        signIn(elder);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        openDiary(page);
        ListView list = (ListView) page.findViewById(R.id.dairiesListView);
        // The diary loads asynchronously; the wait ends once the content frame shows the subject.
        Wait.until("the lesson", () -> DiaryTest.shownSubjects(page.findViewById(R.id.content_frame)).contains("Алгебра"));
        // Each row is rebuilt from the adapter; the first row whose subjectTV1 reads the title is
        // clicked, and rows without that view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView s1 = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.subjectTV1);
            if (s1 != null && s1.getText().toString().equals("Алгебра")) {
                s1.performClick();
                break;
            }
        }
        // The diary started the lesson for a result; the helper builds it, and the controller is
        // kept for later lifecycle steps.
        lessonScreen = startedForResult(page, BrowseLessonPage.class);
        return lessonScreen.get();
    }

    static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Monday's first task as the server keeps it (empty before anything was saved). */
    JSONObject task() throws Exception {
        // tasks is an array of days, each an array of lessons; day 0, lesson 0 is the Monday
        // algebra slot, and task1 is its first subject's task.
        org.json.JSONArray days = StubClient.get("/api/diaries?week=" + thisWeek() + "&token=" + elder).getJSONObject("data").getJSONArray("tasks");
        // An empty tasks array and a lesson without task1 both give an empty object, so callers
        // can use opt getters without null checks.
        JSONObject task = days.length() == 0 ? null : days.getJSONArray(0).getJSONObject(0).optJSONObject("task1");
        return task == null ? new JSONObject() : task;
    }

    /**
     * Counts the IDs under that key of the stored task; an absent key gives 0, e.g. before any
     * upload.
     */
    int files(String kind) throws Exception {
        org.json.JSONArray ids = task().optJSONArray(kind);
        return ids == null ? 0 : ids.length();
    }

    /** The lesson shows its room, teacher and the empty-homework hint. */
    @Test
    public void openALesson() throws Exception {
        BrowseLessonPage lesson = openLesson();
        assertEquals("204", text(lesson, R.id.venueValTV));
        assertEquals("Иванова", text(lesson, R.id.editTeacherTV));
        assertEquals(lesson.getString(R.string.homework_empty_text), ((TextView) lesson.findViewById(R.id.homeworkValTV)).getHint().toString());
    }

    /** The homework text is written, saved to the week's tasks and shown. */
    @Test
    public void writeHomework() throws Exception {
        BrowseLessonPage lesson = openLesson();
        // The edit button opens a popup menu; the test calls its listener directly with the
        // add-text item.
        lesson.findViewById(R.id.editHomeworkBtn).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.addTextToDZ));
        EditHomeWorkPage edit = startedForResult(lesson, EditHomeWorkPage.class).get();
        ((EditText) edit.findViewById(R.id.changeHomeworkValTV)).setText("№ 125, 126");
        // Done saves to the server and finishes the editor; the server copy is checked before the
        // result reaches the lesson.
        actionBar(edit, R.id.doneBlockButton).performClick();
        Wait.until("the homework saved", edit::isFinishing);
        assertEquals("№ 125, 126", task().getString("text"));
        // Hands the editor's result to the lesson, which then shows the new text.
        returnResult(lesson, edit);
        assertEquals("№ 125, 126", text(lesson, R.id.homeworkValTV));
    }

    /** A homework photo from the gallery is attached, then opened and deleted. */
    @Test
    public void homeworkPhoto() throws Exception {
        BrowseLessonPage lesson = openLesson();
        lesson.findViewById(R.id.editHomeworkBtn).performClick();
        // This time the homework button leads to a photo pick, done through the Pictures helper
        // with the pickPhoto entry.
        Pictures.pickFromGallery(lesson, R.id.pickPhoto);
        // The upload must reach the server's images list before the grid is checked.
        Wait.until("the photo in the task", () -> files("images") == 1);
        com.jess.ui.TwoWayGridView grid = (com.jess.ui.TwoWayGridView) lesson.findViewById(R.id.homeworkImgsList);
        Wait.until("the thumbnail", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        // Tapping the thumbnail's image opens the photo viewer for a result.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.solutionImage).performClick();
        org.robolectric.android.controller.ActivityController<BrowsePhotoActivity> viewer = startedForResult(lesson, BrowsePhotoActivity.class);
        BrowsePhotoActivity photo = viewer.get();
        // The menu's delete action asks for confirmation; deleteBrowsedPhoto confirms it.
        shadowOf(photo).clickMenuItem(R.id.ac_delete);
        photo.findViewById(R.id.deleteBrowsedPhoto).performClick();
        Wait.until("the photo deleted", () -> files("images") == 0);
        // The viewer of a deleted last photo finishes; it is closed as Android closes it.
        Wait.until("the viewer finished", photo::isFinishing);
        // Takes the finished viewer through the rest of its lifecycle so it ends destroyed within
        // the test.
        viewer.pause().stop().destroy();
    }

    /** Anyone adds their own solution photo; it shows among the solutions. */
    @Test
    public void ownSolution() throws Exception {
        BrowseLessonPage lesson = openLesson();
        // This button adds a solution, so the upload is counted under solutions, not images.
        lesson.findViewById(R.id.addSolutionImgBtn).performClick();
        Pictures.pickFromGallery(lesson, R.id.pickPhoto);
        Wait.until("the solution in the task", () -> files("solutions") == 1);
        com.jess.ui.TwoWayGridView grid = (com.jess.ui.TwoWayGridView) lesson.findViewById(R.id.solutionsList);
        Wait.until("the solution shown", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    /** The room is corrected from the lesson and saved to the subject base. */
    @Test
    public void fixTheRoom() throws Exception {
        BrowseLessonPage lesson = openLesson();
        lesson.findViewById(R.id.editVenueBtn).performClick();
        EditLessonPage edit = startedForResult(lesson, EditLessonPage.class).get();
        ((EditText) edit.findViewById(R.id.venueValET)).setText("301");
        actionBar(edit, R.id.doneBlockButton).performClick();
        Wait.until("the room saved", edit::isFinishing);
        // The room is read back from the subject base, not from the week's tasks.
        assertEquals("301", StubClient.get("/api/subjects?token=" + elder).getJSONArray("data").getJSONObject(0).getString("room"));
        returnResult(lesson, edit);
        assertEquals("301", text(lesson, R.id.venueValTV));
    }

    /** Taps the row of that title in the answer-book page on screen, once it has loaded. */
    static void pick(GDZPage gdz, String title) {
        // The whole search is retried. The fragment in contentGDZPage changes after each pick, so
        // it is looked up afresh each time, and a missing fragment, view or list only means not
        // yet loaded.
        Wait.until(title, () -> {
            android.support.v4.app.Fragment page = gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage);
            ListView list = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.gdzSimpleList);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                // Rows are matched by the GDZ item's title, not the view text; the first match is
                // clicked, which ends the wait.
                if (((com.alvotra.classlife.entities.GDZ) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    /** The rows of the lesson's list of linked exercises, as titles. */
    static java.util.List<String> links(BrowseLessonPage lesson) {
        // Each title comes from a row view freshly built from the adapter, so the order is the
        // adapter's.
        ListView list = (ListView) lesson.findViewById(R.id.gdzSolsRefList);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.gdzSolTitleTV);
            titles.add(t.getText().toString());
        }
        return titles;
    }

    /**
     * Exercises of a favourite answer book are linked to the lesson, listed under
     * their section; a linked exercise opens its solutions.
     */
    @Test
    public void linkAndOpenAnswerBookExercises() throws Exception {
        BrowseLessonPage lesson = openLesson();
        // Makes the book with that ID one of the elder's favourites, so it is listed on the
        // answer-book page.
        StubClient.post("/api/library/favorites/501?token=" + elder, "_method", "PUT");
        // Gives exercise 703 one solution; that is the single item the solutions screen is
        // expected to receive.
        StubClient.uploadSolution(elder, 703);
        lesson.findViewById(R.id.findGdzSolBtn).performClick();
        GDZPage gdz = startedForResult(lesson, GDZPage.class).get();
        // The lesson is paused and stopped while the answer-book screen is in front; restart and
        // resume follow once the result is back.
        lessonScreen.pause().stop();
        // Each pick goes one level down: book, chapter and section, then two exercises are ticked.
        pick(gdz, "Алгебра. 7 класс");
        pick(gdz, "Глава 1. Выражения");
        pick(gdz, "§ 1. Числовые выражения");
        pick(gdz, "№ 1");
        pick(gdz, "№ 10");
        // Done saves the ticked exercises into the task and finishes the screen.
        shadowOf(gdz).clickMenuItem(R.id.ac_done);
        Wait.until("the links saved", gdz::isFinishing);
        org.json.JSONArray saved = task().getJSONArray("gdzLinks");
        // The first two stored IDs, compared as a list, must be 701 then 703.
        assertEquals(java.util.Arrays.asList(701, 703), java.util.Arrays.asList(saved.getInt(0), saved.getInt(1)));

        returnResult(lesson, gdz);
        lessonScreen.restart().resume();
        // The list starts with a header row joining book, chapter and section with " - ", followed
        // by one row per exercise.
        Wait.until("the linked exercises", () -> links(lesson).equals(java.util.Arrays.asList(
                "Алгебра. 7 класс - Глава 1. Выражения - § 1. Числовые выражения", "№ 1", "№ 10")));
        ((ListView) lesson.findViewById(R.id.gdzSolsRefList)).performItemClick(null, 2, 2);
        // The tap starts the solutions gallery, which gets the uploaded solution in its items
        // extra.
        android.content.Intent solutions = AccountJobsTest.waitForStart(lesson, "the solutions");
        assertEquals(ClassPhotosActivity.class.getName(), solutions.getComponent().getClassName());
        assertEquals(1, solutions.getParcelableArrayListExtra("items").size());
    }

    /** Links of two sections are listed as two groups; a tap on the line between them does nothing. */
    @Test
    public void lineBetweenLinkGroups() throws Exception {
        // The saved task already links 701 and 704, from two sections, so no picking in the answer
        // book is needed.
        BrowseLessonPage lesson = openLesson("[[{\"task1\":{\"gdzLinks\":[701,704]}}]]");
        ListView list = (ListView) lesson.findViewById(R.id.gdzSolsRefList);
        // Five rows in all, and position 2 must be the divider item between the groups.
        Wait.until("two groups of links", () -> list.getAdapter().getCount() == 5);
        assertEquals(com.alvotra.classlife.entities.ListItemTypes.DIVIDER, ((com.alvotra.classlife.entities.ImageItem) list.getAdapter().getItem(2)).itemType);
        list.performItemClick(null, 2, 2);
        // A tap on the divider starts no activity.
        assertEquals(null, shadowOf(lesson).getNextStartedActivity());
    }

    /** From the lesson's answer books, the catalogue by country, class and subject; the star favours a book. */
    @Test
    public void catalogueFavour() throws Exception {
        BrowseLessonPage lesson = openLesson();
        lesson.findViewById(R.id.findGdzSolBtn).performClick();
        GDZPage gdz = startedForResult(lesson, GDZPage.class).get();
        Wait.until("the favourites page", () -> gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage) != null
                && gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage).getView() != null);
        // addNewBookBtn on the favourites page opens the catalogue.
        gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage).getView().findViewById(R.id.addNewBookBtn).performClick();
        // The catalogue goes by country, then class (its number plus the a_class string), then
        // subject.
        pick(gdz, "Россия");
        pick(gdz, "7 " + gdz.getString(R.string.a_class));
        pick(gdz, "Алгебра");
        // Waits until the fragment is the books page with a filled list; the earlier levels use
        // the same list ID, so the type check is needed.
        Wait.until("the books", () -> {
            android.support.v4.app.Fragment page = gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage);
            return page instanceof com.alvotra.classlife.fragments.gdz.GDZBooksPage && page.getView() != null
                    && ((ListView) page.getView().findViewById(R.id.gdzSimpleList)).getAdapter().getCount() > 0;
        });
        ListView books = (ListView) gdz.getSupportFragmentManager().findFragmentById(R.id.contentGDZPage).getView().findViewById(R.id.gdzSimpleList);
        assertEquals("Алгебра. 7 класс", ((com.alvotra.classlife.entities.GDZ) books.getAdapter().getItem(0)).getTitle());
        // The star on the first book adds it to favourites on the server; openLesson added none,
        // so one book there confirms it.
        books.getAdapter().getView(0, null, books).findViewById(R.id.starBookImgBtn).performClick();
        Wait.until("the favourite", () -> StubClient.get("/api/library/favorites?token=" + elder).getJSONArray("books").length() == 1);
    }
}
