/*
 * Robolectric tests of the settings screen a class member opens from the class page's drawer,
 * checked against the stub server and the app's stored state. openSettings must run first: it
 * creates a class owner and a class, has a second user join with the class password, signs that
 * user in, waits for the realtime socket, and opens drawer row 10 until SettingsFragment fills the
 * content frame. It keeps that user's email and token for later calls. tapSetting then clicks a
 * settings row by position, and confirm accepts the latest dialog. Each test checks the intent the
 * page starts, the app's current user or class, and what the server now reports.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.AccountJobsTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import com.alvotra.classlife.R;
import com.alvotra.classlife.fragments.SettingsFragment;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;
import com.alvotra.classlife.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings a classmate reaches from the class page's menu, and being signed out elsewhere. */
@RunWith(HostRunner.class)
public class SettingsJobsTest extends HostTest {

    /**
     * Used again to sign the same user in from the server side, which should end the session on
     * the device.
     */
    private String email;
    /**
     * The signed-in member's token, used for server checks after the UI acts.
     */
    private String token;

    /** A classmate (not the elder) on the class page, online, with the settings open. */
    private ClassPage openSettings() throws Exception {
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Староста");
        // The join URL needs the class id from this response and the same password given here.
        String id = StubClient.newKlass(elder, "6А", "aaa", 101).getString("id");
        email = StubClient.newEmail();
        token = StubClient.newUser(email, "secret1", "Петя");
        StubClient.get("/api/klass/join/" + id + "?password=aaa&token=" + token);
        signIn(token);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // Leaving the class goes over the realtime channel, so the socket must be online before
        // settings are used.
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 10, 10);
        Wait.until("the settings", () -> page.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        return page;
    }

    private static void tapSetting(ClassPage page, int position) {
        // Precondition: the settings fragment must be in the content frame with its view created,
        // or this chain fails.
        ListView list = (ListView) page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.settingsListView);
        // Position and id are both the row index.
        list.performItemClick(null, position, position);
    }

    /**
     * Accepts the most recent dialog; the cast fails if that dialog is not an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Switching off private-message notifications reaches the server and is kept on the device. */
    @Test
    public void notificationSwitchIsSaved() throws Exception {
        ClassPage page = openSettings();
        ListView list = (ListView) page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.settingsListView);
        // Row 3 is rendered afresh through the adapter, so the switch is found without the list
        // having laid out its children.
        Switch privateMessages = (Switch) list.getAdapter().getView(3, null, list).findViewById(R.id.push_settings_button);
        boolean before = privateMessages.isChecked();
        privateMessages.performClick();
        // The server keeps the flag as 0 or 1: a switch that was on before the click must read 0,
        // and one that was off must read 1.
        Wait.until("the server's flag", () -> StubClient.me(token).getInt("notifyOnPrivateMessages") == (before ? 0 : 1));
        // The device copy is the static Settings field, which must end as the opposite of the
        // starting state.
        Wait.until("the device's flag", () -> Settings.notifyOnPrivateMessages == !before);
    }

    /** A classmate leaves the class over the realtime channel and is back at the class choice. */
    @Test
    public void leaveTheClass() throws Exception {
        ClassPage page = openSettings();
        // Row 10 is the leave-class item, which asks for confirmation first.
        tapSetting(page, 10);
        confirm();
        assertEquals(MainClassHandlerPage.class.getName(), waitForStart(page, "the class choice").getComponent().getClassName());
        // The app's current class is cleared at once, while the server may drop the member later,
        // hence the wait.
        assertNull(app().getCurrClass());
        Wait.until("the server to drop the member", () -> !StubClient.me(token).has("klass"));
    }

    /** Log out ends the server session and forgets the user. */
    @Test
    public void logOut() throws Exception {
        ClassPage page = openSettings();
        // Row 11 is log out, also behind a confirmation dialog.
        tapSetting(page, 11);
        confirm();
        Intent next = waitForStart(page, "the welcome screen");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(app().getUser_2());
        // The old token no longer works: the server answers with errors instead of the user.
        assertEquals(true, StubClient.get("/api/user/me?token=" + token).has("errors"));
    }

    /** The help item opens the help page with its questions and answers. */
    @Test
    public void helpPage() throws Exception {
        ClassPage page = openSettings();
        // Row 1 opens the help page.
        tapSetting(page, 1);
        Intent next = waitForStart(page, "the help page");
        assertEquals(HelpPage.class.getName(), next.getComponent().getClassName());
        HelpPage help = Robolectric.buildActivity(HelpPage.class, next).setup().get();
        // Help is a bundled HTML asset loaded into the WebView.
        assertEquals("file:///android_asset/faqrules/help.html",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());
    }

    /** Signing in on another device ends this session: the welcome screen says why. */
    @Test
    public void secondSignInEndsThisSession() throws Exception {
        ClassPage page = openSettings();
        // Signing in with the same credentials on the server stands for a sign-in from another
        // device.
        StubClient.post("/api/user/auth", "email", email, "password", "secret1");
        Intent next = waitForStart(page, "the welcome screen");
        // The welcome screen is told through this extra why the session ended.
        assertEquals(true, next.getBooleanExtra("fromConCurrLogin", false));
        assertNull(app().getUser_2());
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // If no alert was shown, null is compared with the title string and the assertion fails.
        assertEquals(welcome.getString(R.string.concurrent_login_title),
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
