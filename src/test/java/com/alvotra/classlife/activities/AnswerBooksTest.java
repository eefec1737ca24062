/*
 * Tests the answer-book screens reached from the class page's drawer. They cover the favourites
 * home with its country, class and subject choosers, book search with paging, and walking a book
 * down to its exercises. They also cover an exercise's solutions: thanks, author info, complaint,
 * comments, deletion and upload. Most tests begin with pupil(), which makes a class through
 * another user, joins it as a new pupil and keeps that pupil's token in me for server calls.
 * choose and open work the latest alert dialog, walk taps through list pages as they load, and
 * titles reads GDZ rows from any list.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.fragments.gdz.GDZMainPageNew;
import com.alvotra.classlife.fragments.gdz.GDZSectionsAndExsPage;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The answer books (GDZ): favourites, the country/class/subject choice, search and the catalogue. */
@RunWith(HostRunner.class)
public class AnswerBooksTest extends HostTest {

    /**
     * Token of the pupil made by pupil(). It is null until a test calls pupil().
     */
    String me;

    /** A pupil with a class, signed in on the class page. */
    ClassPage pupil() throws Exception {
        // The class is made by a first user, and the pupil joins it with the same bbb passed to
        // newKlass, so the pupil is a member but not the maker.
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        String klass = StubClient.newKlass(elder, "7Б", "bbb", 101).getString("id");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Денис");
        StubClient.join(me, klass, "bbb");
        signIn(me);
        // setup takes the class page through create, start and resume with the pupil already
        // stored as the signed-in user.
        return Robolectric.buildActivity(ClassPage.class).setup().get();
    }

    static Fragment current(ClassPage page) {
        // The fragment now in content_frame, which the drawer replaces as sections are picked. It
        // is null before any fragment is attached.
        return page.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a row of the latest choice dialog by its title. */
    static void choose(String title) {
        // The dialog's custom view is cast to ListView, so a dialog with any other view throws
        // here.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.alvotra.classlife.entities.GDZ) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                // The click goes to the itemBlock view of a row built anew from the adapter, not
                // through performItemClick. The wait then holds until the dialog has closed.
                list.getAdapter().getView(i, null, list).findViewById(R.id.itemBlock).performClick();
                Wait.until("the choice made", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
                return;
            }
        }
        // Reached only when no row of the dialog has the given title.
        throw new AssertionError("no choice " + title);
    }

