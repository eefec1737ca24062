/*
 * Drives the comments screen and the answers feed under Robolectric against a stub server. Users,
 * a class, photos and other people's comments and likes are made through StubClient, then the test
 * signs in and taps through real activities. Each check waits on either the screen's list adapter
 * or a fresh server read, because the work a tap starts finishes later. The static helpers open a
 * comment's options dialog, type and send text, and fetch a photo's comments as a given user sees
 * them.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.ClassHomeTest.id;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Comment;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;
import com.alvotra.classlife.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Comments on photos, and the feed of answers to one's own. */
@RunWith(HostRunner.class)
public class CommentsTest extends HostTest {

    /**
     * Reads the nested data.data array. The tests below treat index 0 as the most recently written
     * comment.
     */
    static JSONArray comments(String mediaId, String token) throws Exception {
        return StubClient.get("/api/comments/" + mediaId + "?token=" + token).getJSONObject("data").getJSONArray("data");
    }

    /**
     * Tapping a list row opens an options dialog, and option is the index of the dialog item
     * clicked. On the signed-in user's own comment the test uses 2 to edit and 0 to delete. On
     * someone else's it uses 0 to answer and 1 to open their profile.
     */
    static void tapComment(CommentsPage page, int position, int option) {
        ((ListView) page.findViewById(R.id.commentsPageListView)).performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * The same send button posts a new comment, saves an edit after option 2 and posts an answer
     * after option 0, as the test below shows.
     */
    static void send(CommentsPage page, String text) {
        ((EditText) page.findViewById(R.id.commentEditText)).setText(text);
        page.findViewById(R.id.sendCommentButton).performClick();
    }

    /** Send, edit and delete my comment; answer someone's; open their profile; thank the photo. */
    @Test
    public void commentOnAPhoto() throws Exception {
        // The photo belongs to a third user, so the signed-in user sees another person's comment
        // beside their own.
        String owner = StubClient.newUser(StubClient.newEmail(), "secret1", "Автор");
        JSONObject media = StubClient.upload(owner);
        String mediaId = media.getString("id");
        String other = StubClient.newUser(StubClient.newEmail(), "secret1", "Соня");
        StubClient.post("/api/comment?token=" + other, "object_id", mediaId, "comment", "Красиво");
        String me = StubClient.newUser(StubClient.newEmail(), "secret1", "Лёва");
        signIn(me);

        ImageItem photo = JsonUtils.parseFileJson(media);
        // The page is opened with the parsed photo and the ANSWERS_PAGE origin passed as its
        // ordinal int.
        Intent open = new Intent(app(), CommentsPage.class).putExtra("imgItem", photo).putExtra("comingFrom", ComingFrom.ANSWERS_PAGE.ordinal());
        CommentsPage page = Robolectric.buildActivity(CommentsPage.class, open).setup().get();
        ListView list = (ListView) page.findViewById(R.id.commentsPageListView);
        // Two items after loading: row 0 carries the owner-thanks view used at the end, and row 1
        // is Sonya's comment.
        Wait.until("Sonya's comment", () -> list.getAdapter().getCount() == 2);
        // Sonya's comment was posted with no parent, and its answer label is asserted hidden.
        assertEquals(android.view.View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.answerToCommentTV).getVisibility());

        send(page, "Согласен");
        Wait.until("my comment", () -> list.getAdapter().getCount() == 3);
        // Row 2 is the comment just sent, and option 2 makes the next send an edit of it.
        tapComment(page, 2, 2);
        send(page, "Очень согласен");
        // The edit is checked on the server, because the list count does not change.
        Wait.until("the edit", () -> comments(mediaId, me).getJSONObject(0).getString("comment").equals("Очень согласен"));

        tapComment(page, 1, 0);
        // Answering pre-fills the commenter's name and a comma.
        assertEquals("Соня, ", ((EditText) page.findViewById(R.id.commentEditText)).getText().toString());
        send(page, "Соня, спасибо");
        Wait.until("the answer", () -> comments(mediaId, me).length() == 3);
        // The answer is the newest comment, and its parent_id is the id of Sonya's comment at list
        // row 1.
        assertEquals(((Comment) list.getAdapter().getItem(1)).id, comments(mediaId, me).getJSONObject(0).getInt("parent_id"));

        tapComment(page, 1, 1);
        Intent profile = shadowOf(page).getNextStartedActivity();
        // Option 1 on Sonya's row starts her profile screen, with her passed as the master extra.
        assertEquals(id(other), ((com.alvotra.classlife.entities.Master) profile.getParcelableExtra("master")).getId());

        tapComment(page, 2, 0);
        // Deleting the signed-in user's comment at row 2 leaves two of the three comments on the
        // server.
        Wait.until("the delete", () -> comments(mediaId, me).length() == 2);

        list.getAdapter().getView(0, null, list).findViewById(R.id.ownerThanksTV).performClick();
        // Thanking the photo is counted as one like in the photo's numLikes.
        Wait.until("the thanks", () -> StubClient.get("/api/media/" + mediaId + "?token=" + me).getJSONObject("data").getInt("numLikes") == 1);
    }

    /** A comment and a like on my photo show in my answers; each opens its comments or the photo. */
    @Test
    public void answersFeed() throws Exception {
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Староста");
        String klassId = StubClient.newKlass(elder, "2А", "aaa", 101).getString("id");
        String me = StubClient.newUser(StubClient.newEmail(), "secret1", "Лёва");
        StubClient.join(me, klassId, "aaa");
        String mediaId = StubClient.upload(me).getString("id");
        StubClient.post("/api/comment?token=" + elder, "object_id", mediaId, "comment", "Молодец");
        // The comment and the like are the two answers the feed must show.
        StubClient.get("/api/media/" + mediaId + "/likeUnlike?token=" + elder);
        signIn(me);

        // After setup, drawer item 7 opens the answers page inside the class page.
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 7, 7);
        Wait.until("the answers page", () -> page.findViewById(R.id.answersLV) != null);
        ListView answers = (ListView) page.findViewById(R.id.answersLV);
        Wait.until("two answers", () -> answers.getAdapter() != null && answers.getAdapter().getCount() == 2);
        // The order of the two answers is not asserted, so the class names of the screens they
        // start are compared as a set.
        java.util.Set<String> opened = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            answers.performItemClick(null, i, i);
            opened.add(shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(CommentsPage.class.getName(), BrowsePhotoActivity.class.getName())), opened);
        // Viewing the feed leaves the app-wide counter of new answers at zero.
        assertEquals(0, com.alvotra.classlife.ClassmateApplication.newsAnswers.get());
    }
}
