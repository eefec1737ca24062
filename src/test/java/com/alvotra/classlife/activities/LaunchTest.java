package com.alvotra.classlife.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherSendsALoggedOutUserToTheWelcomeScreen() {
        ClassPage page = Robolectric.buildActivity(ClassPage.class).create().get();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Добро пожаловать", welcome.getSupportActionBar().getTitle().toString());
    }
}