    /** Taps a chooser: its list opens once its choices have come; until then a tap only asks for them. */
    static void open(View home, int label) {
        // A one-element array lets the lambda keep the time of the last tap. The chooser is tapped
        // again at most every half second (500,000,000 ns) until its list appears.
        long[] tapped = {0};
        Wait.until("the choices", () -> {
            if (System.nanoTime() - tapped[0] > 500_000_000L) {
                ((View) home.findViewById(label).getParent()).performClick();
                tapped[0] = System.nanoTime();
            }
            // Done once the latest alert dialog is showing with a ListView as its view.
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ListView;
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static org.json.JSONArray favourites(String token) throws Exception {
        // Reads the user's favourite books straight from the server, which is used to check that
        // the star really removed one.
        return StubClient.get("/api/library/favorites?token=" + token).getJSONArray("books");
    }

    /**
     * The answer-book home lists my favourite books; country, class and subject are chosen
     * in turn (a class before a country is refused); the star removes the favourite; a book opens
     * its sections.
     */
    @Test
    public void answerBookHome() throws Exception {
        ClassPage page = pupil();
        // Two favourites are added on the server before the page opens, by a POST that carries
        // _method=PUT.
        StubClient.post("/api/library/favorites/503?token=" + me, "_method", "PUT");
        StubClient.post("/api/library/favorites/501?token=" + me, "_method", "PUT");
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 5, 5);
        Wait.until("the answer books", () -> current(page) instanceof GDZMainPageNew && current(page).getView() != null);
        View home = current(page).getView();
        ListView books = (ListView) home.findViewById(R.id.booksListView);
        // The list must reach four rows with the geometry book at position 1, the row that the
        // star and item taps below use.
        Wait.until("my favourites", () -> books.getAdapter().getCount() == 4
                && ((com.alvotra.classlife.entities.Book) books.getAdapter().getItem(1)).getTitle().equals("Геометрия. 7-9 классы"));

        ((View) home.findViewById(R.id.classTxtTV).getParent()).performClick();
        // The toast is checked right after the click, so picking a class before a country must be
        // refused synchronously.
        assertEquals("Выберите страну!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        open(home, R.id.countryTxtTV);
        choose("Россия");
        ((View) home.findViewById(R.id.classTxtTV).getParent()).performClick();
        // Once a country is set, the class chooser opens at the first tap without open()'s
        // retries. Its rows are titled with the number, a space and the a_class string.
        choose("7 " + page.getString(R.string.a_class));
        open(home, R.id.subjectTxtTV);
        choose("Алгебра");
        assertEquals("Россия", text(home, R.id.countryChoosedTV));
        assertEquals("Алгебра", text(home, R.id.subjectChoosedTV));

        // The star on row 1 is tapped in a row view built anew. The server must then hold one
        // favourite, and the list must shrink from four rows to three.
        books.getAdapter().getView(1, null, books).findViewById(R.id.bookFavIV).performClick();
        Wait.until("the favourite removed", () -> favourites(me).length() == 1 && books.getAdapter().getCount() == 3);

        // Tapping row 1 must put the book's sections page into the content frame.
        books.performItemClick(null, 1, 1);
        Wait.until("the book's sections", () -> current(page) instanceof GDZSectionsAndExsPage);
    }

    static java.util.List<String> titles(ListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Only rows whose item is a GDZ add a title, so rows of any other type are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.alvotra.classlife.entities.GDZ) titles.add(((com.alvotra.classlife.entities.GDZ) item).getTitle());
        }
        return titles;
    }

    /** A search lists a page of matching books and loads the next as the list ends; no match says so; a book opens. */
    @Test
    public void searchTextbooks() throws Exception {
        ClassPage page = pupil();
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 5, 5);
        Wait.until("the answer books", () -> current(page) instanceof GDZMainPageNew && current(page).getView() != null);
        current(page).getView().findViewById(R.id.findGDZBookBtn).performClick();
        // The search button has started SearchGDZActivity from the class page. That intent is
        // taken off the queue and used to build the activity.
        SearchGDZActivity search = Robolectric.buildActivity(SearchGDZActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The search field is in the action bar and is found through DiaryTest's helper. The
        // search editor action starts the query.
        android.widget.EditText words = (android.widget.EditText) DiaryTest.actionBar(search, R.id.searchViewGDZET);
        words.setText("класс");
        words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        com.alvotra.classlife.customviews.LoadMoreListView books = (com.alvotra.classlife.customviews.LoadMoreListView) search.findViewById(R.id.booksListView);
        Wait.until("the first page", () -> titles(books).size() == 3);
        // onScroll is called with first visible row 0 and a visible count equal to the total
        // count, which puts the list's end on screen. The next wait then needs the total to grow
        // from three books to five.
        books.onScroll(books, 0, books.getAdapter().getCount(), books.getAdapter().getCount());
        Wait.until("the next page", () -> titles(books).size() == 5);

        books.performItemClick(null, 1, 1);
        // Tapping a found book must have started GDZSimplePage by the time the click returns.
        assertEquals(GDZSimplePage.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        words.setText("физика");
        words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A query with no match must show the not-found text.
        Wait.until("nothing found", () -> search.findViewById(R.id.not_found_gdz_tv).getVisibility() == View.VISIBLE);
    }

    /** The list of the book page on screen once it shows that title, tapped there. */
    static void walk(ClassPage page, String title) {
        // Each pass reads the current fragment. Only once it is a sections page whose list holds
        // the title does the pass tap that row, which ends the wait; before that the pass just
        // returns false.
        Wait.until(title, () -> {
            Fragment f = current(page);
            ListView list = f instanceof GDZSectionsAndExsPage && f.getView() != null ? (ListView) f.getView().findViewById(R.id.gdzSimpleList) : null;
            int at = list == null ? -1 : titles(list).indexOf(title);
            if (at >= 0) list.performItemClick(null, at, at);
            return at >= 0;
        });
    }

    /** A favourite book's chapter and paragraph lead to its exercises, which filter by title; an exercise opens its solutions. */
    @Test
    public void walkABook() throws Exception {
        ClassPage page = pupil();
        StubClient.post("/api/library/favorites/501?token=" + me, "_method", "PUT");
        // A solution is uploaded for exercise 702 before the answer books open.
        StubClient.uploadSolution(me, 702);
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 5, 5);
        Wait.until("the answer books", () -> current(page) instanceof GDZMainPageNew && current(page).getView() != null);
        ListView books = (ListView) current(page).getView().findViewById(R.id.booksListView);
        // One favourite gives three rows here, as two gave four on the home page.
        Wait.until("my favourite", () -> books.getAdapter().getCount() == 3);
        books.performItemClick(null, 1, 1);
        walk(page, "Глава 1. Выражения");
        walk(page, "§ 1. Числовые выражения");
        // The exercises page is the one that shows its search bar.
        Wait.until("the exercises", () -> current(page).getView().findViewById(R.id.searchBar).getVisibility() == View.VISIBLE);
        View exercises = current(page).getView();
        ListView list = (ListView) exercises.findViewById(R.id.gdzSimpleList);
        assertEquals(java.util.Arrays.asList("№ 1", "№ 2", "№ 10"), titles(list));
        android.widget.EditText filter = (android.widget.EditText) exercises.findViewById(R.id.searchBar);
        filter.setText("1");
        // Filtering by 1 keeps № 1 and № 10 but drops № 2. Filtering by 99 leaves nothing, and the
        // empty-result view appears.
        assertEquals(java.util.Arrays.asList("№ 1", "№ 10"), titles(list));
        filter.setText("99");
        assertEquals(View.VISIBLE, exercises.findViewById(R.id.emptySearchResult).getVisibility());
        // Clearing the filter brings № 2 back, so walk can find it.
        filter.setText("");
        walk(page, "№ 2");
        android.content.Intent solutions = AccountJobsTest.waitForStart(page, "the solutions");
        assertEquals(ClassPhotosActivity.class.getName(), solutions.getComponent().getClassName());
        // The solutions activity receives the exercise's solutions as a parcelable list, and
        // exactly one is expected.
        assertEquals(1, solutions.getParcelableArrayListExtra("items").size());
    }

    /** The solutions of an exercise as the exercise list opens them. */
    static ClassPhotosActivity solutionsOf(int exercise, String token) throws Exception {
        // The server's media for the exercise is parsed into image items. The extras mark the page
        // as opened from the answer books, with calledFrom 9, the exercise id and a title.
        org.json.JSONArray media = StubClient.get("/api/library?exercise_id=" + exercise + "&token=" + token).getJSONArray("media");
        android.content.Intent open = new android.content.Intent(AccountJobsTest.app(), ClassPhotosActivity.class).putExtra("fromGDZ", true)
                .putExtra("calledFrom", 9).putExtra("exercise_id", exercise).putExtra("exerciseTitle", "№ 1")
                .putParcelableArrayListExtra("items", com.alvotra.classlife.utils.JsonUtils.parseFilesJsons(media, false));
        return Robolectric.buildActivity(ClassPhotosActivity.class, open).setup().get();
    }

    /** Opens the photo menu of the viewer and picks an item. */
    static void photoMenu(BrowsePhotoActivity viewer, int item) {
        // The menu button is in the viewer's action bar. The popup it opens is taken as
        // Robolectric's latest, and its click listener is called with the item directly.
        DiaryTest.actionBar(viewer, R.id.doneBlockButton).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Someone's solution is thanked, its author shown, complained about and commented; my own one is deleted. */
    @Test
    public void exerciseSolutions() throws Exception {
        pupil();
        String other = StubClient.newUser(StubClient.newEmail(), "secret1", "Соня");
        // The other user uploads to 701 by a multipart post with author and source in the query.
        // The author is URL-encoded since it is Cyrillic text.
        org.json.JSONObject theirs = StubClient.multipart("/api/library/media?token=" + other + "&exercise_id=701&isPersonal=0&author="
                + java.net.URLEncoder.encode("Иванов И.", "UTF-8") + "&source=site.example", "media");
        String theirId = theirs.getJSONArray("data").getJSONObject(0).getString("id");
        String mine = StubClient.uploadSolution(me, 701).getString("id");
        ClassPhotosActivity photos = solutionsOf(701, me);
        android.widget.GridView grid = (android.widget.GridView) photos.findViewById(R.id.class_photos_gridView_id);
        java.util.ArrayList<com.alvotra.classlife.entities.ImageItem> shown = photos.getIntent().getParcelableArrayListExtra("items");
        // The order of the two solutions is not assumed: at is the grid position of the other
        // user's one, and 1 - at is the pupil's own.
        int at = shown.get(0).getId().equals(theirId) ? 0 : 1;
        grid.performItemClick(null, at, at);
        // Clicking a grid item starts BrowsePhotoActivity for a result, and DiaryTest's helper
        // builds the viewer from that request.
        BrowsePhotoActivity viewer = DiaryTest.startedForResult(photos, BrowsePhotoActivity.class).get();

        viewer.findViewById(R.id.sendThanksTitleTV).performClick();
        // The thanks counter must read 1 once the thanks has gone through.
        Wait.until("the thanks", () -> ((TextView) viewer.findViewById(R.id.thanksCountTV)).getText().toString().equals("1"));
        photoMenu(viewer, R.id.information_photo_gdz);
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The info dialog must show the author given at upload.
        assertEquals("Иванов И.", text(info.getWindow().getDecorView(), R.id.gdzAuthorInfValTV));
        info.dismiss();
        photoMenu(viewer, R.id.complain_to_photo_gdz);
        android.app.Dialog complain = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) complain.findViewById(R.id.complVarRB2)).setChecked(true);
        complain.findViewById(R.id.sendReportBtn).performClick();
        Wait.until("the complaint sent", () -> viewer.getString(R.string.send_complain_succ).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        viewer.findViewById(R.id.commentsImgBlock).performClick();
        assertEquals(CommentsPage.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.browsePhotoPager)).setCurrentItem(1 - at);
        photoMenu(viewer, R.id.delete_photo_gdz);
        // After the menu item, the deletion is confirmed with the viewer's delete button.
        viewer.findViewById(R.id.deleteBrowsedPhoto).performClick();
        // Exactly one medium must be left on the server, and the next line checks that it is the
        // other user's.
        Wait.until("my solution deleted", () -> StubClient.get("/api/library?exercise_id=701&token=" + me).getJSONArray("media").length() == 1);
        assertEquals(theirId, StubClient.get("/api/library?exercise_id=701&token=" + me).getJSONArray("media").getJSONObject(0).getString("id"));
        // The two uploads must have different ids, or the id check above would prove nothing.
        assertEquals(false, mine.equals(theirId));
    }

