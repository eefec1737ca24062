/*
 * Launches the app from its package's launch intent and follows each activity that finishes while
 * starting another, stopping at the first one that stays open. It then pauses for three seconds,
 * prints every visible non-empty text under that activity's window and saves a PNG of the window.
 * open builds each activity up to visible only if it did not finish in onCreate. print walks the
 * view tree depth-first and skips hidden subtrees.
 */
package com.alvotra.classlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the manifest's launcher activity, following the screens it
 * hands on to, against the stand-in server; prints the visible texts of the screen it settles
 * on and saves a screenshot as target/screen.png. Run by the README's start command.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        // The loop follows a hand-off only while the current screen is finishing.
        // getNextStartedActivity runs first in the condition, so the started intent is taken off
        // the queue even when the loop then stops.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null && screen.isFinishing(); ) {
            screen = open(next);
        }
        // The condition becomes true only once the clock passes the deadline, so this is a fixed
        // three-second pause before the texts and screenshot are taken.
        long settle = System.currentTimeMillis() + 3000;
        Wait.until("the screen to settle", () -> System.currentTimeMillis() > settle);

        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size. The NATIVE graphics mode on the class is
        // what lets draw put real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        File out = new File("target/screen.png");
        try (FileOutputStream png = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // as Android does, an activity that finishes in onCreate goes no further
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        return c.get();
    }

    private static void print(View v) {
        // A hidden view hides its whole subtree, so the walk returns before visiting any of its
        // children.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
