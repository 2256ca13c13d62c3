/*
 * Drives the app's media gallery the way a user would, using Robolectric activities on a device
 * prepared by device(), with real files made by ffmpeg in the camera folder and copies placed in
 * the app's export folders. pickMedia opens the gallery from the home screen's chooser to check
 * which media it offers, in what order and what a pick returns, then starts it bare as a
 * GET_CONTENT would. myGallery browses the export folder through its folder screen and runs each
 * long-press option: open, share, rename, delete and more. The static helpers lay out the
 * RecyclerView before reading rows, so rows are inspected only after listItem measures it.
 */
package org.solmemex.removewatermark;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.solmemex.removewatermark.activity.ImagePreviewActivity;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaGalleryActivity;
import org.solmemex.removewatermark.activity.VideoPlayerActivity;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Jobs 2 and 9: picking media in the app's own gallery, and the user's gallery over the export
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() {
        // Each test needs mounted storage, granted permissions and a FileProvider cache emptied of
        // an earlier test's storage roots, so it runs before every test.
        device();
    }

    @Test
    public void pickMedia() throws Exception {
        File video = makeVideo("clip.mp4");
        // The three camera photos get their modification times set further down; the exported
        // copies made next keep the current time and would lead a newest-first list if they were
        // offered.
        File[] photos = {makePhoto("old.png"), makePhoto("new.png"), makePhoto("mid.jpg")};
        // The newest files of all are ones the app exported; they are never offered.
        Files.copy(photos[0].toPath(), new File(AppUtils.getImagesDirectory(Host.app()), "done.png").toPath());
        Files.copy(video.toPath(), new File(AppUtils.getVideosDirectory(Host.app()), "done.mp4").toPath());
        // All three times come from one reading of the clock: old is 300000 ms back, mid 200000
        // and new 100000, so newest first reads new, mid, old.
        long now = System.currentTimeMillis();
        photos[0].setLastModified(now - 300000);
        photos[1].setLastModified(now - 100000);
        photos[2].setLastModified(now - 200000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_remove_from_photo);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's first entry must be the app's own gallery, because chooseInDialog(0)
        // relies on that position.
        assertEquals(main.getString(R.string.all_media_selector_name), chooser.getListView().getAdapter().getItem(0).toString());
        chooseInDialog(0);
        MediaGalleryActivity gallery = started(main, MediaGalleryActivity.class);
        // Only the camera photos are listed, newest first and shown without their extensions; the
        // clip and the exported done.png are left out.
        assertEquals(Arrays.asList("new", "mid", "old"), titles(gallery));
        // Row 1 is mid.jpg, and its details text must carry the 320x240 size that makePhoto gave
        // it.
        assertTrue(((TextView) listItem(list(gallery), 1).findViewById(R.id.txt_details)).getText().toString().contains(" | 320x240 | "));
        listItem(list(gallery), 1).performClick();
        // A pick comes back as a serialized GalleryContentModel under this exact extra key, and
        // row 1 maps to photos[2].
        GalleryContentModel picked = (GalleryContentModel) shadowOf(gallery).getResultIntent().getSerializableExtra("IntentData Remove WaterMark");
        assertEquals(photos[2].getAbsolutePath(), picked.ContentPath);

        // Started with no media type, as another app's GET_CONTENT does: the folder screen first.
        gallery = Robolectric.buildActivity(MediaGalleryActivity.class, new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        // An intent with no media type shows the folder screen first instead of a list.
        assertTrue(gallery.findViewById(R.id.ll_folder_selection).isShown());
        // Button 0 is videos; only clip appears, because done.mp4 sits in the export folder.
        folder(gallery, 0);
        assertEquals(Arrays.asList("clip"), titles(gallery));
        listItem(list(gallery), 0).performClick();
        picked = (GalleryContentModel) shadowOf(gallery).getResultIntent().getSerializableExtra("IntentData Remove WaterMark");
        assertEquals(video.getAbsolutePath(), picked.ContentPath);
        // makeVideo encodes 2 seconds, so the picked duration must be 2000 ms, give or take 100.
        assertEquals(2000, picked.DurationInMillis, 100);
    }

    @Test
    public void myGallery() throws Exception {
        File camera = makeVideo("camera.mp4");
        // The exported video carries the app's prefix, but the list below shows only clip, so the
        // title drops both the prefix and the extension.
        File video = new File(AppUtils.getVideosDirectory(Host.app()), "com.solmemex.removewatermark_clip.mp4");
        Files.copy(camera.toPath(), video.toPath());
        // b.png is a second copy of the photo, so that the rename further down can try a name that
        // is already taken.
        File photo = new File(AppUtils.getImagesDirectory(Host.app()), "a.png"), taken = new File(photo.getParent(), "b.png");
        Files.copy(makePhoto("x.png").toPath(), photo.toPath());
        Files.copy(photo.toPath(), taken.toPath());
        // Setting a.png 100 s in the future makes it the newest photo, so it is row 0 in the
        // photos list.
        photo.setLastModified(System.currentTimeMillis() + 100000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_my_gallery);
        MediaGalleryActivity gallery = started(main, MediaGalleryActivity.class);
        assertTrue(gallery.findViewById(R.id.ll_folder_selection).isShown());
        folder(gallery, 0);
        assertEquals(Arrays.asList("clip"), titles(gallery));

        // Open: the chooser offers the app's own player, which gets the file.
        listItem(list(gallery), 0).performClick();
        // Entry 0 of the open chooser is the app's own player for a video, and its image preview
        // for a photo.
        chooseInDialog(0);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The player receives a URI whose path ends in the export Videos folder and the file's
        // name.
        assertTrue(open.getData().getPath().endsWith("/Videos/" + video.getName()));

        // Back returns to the folder screen, and button 1 switches to the photos.
        click(gallery, R.id.btn_back);
        folder(gallery, 1);
        assertEquals(Arrays.asList("a", "b"), titles(gallery));
        listItem(list(gallery), 0).performClick();
        chooseInDialog(0);
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        // Share: a chooser of ACTION_SEND with the file.
        longPress(gallery, 0, 1);
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Images/a.png"));

        // Rename: a taken name is refused with its message, a free one renames the file.
        longPress(gallery, 0, 2);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) input.findViewById(R.id.et_input);
        name.setText("b.png");
        input.findViewById(R.id.btn_positive).performClick();
        // A taken name sets this error on the field, and the dialog stays open with the file
        // untouched.
        assertEquals(gallery.getString(R.string.message_duplicate_file_name), name.getError().toString());
        assertTrue(input.isShowing() && photo.exists());
        // The spaces around the name are trimmed, because the file that results is c.png.
        name.setText(" c.png ");
        input.findViewById(R.id.btn_positive).performClick();
        idle();
        File renamed = new File(photo.getParent(), "c.png");
        assertTrue(!input.isShowing() && renamed.exists() && !photo.exists());
        // The list refreshes in place, with the renamed row still first.
        assertEquals(Arrays.asList("c", "b"), titles(gallery));

        // Delete: confirmed, the file and its row are gone.
        longPress(gallery, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(gallery.getString(R.string.message_delete_video_confirmation), "c"),
                ((TextView) confirm.findViewById(R.id.txt_message)).getText().toString());
        // btn_options_a confirms the delete, and idle lets the removal and the list refresh run.
        confirm.findViewById(R.id.btn_options_a).performClick();
        idle();
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("b"), titles(gallery));

        // More options: the maker's video app, or its store page when it is not installed.
        longPress(gallery, 0, 3);
        assertEquals("market://details?id=com.solmemex.videosalon", shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    @Test
    public void storageRefused() {
        // device() granted the write permission; taking it back here makes the gallery load
        // nothing.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        // Nothing is loaded, and the back key still leaves.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    /**
     * Finds the list from any root view; the overload below passes the decor view of the window.
     */
    static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.rv_media_gallery);
    }

    static RecyclerView list(MediaGalleryActivity gallery) {
        return list(gallery.getWindow().getDecorView());
    }

    /**
     * The names the list shows, top down.
     */
    static List<String> titles(RecyclerView list) {
        // Each row is laid out through listItem at 480x800 before it is read, and rows without a
        // name view are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = (TextView) listItem(list, i).findViewById(R.id.txt_mediaName);
            if (name != null) titles.add(name.getText().toString());
        }
        return titles;
    }

    private static List<String> titles(MediaGalleryActivity gallery) {
        return titles(list(gallery));
    }

    /**
     * The user taps the folder screen's videos (0) or photos (1) button.
     */
    private static void folder(MediaGalleryActivity gallery, int button) {
        // The index picks a child of the folder layout; performClick returns true only if a
        // listener took the click, so the assert catches a dead button.
        assertTrue(((ViewGroup) gallery.findViewById(R.id.ll_folder_selection)).getChildAt(button).performClick());
        idle();
    }

    /**
     * The user long-presses a list item and picks an option: delete, share, rename, more.
     */
    static void longPress(RecyclerView list, int position, int option) {
        // The long click must be handled; idle lets its option dialog show before the option is
        // picked by index.
        assertTrue(listItem(list, position).performLongClick());
        idle();
        chooseInDialog(option);
    }

    private static void longPress(MediaGalleryActivity gallery, int position, int option) {
        longPress(list(gallery), position, option);
    }
}
