/*
 * Robolectric tests that drive the class photo grid and the photo viewer against the stub server
 * through StubClient. boardPhotos must run first in each test: it seeds a user, a class and a
 * board post carrying one uploaded file, signs in, and follows the class page's camera link into
 * ClassPhotosActivity. It also stores the user's token in elder, which boardFiles needs to read
 * the first post's files back from the server. Each test then checks the screens against that
 * server state.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Pictures;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The class board's photos: browse, add and remove. */
@RunWith(HostRunner.class)
public class PhotosTest extends HostTest {

    /**
     * Token returned by StubClient.newUser; it is empty until boardPhotos runs, and boardFiles
     * builds its URL from it.
     */
    String elder;

    /** The elder's class with a board holding one photo; the elder on the class page, on the board's photos. */
    ClassPhotosActivity boardPhotos() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        StubClient.newKlass(elder, "7А", "aaa", 101);
        // The upload's id goes into the post's files, so the board starts with exactly one photo.
        String photo = StubClient.upload(elder).getString("id");
        StubClient.post("/api/board?token=" + elder, "content", "Фото с экскурсии", "files", photo);
        signIn(elder);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // The camera link is clicked only after the page counts the seeded photo, so the photos
        // screen opens on a board already loaded.
        Wait.until("the board's photos", () -> ((TextView) page.findViewById(R.id.classPhotosCount)).getText().toString().equals("1"));
        page.findViewById(R.id.cameraLinearId).performClick();
        // The intent the page started is handed to buildActivity, so the photos screen gets the
        // extras the page put in.
        Intent open = AccountJobsTest.waitForStart(page, "the photos");
        return Robolectric.buildActivity(ClassPhotosActivity.class, open).setup().get();
    }

    JSONArray boardFiles() throws Exception {
        // Only one post exists, so entry 0 of the inner data array is the seeded post and its
        // files array lists the board's photos.
        return StubClient.get("/api/board?token=" + elder).getJSONObject("data").getJSONArray("data").getJSONObject(0).getJSONArray("files");
    }

    /** The board's photo opens in the viewer, which shows its place among the photos. */
    @Test
    public void browseBoardPhotos() throws Exception {
        ClassPhotosActivity photos = boardPhotos();
        GridView grid = (GridView) photos.findViewById(R.id.class_photos_gridView_id);
        assertEquals(1, grid.getAdapter().getCount());
        // From here on, starting an activity that no declared activity resolves throws instead of
        // passing silently.
        shadowOf(photos.getApplication()).checkActivities(true);
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(photos).getNextStartedActivity();
        BrowsePhotoActivity viewer = Robolectric.buildActivity(BrowsePhotoActivity.class, view).setup().get();
        // The counter reads position over total, so the single photo shows as 1/1.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.currImgPosAndImagesCount)).getText().toString());
    }

    /** The elder adds a gallery photo to the board, then removes it in the viewer, which keeps the one left when turned. */
    @Test
    public void addAndRemoveABoardPhoto() throws Exception {
        ClassPhotosActivity photos = boardPhotos();
        shadowOf(photos).clickMenuItem(R.id.ac_new);
        Pictures.pickFromGallery(photos, R.id.pickPhoto);
        // Polls the server until the added picture shows up as a second file on the same post.
        Wait.until("the board with two photos", () -> boardFiles().length() == 2);
        GridView grid = (GridView) photos.findViewById(R.id.class_photos_gridView_id);
        Wait.until("two photos shown", () -> grid.getAdapter().getCount() == 2);
        // Adding a photo must leave the post's text as it was.
        assertEquals("Фото с экскурсии", StubClient.get("/api/board?token=" + elder).getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("content"));

        grid.performItemClick(null, 1, 1);
        org.robolectric.android.controller.ActivityController<BrowsePhotoActivity> screen =
                Robolectric.buildActivity(BrowsePhotoActivity.class, shadowOf(photos).getNextStartedActivity()).setup();
        BrowsePhotoActivity viewer = screen.get();
        // The viewer gets every photo in the items extra; entry 1 is the one clicked, kept to
        // check that it is the one removed.
        String shown = ((com.alvotra.classlife.entities.ImageItem) viewer.getIntent().getParcelableArrayListExtra("items").get(1)).getId();
        shadowOf(viewer).clickMenuItem(R.id.ac_delete);
        viewer.findViewById(R.id.deleteBrowsedPhoto).performClick();
        Wait.until("the board with one photo", () -> boardFiles().length() == 1);
        // The file left on the server must be the other photo, not the one shown when delete was
        // confirmed.
        assertEquals(false, boardFiles().getJSONObject(0).getString("id").equals(shown));
        TextView count = (TextView) viewer.findViewById(R.id.currImgPosAndImagesCount);
        Wait.until("the viewer with one photo", () -> count.getText().toString().equals("1/1"));
        // turned after the deletion, the viewer shows the photo that is left
        screen.recreate();
        // After recreation the counter still reads 1/1, so the viewer has not brought back the
        // deleted photo.
        assertEquals("1/1", ((TextView) screen.get().findViewById(R.id.currImgPosAndImagesCount)).getText().toString());
    }
}
