package com.alvotra.classlife.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/** The user taking a picture from the gallery, as the image chooser's popup offers. */
public final class Pictures {
    private Pictures() {
    }

    /** A small picture in the gallery. */
    public static File galleryPicture(Activity act) throws Exception {
        File f = File.createTempFile("gallery", ".jpg", act.getCacheDir());
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Picks "from the gallery" in the image chooser popup the last tap opened, and answers the
     * gallery with the picture.
     */
    public static void pickFromGallery(Activity act, int pickItemId) throws Exception {
        android.widget.PopupMenu framework = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (framework != null) {
            shadowOf(framework).getOnMenuItemClickListener().onMenuItemClick(framework.getMenu().findItem(pickItemId));
        } else {
            throw new AssertionError("no popup menu is open");
        }
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).getNextStartedActivity();
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPicture(act))));
    }
}