    /** A solution photo from the gallery is added to an exercise with another author and source. */
    @Test
    public void addASolution() throws Exception {
        pupil();
        ClassPhotosActivity photos = solutionsOf(704, me);
        // The add button followed by a gallery pick leads to the author dialog, which the wait
        // recognises by its add button.
        photos.findViewById(R.id.populateGDZSolutionBtn).performClick();
        com.alvotra.classlife.testing.Pictures.pickFromGallery(photos, R.id.pickPhoto);
        Wait.until("the author question", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.addGdzImageBtn) != null);
        android.app.Dialog author = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The other-author option is both clicked, so its click handler runs, and set checked, so
        // the radio group reads it as chosen.
        author.findViewById(R.id.authorAnotherBtn).performClick();
        ((android.widget.RadioButton) author.findViewById(R.id.authorAnotherBtn)).setChecked(true);
        ((android.widget.EditText) author.findViewById(R.id.authorET)).setText("Петров П.");
        ((android.widget.EditText) author.findViewById(R.id.authorLinkET)).setText("site.example");
        author.findViewById(R.id.addGdzImageBtn).performClick();
        Wait.until("the solution stored", () -> StubClient.get("/api/library?exercise_id=704&token=" + me).getJSONArray("media").length() == 1);
        // The stored item's library_media must carry isPersonal 0 and the typed author.
        org.json.JSONObject added = StubClient.get("/api/library?exercise_id=704&token=" + me).getJSONArray("media").getJSONObject(0)
                .getJSONObject("library_media");
        assertEquals(0, added.getInt("isPersonal"));
        assertEquals("Петров П.", added.getString("author"));
        android.widget.GridView grid = (android.widget.GridView) photos.findViewById(R.id.class_photos_gridView_id);
        // The grid must also show the new solution.
        Wait.until("the solution shown", () -> grid.getAdapter().getCount() == 1);
    }
}
