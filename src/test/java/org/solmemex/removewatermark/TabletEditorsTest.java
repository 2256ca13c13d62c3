/*
 * Runs the tablet editors under the sw600dp-w960dp-h600dp qualifier. Each editor opens with an
 * instruction and no media, and a gallery list in the same window supplies the item. setUp builds
 * one home screen per test and keeps it in main. save uses main to receive the editor's result and
 * to read the processing intent it starts. The list, longPress and titles helpers are shared with
 * GalleryTest, and long-press options are chosen by index.
 */
package org.solmemex.removewatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMarkTablets;
import org.solmemex.removewatermark.activity.EditMediaActivityRemoveWaterMarkTablets;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaProcessingActivity;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.Fixtures.*;
import static org.solmemex.removewatermark.GalleryTest.list;
import static org.solmemex.removewatermark.GalleryTest.longPress;
import static org.solmemex.removewatermark.GalleryTest.titles;

/**
 * Job 13: on a tablet the editors open with no item, and the gallery beside them loads the
 * picked one; its long press offers delete, share, rename and more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class TabletEditorsTest {

    /**
     * The home screen that starts the editors and receives their results.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        device();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void removeWatermark() throws Exception {
        File video = makeVideo("clip.mp4");
        // A file placed in the app's videos directory must not appear in the list, which still
        // shows only "clip".
        Files.copy(video.toPath(), new File(AppUtils.getVideosDirectory(main), "done.mp4").toPath());
        click(main, R.id.btn_remove_from_video);
        EditMediaActivityRemoveWaterMarkTablets editor = started(main, EditMediaActivityRemoveWaterMarkTablets.class);
        // Titles are file names without extension.
        pick(editor, Arrays.asList("clip"), 0);
        // The texture view gets a surface so the delogo tool and the overlay drag act on a loaded
        // preview.
        surface((TextureView) editor.findViewById(R.id.texture_view));
        idle();
        click(editor, R.id.img_delogo);
        // Dragging from (20,20) to (120,80) draws one area, hence a single WatermarkArea entry.
        drag(editor.findViewById(R.id.overlay_view), 20, 20, 120, 80);
        click(editor, R.id.tv_save);
        EditMediaModel model = save(editor);
        assertEquals(video.getAbsolutePath(), model.EditingMedia.ContentPath);
        assertEquals(1, model.WatermarkArea.size());
    }

    @Test
    public void addWatermark() throws Exception {
        File[] photos = {makePhoto("old.png"), makePhoto("new.png")};
        // Dating old.png 100 seconds back makes new.png the newer, so the list reads new, old and
        // position 1 picks old.
        photos[0].setLastModified(System.currentTimeMillis() - 100000);
        Files.copy(photos[1].toPath(), new File(AppUtils.getImagesDirectory(main), "done.png").toPath());
        click(main, R.id.btn_add_to_photo);
        EditMediaActivityAddWaterMarkTablets editor = started(main, EditMediaActivityAddWaterMarkTablets.class);
        pick(editor, Arrays.asList("new", "old"), 1);
        click(editor, R.id.txt_add_text);

        // The gallery's long press: share, rename (a taken name refused), more, delete.
        RecyclerView list = list(editor.getWindow().getDecorView());
        // longPress(list, 0, n) long-presses row 0 and takes option n: here 1 is share, 2 rename,
        // 3 more and 0 delete.
        longPress(list, 0, 1);
        Intent share = shadowOf(editor).getNextStartedActivity();
        // The started intent is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        longPress(list, 0, 2);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) input.findViewById(R.id.et_input);
        // old.png is already taken, so the dialog sets an error on the field instead of renaming.
        name.setText("old.png");
        input.findViewById(R.id.btn_positive).performClick();
        assertEquals(main.getString(R.string.message_duplicate_file_name), name.getError().toString());
        name.setText("renamed.png");
        input.findViewById(R.id.btn_positive).performClick();
        File renamed = new File(photos[1].getParent(), "renamed.png");
        // The rename moves the file on disk, and the row shows the new name in the same place.
        assertTrue(renamed.exists() && !photos[1].exists());
        assertEquals(Arrays.asList("renamed", "old"), titles(list));
        longPress(list, 0, 3);
        assertEquals("market", shadowOf(editor).getNextStartedActivity().getData().getScheme());
        longPress(list, 0, 0);
        // btn_options_a confirms the delete; idling lets it finish before the file and the rows
        // are checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_options_a).performClick();
        idle();
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("old"), titles(list));

        click(editor, R.id.tv_save);
        Intent result = shadowOf(editor).getResultIntent();
        // The saved model still points at old.png, the item picked at position 1, though the other
        // photo was renamed and deleted.
        assertEquals(photos[0].getAbsolutePath(), save(editor).EditingMedia.ContentPath);
        // The result extra holds one layer, the text added earlier.
        assertEquals(1, ((ArrayList<?>) result.getSerializableExtra("IntentDataEntitiesData")).size());
    }

    @Test
    public void quickPickAndGoneFiles() throws Exception {
        File[] videos = {makeVideo("a.mp4"), makeVideo("b.mp4")};
        videos[0].setLastModified(System.currentTimeMillis() - 100000);
        click(main, R.id.btn_remove_from_video);
        EditMediaActivityRemoveWaterMarkTablets editor = started(main, EditMediaActivityRemoveWaterMarkTablets.class);
        // A second pick before the preview has its surface: the preview then loads that one.
        pick(editor, Arrays.asList("b", "a"), 0);
        RecyclerView list = list(editor.getWindow().getDecorView());
        // Row 1 is a.mp4, clicked while the first pick still waits for a surface.
        listItem(list, 1).performClick();
        idle();
        surface((TextureView) editor.findViewById(R.id.texture_view));
        idle();
        // The seek bar's max must be 2000 within 100, matching the loaded clip.
        assertEquals(2000, ((SeekBar) editor.findViewById(R.id.media_seek_bar)).getMax(), 100);

        // Files gone from disk offer Delete only, which takes their rows away, down to none.
        for (File video : videos) {
            assertTrue(video.delete());
        }
        // With both files gone, each long press takes row 0 through option 0, its only one, so two
        // presses empty the list.
        longPress(list, 0, 0);
        longPress(list, 0, 0);
        assertEquals(Arrays.asList(), titles(list));
    }

    /**
     * The editor starts with no item and its instruction shown; the user picks one in the gallery
     * beside it, which lists the given names, newest first.
     */
    private static void pick(Activity editor, java.util.List<String> names, int position) {
        assertTrue(editor.findViewById(R.id.txt_tablet_instruction).isShown());
        assertFalse(editor.findViewById(R.id.tv_save).isShown());
        RecyclerView list = list(editor.getWindow().getDecorView());
        assertEquals(names, titles(list));
        listItem(list, position).performClick();
        idle();
        assertFalse(editor.findViewById(R.id.txt_tablet_instruction).isShown());
        assertTrue(editor.findViewById(R.id.tv_save).isShown());
    }

    /**
     * The editor's result reaches the home screen, which starts processing with the edited model.
     */
    private EditMediaModel save(Activity editor) {
        // The editor's result goes back to main, which must start MediaProcessingActivity with the
        // model under the extra key read below.
        returnResult(main, editor);
        Intent processing = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaProcessingActivity.class.getName(), processing.getComponent().getClassName());
        return (EditMediaModel) processing.getSerializableExtra("IntentData Remove WaterMark");
    }
}
