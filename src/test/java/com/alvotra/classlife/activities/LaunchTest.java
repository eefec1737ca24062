/*
 * Checks the first launch for a new visitor. ClassPage, only created, starts MainActivity, and the
 * welcome screen built from that intent shows the total user count read from the stub server's
 * settings. One user is registered first so the count is not empty.
 */
package com.alvotra.classlife.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.alvotra.classlife.testing.HostRunner;

@RunWith(HostRunner.class)
public class LaunchTest {

    /** The launcher sends a new visitor to the welcome screen, which shows how many use the app. */
    @Test
    public void launcherShowsTheWelcomeScreenWithTheUserCount() throws Exception {
        StubClient.newUser(StubClient.newEmail(), "secret1", "Аня");
        // The expected text comes from the server rather than a fixed number, so users made by
        // other tests don't change the result.
        String total = String.valueOf(StubClient.get("/api/settings").getJSONObject("data").getInt("totalUsers"));

        ClassPage page = Robolectric.buildActivity(ClassPage.class).create().get();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView count = (TextView) welcome.findViewById(R.id.studentsCount);
        Wait.until("the user count", () -> count.getText().toString().equals(total));
    }
}
