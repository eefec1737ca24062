package com.alvotra.classlife.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.alvotra.classlife.testing.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AccountJobsTest {

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }

    private static ClassmateApplication app() {
        return (ClassmateApplication) RuntimeEnvironment.getApplication();
    }

    /** J3: a user with an account and a class signs in by email and lands on the class page. */
    @Test
    public void signInWithEmailOpensTheClassPage() throws Exception {
        String email = StubClient.newEmail();
        String token = StubClient.newUser(email, "secret1", "Вова");
        StubClient.newKlass(token, "7Б", "pass", 101);

        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) login.findViewById(R.id.loginNameEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passEditText)).setText("secret1");
        login.findViewById(R.id.enterToSystem).performClick();

        Wait.until("the class page", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ClassPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Вова", app().getUser_2().getName());
        assertEquals("7Б", app().getCurrClass().getName());
    }
}
