/*
 * Drives a class member from the hangman players list into the VK invite page and checks the whole
 * send. The send covers friend selection against the stored invite quota, the message step, the
 * wall-post preview, and the calls the stub VK server logged. invite() builds the starting state
 * through the GamesTest and ClassHomeTest helpers and returns the players page, whose next started
 * activity the test then builds. The local quota record is written before that page is built. Most
 * steps wait on asynchronous loads with Wait.until rather than asserting at once.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.GamesTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.fragments.vkinvites.PreviewBoardPage;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Inviting friends to the class from the players list through VK (SMS: ClassHomeTest). */
@RunWith(HostRunner.class)
public class InviteTest extends HostTest {

    /**
     * A plain instance, used for its class setup helpers and for the class ID in its klassId
     * field, which the assertions compare with the invite texts.
     */
    final GamesTest games = new GamesTest();

    /** Hangman's players list, for me in a class, with the invite texts from the settings; its invite row tapped and VK picked. */
    GamersListPage invite() throws Exception {
        // Invite texts first, then the class with me in it, then game 1's menu; each step builds
        // on the stub server state left by the one before.
        ClassHomeTest.inviteTexts();
        games.classmates();
        MainGamePage menu = games.gameMenu(1);
        menu.findViewById(R.id.twoPlayerButton).performClick();
        GamersListPage players = next(menu, GamersListPage.class);
        ((ListView) players.findViewById(R.id.classmatesList)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return players;
    }

    /**
     * Asks the adapter for a new row, with no view to reuse, so the row's content comes from the
     * adapter's data even when that position is not laid out on screen.
     */
    static View friend(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * VK friends to tick within what is left of the fortnight's quota (none ticked is
     * refused), the message with the class ID, the wall post's preview, then the invite goes out
     * as a VK message and the post to the wall.
     */
    @Test
    public void inviteVkFriends() throws Exception {
        // Logging out first means vkSignIn starts from no VK session and signs in account 77001.
        com.vk.sdk.VKSdk.logout();
        GamersListPage players = invite();
        // The quota record must exist before SendInvitePage is built. With it, exactly one friend
        // can be ticked, so the counter reads 1/1 and the remainder is 0 after sending.
        app().dbProvider.addInviteControle(app().getUser_2().getId(), System.currentTimeMillis() - 1000, 28, 1);
        SendInvitePage page = next(players, SendInvitePage.class);
        AccountJobsTest.vkSignIn(page, 77001);
        ListView friends = (ListView) page.findViewById(R.id.friendsListView);
        // The stub returns three friends for this account; the row at position 1 is the one ticked
        // below.
        Wait.until("the VK friends", () -> friends.getAdapter().getCount() == 3);
        assertEquals("Оля Кузнецова", ((TextView) friend(friends, 1).findViewById(R.id.userName)).getText().toString());

        // With nobody ticked, the send button only raises the refusal toast and stays on the
        // friends list.
        page.sendAllInviteButton.performClick();
        assertEquals(page.getString(R.string.choose_who_need_send), ShadowToast.getTextOfLatestToast());
        friend(friends, 1).findViewById(R.id.sendInviteButton).performClick();
        assertEquals("1/1", page.inviteCountTv.getText().toString());
        // After the single allowed tick, the boxes of the other rows are disabled, so row 2 can't
        // be added.
        assertEquals(false, ((CheckBox) friend(friends, 2).findViewById(R.id.sendInviteButton)).isEnabled());

        // With one friend ticked, the same button now moves on to the message step.
        page.sendAllInviteButton.performClick();
        Wait.until("the message", () -> page.findViewById(R.id.inviteMessageET) != null);
        assertTrue(page.inviteSubTitleTV.getText().toString().endsWith(games.klassId));
        EditText message = (EditText) page.findViewById(R.id.inviteMessageET);
        // Appends the class ID so the sent message can later be matched by its ending.
        message.setText(message.getText() + " ID класса: " + games.klassId);
        page.findViewById(R.id.previewBoardMessage).performClick();
        Wait.until("the wall post's preview", () -> page.getSupportFragmentManager().findFragmentById(R.id.mainSendInviteContent) instanceof PreviewBoardPage);
        PreviewBoardPage preview = (PreviewBoardPage) page.getSupportFragmentManager().findFragmentById(R.id.mainSendInviteContent);
        // The preview's photo URL has no accessor, so it is read from the private field by
        // reflection; the wait ends once it points at the stub server's media path.
        java.lang.reflect.Field photo = PreviewBoardPage.class.getDeclaredField("minatureUrl");
        photo.setAccessible(true);
        Wait.until("the post's photo", () -> ((String) photo.get(preview)).startsWith("http://app.example/media/"));
        assertTrue(((TextView) page.findViewById(R.id.inviteToBoardMessage)).getText().toString().startsWith("Я учусь в ClassLife"));
        // On the preview, the button leads back to the message step rather than sending.
        page.sendAllInviteButton.performClick();
        Wait.until("back to the message", () -> page.findViewById(R.id.inviteMessageET) != null);

        // The third press sends; success shows as the dialog carrying the invite_successfully_sent
        // text.
        page.sendAllInviteButton.performClick();
        Wait.until("the invite sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && page.getString(R.string.invite_successfully_sent).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The wall post counts as done once the VK settings preferences hold lastPostWall.
        Wait.until("the wall post", () -> app().getSharedPreferences("com.alvotra.classlife.vksettings", 0).contains("lastPostWall"));
        JSONArray sent = StubClient.get("/stub/vk/sent").getJSONArray("data");
        JSONObject invite = null;
        JSONObject post = null;
        // Scans every call the stub logged and keeps the messages.send and wall.post calls made by
        // this account; the assertions below need both to be found.
        for (int i = 0; i < sent.length(); i++) {
            JSONObject s = sent.getJSONObject(i);
            if (s.getLong("from") == 77001 && s.getString("method").equals("messages.send")) invite = s;
            if (s.getLong("from") == 77001 && s.getString("method").equals("wall.post")) post = s;
        }
        // The message went to the one friend ticked earlier.
        assertEquals(77003, invite.getLong("to"));
        assertTrue(invite.getString("message").endsWith("ID класса: " + games.klassId));
        assertTrue(post.getString("message").startsWith("Я учусь в ClassLife"));
        // Sending used up the quota recorded at the start.
        assertEquals(0, app().dbProvider.getRemainderInvitesCount(app().getUser_2().getId()));
    }
}
