/*
 * Drives the account screens against the server reached through StubClient: sign-in, sign-up,
 * password restore, the profile form, VK sign-in and the forced-update prompt. Each test makes
 * fresh server data, builds a screen with Robolectric, types into fields and clicks buttons. It
 * then waits for a toast, a field error or a started activity, and checks the application's stored
 * state and the server's records. Other tests in this package reuse several of the static helpers.
 */
package com.alvotra.classlife.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.alvotra.classlife.testing.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class AccountJobsTest extends HostTest {

    /**
     * Casts Robolectric's current application to ClassmateApplication, which gives access to the
     * user, class and device token that the screens store there.
     */
    static ClassmateApplication app() {
        return (ClassmateApplication) RuntimeEnvironment.getApplication();
    }

    /** A wrong password is refused; the right one signs in, and a user with a class lands on the class page. */
    @Test
    public void signInWithEmailOpensTheClassPage() throws Exception {
        // A fresh email per test keeps users apart on the shared server. newUser returns the
        // user's token, which newKlass then uses to make a class named 7Б for that user.
        String email = StubClient.newEmail();
        String token = StubClient.newUser(email, "secret1", "Вова");
        StubClient.newKlass(token, "7Б", "pass", 101);

        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) login.findViewById(R.id.loginNameEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passEditText)).setText("secret2");
        login.findViewById(R.id.enterToSystem).performClick();
        // The test needs the user-not-found toast before it tries the right password. Only the
        // latest toast's text is compared.
        Wait.until("the wrong password", () -> login.getString(R.string.user_not_found_message).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.passEditText)).setText("secret1");
        login.findViewById(R.id.enterToSystem).performClick();

        // peek leaves the intent in the queue, so the next line can take it off and check which
        // activity was started.
        Wait.until("the class page", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ClassPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Вова", app().getUser_2().getName());
        assertEquals("7Б", app().getCurrClass().getName());
        // The push registration run at start-up must have left a device token. The server must
        // hold the same token for this email.
        assertEquals(false, app().getDeviceToken().isEmpty());
        assertEquals(app().getDeviceToken(), StubClient.get("/stub/device?email=" + email).getString("data"));
    }

    static void type(android.app.Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /**
     * Waits by peeking and then takes the intent off the queue, so a later call sees only
     * activities started after this one.
     */
    static Intent waitForStart(android.app.Activity act, String what) {
        Wait.until(what, () -> shadowOf(act).peekNextStartedActivity() != null);
        return shadowOf(act).getNextStartedActivity();
    }

    /** A new user signs up by email and is taken to fill in their profile; a taken email is refused. */
    @Test
    public void registerWithEmailOpensTheProfileForm() throws Exception {
        String email = StubClient.newEmail();
        RegisterUser reg = Robolectric.buildActivity(RegisterUser.class).setup().get();
        type(reg, R.id.loginNameEditText, email);
        type(reg, R.id.passEditText, "secret1");
        reg.findViewById(R.id.registerUserButton).performClick();
        Intent next = waitForStart(reg, "the profile form");
        assertEquals(ProfilePage.class.getName(), next.getComponent().getClassName());
        // The account exists on the server: the token the app stored after sign-up fetches a
        // profile with the same email.
        assertEquals(email, StubClient.me(app().getUser_2().getUserToken()).getString("email"));

        RegisterUser again = Robolectric.buildActivity(RegisterUser.class).setup().get();
        type(again, R.id.loginNameEditText, email);
        type(again, R.id.passEditText, "secret2");
        again.findViewById(R.id.registerUserButton).performClick();
        // A second sign-up with the same email and another password must bring up the email-taken
        // toast.
        Wait.until("the refusal", () -> again.getString(R.string.email_already_taken).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An unknown email is refused; a forgotten password is replaced with the code the server mailed, and the new one signs in. */
    @Test
    public void restorePasswordWithTheMailedCode() throws Exception {
        String email = StubClient.newEmail();
        StubClient.newUser(email, "secret1", "Катя");

        RestorePassPage restore = Robolectric.buildActivity(RestorePassPage.class).setup().get();
        // A second freshly made email belongs to no user, so asking for a code for it must give
        // the not-registered toast.
        type(restore, R.id.userEmailEditText, StubClient.newEmail());
        restore.findViewById(R.id.sendCodeToEmailButton).performClick();
        Wait.until("the unknown email", () -> restore.getString(R.string.email_not_reged).equals(ShadowToast.getTextOfLatestToast()));
        type(restore, R.id.userEmailEditText, email);
        restore.findViewById(R.id.sendCodeToEmailButton).performClick();
        Intent next = waitForStart(restore, "the code form");
        assertEquals(FinishRestorePassPage.class.getName(), next.getComponent().getClassName());

        JSONArray mails = StubClient.get("/stub/outbox?email=" + email).getJSONArray("data");
        // Takes the code from the last mail in the server's outbox list for this email.
        String code = mails.getJSONObject(mails.length() - 1).getString("code");
        FinishRestorePassPage finish = Robolectric.buildActivity(FinishRestorePassPage.class, next).setup().get();
        // The wrong code can never equal the mailed one. It is 000000, or 111111 when the mailed
        // code is itself 000000.
        type(finish, R.id.receivedCodeEditText, "000000".equals(code) ? "111111" : "000000");
        type(finish, R.id.passEditText, "newsecret");
        finish.findViewById(R.id.restoreAccountButton).performClick();
        // A rejected code shows as an error on the code field, not as a toast.
        Wait.until("the wrong code", () -> ((EditText) finish.findViewById(R.id.receivedCodeEditText)).getError() != null);

        type(finish, R.id.receivedCodeEditText, code);
        finish.findViewById(R.id.restoreAccountButton).performClick();
        assertEquals(LoginPage.class.getName(), waitForStart(finish, "the sign-in page").getComponent().getClassName());
        // Signing in at the server with the new password must give a reply without an errors key,
        // which shows the password was replaced.
        assertEquals(false, StubClient.post("/api/user/auth", "email", email, "password", "newsecret").has("errors"));
    }

    /** Signs the app in as the user of the token, as a finished sign-in leaves it. */
    static void signIn(String token) throws Exception {
        org.json.JSONObject me = StubClient.me(token);
        // The profile fetched by token is parsed with the app's JsonUtils and stored in the
        // application. Screens then open as for a signed-in user without going through LoginPage.
        app().setUser(com.alvotra.classlife.utils.JsonUtils.parseUserJson(me, app(), app()));
    }

    /** After sign-up the user gives their name and an avatar from the gallery; both reach the server. */
    @Test
    public void fillTheProfileWithNameAndAvatar() throws Exception {
        // Unlike newUser, this creates the account with only an email and a password, so the
        // profile form has no name to start from.
        String token = StubClient.post("/api/user", "email", StubClient.newEmail(), "password", "secret1").getString("token");
        signIn(token);
        // comingFrom carries the ordinal of REGISTRATION. With it, the form is expected to hand on
        // to MainClassHandlerPage when done.
        Intent start = new Intent(app(), ProfilePage.class).putExtra("comingFrom", com.alvotra.classlife.entities.ComingFrom.REGISTRATION.ordinal());
        ProfilePage profile = Robolectric.buildActivity(ProfilePage.class, start).setup().get();

        profile.findViewById(R.id.readyEditProfBtn).performClick();
        // The error is read straight after the click, so the empty-name check must set it
        // synchronously.
        assertEquals(profile.getString(R.string.not_epmty_profile_name), ((EditText) profile.findViewById(R.id.editStudNameET)).getError().toString());

        profile.findViewById(R.id.imgProfile).performClick();
        com.alvotra.classlife.testing.Pictures.pickFromGallery(profile, R.id.pickPhoto);
        // ProfilePage's private chosenImage field is read by reflection. Its turning non-null is
        // the sign that the picked picture has been taken in.
        Wait.until("the chosen avatar", () -> {
            java.lang.reflect.Field f = ProfilePage.class.getDeclaredField("chosenImage");
            f.setAccessible(true);
            return f.get(profile) != null;
        });
        type(profile, R.id.editStudNameET, "Лена Соколова");
        profile.findViewById(R.id.readyEditProfBtn).performClick();
        Intent next = waitForStart(profile, "the class choice");
        assertEquals(MainClassHandlerPage.class.getName(), next.getComponent().getClassName());
        org.json.JSONObject me = StubClient.me(token);
        assertEquals("Лена Соколова", me.getString("displayName"));
        // The avatar reached the server: the profile's photo URL starts with the server's media
        // path.
        assertEquals(true, me.getString("photo").startsWith("http://app.example/media/"));
    }

    /**
     * VK's sign-in page (the stand-in's /stub/vk/login) hands its token to the VK SDK's own
     * dialog; a first VK sign-in makes a new user and asks for their profile.
     */
    @Test
    public void signInWithVk() throws Exception {
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The VK button starts the VK SDK's activity for a result. vkSignIn plays it through for
        // VK user 77002 and hands the result back to MainActivity.
        welcome.findViewById(R.id.enterWithVkButtton).performClick();
        vkSignIn(welcome, 77002);

        Intent next = waitForStart(welcome, "the profile form");
        assertEquals(ProfilePage.class.getName(), next.getComponent().getClassName());
        // The extra must equal VK_AUTH's ordinal. The default of -1 makes a missing extra fail.
        assertEquals(com.alvotra.classlife.entities.ComingFrom.VK_AUTH.ordinal(), next.getIntExtra("comingFrom", -1));
        assertEquals(false, StubClient.me(app().getUser_2().getUserToken()).has("errors"));
    }

    /** Once a newer version is out, the next screen asks to update, and only the store button leaves. */
    @Test
    public void updatePrompt() throws Exception {
        // Tells the server that version 2 is out. The finally block sets it back to 1 so later
        // tests on the same server do not get the prompt.
        StubClient.get("/stub/release?version=2");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The wait ends once 2 is stored under appVersionAndroid in the vksettings
            // preferences, before the next screen is built and checks it.
            Wait.until("the new version", () -> app().getSharedPreferences("com.alvotra.classlife.vksettings", 0).getInt("appVersionAndroid", 0) == 2);
            LoginPage next = Robolectric.buildActivity(LoginPage.class).setup().get();
            android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(next.getString(R.string.goto_play_alert_title), shadowOf(prompt).getTitle().toString());
            // The prompt cannot be cancelled, so the positive store button is the only way out of
            // it.
            assertEquals(false, shadowOf(prompt).isCancelable());
            prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The store button must start an intent whose data is the market link for this
            // package.
            assertEquals("market://details?id=com.alvotra.classlife", waitForStart(next, "the store").getDataString());
        } finally {
            StubClient.get("/stub/release?version=1");
        }
    }

    /** The VK sign-in that the activity started: the VK account agrees on VK's page, and the result goes back to the activity. */
    static void vkSignIn(android.app.Activity from, long vkUserId) throws Exception {
        // Takes the request the activity started for a result. The next plain started activity is
        // also taken off its queue, so a later waitForStart sees only what the sign-in starts.
        org.robolectric.shadows.ShadowActivity.IntentForResult toVk = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        // The VK SDK's activity is built from the very intent the app sent, so it runs the app's
        // own request.
        com.vk.sdk.VKServiceActivity vk = Robolectric.buildActivity(com.vk.sdk.VKServiceActivity.class, toVk.intent).setup().get();

        // Gets an access token and a user id for vkUserId from the server.
        org.json.JSONObject agreed = StubClient.get("/stub/vk/login?user_id=" + vkUserId);
        // The SDK's dialog holds a WebView. Its client is handed the blank.html redirect with the
        // token in the fragment, as if the VK page had loaded it.
        android.webkit.WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://oauth.vk.com/blank.html#access_token="
                + agreed.getString("access_token") + "&user_id=" + agreed.getString("user_id") + "&expires_in=0");
        Wait.until("the VK sign-in to finish", vk::isFinishing);
        // Passes the VK activity's result code and intent back to the starting activity as its
        // activity result.
        shadowOf(from).receiveResult(toVk.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
    }

    private static android.webkit.WebView findWebView(android.view.View v) {
        // Searches the view tree depth-first and returns the first WebView found, or null when
        // there is none under v.
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
