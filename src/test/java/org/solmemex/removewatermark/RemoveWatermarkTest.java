/*
 * Drives the remove-watermark flow end to end under Robolectric. Each test builds the home screen,
 * opens the editor on a generated video or photo, and checks the exported file or the editor's
 * result. The video and photo tests share removeArea, which opens the editor with a chosen tool
 * and, for video only, sets a custom time range and slow speed. It then saves, lets processing
 * finish and returns the export file. setUp calls device() first, so every test starts from the
 * same device setup.
 */
package org.solmemex.removewatermark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.TextureView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.solmemex.removewatermark.activity.EditMediaRemoveWaterMarkActivity;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.dialogs.VideoSettingsDialog;
import org.solmemex.removewatermark.fragment.MediaPreviewFragment;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Jobs 3 and 4: from the home screen, pick the media in the app's gallery, draw an area over the
 * watermark, and process it into the export folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveWatermarkTest {

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void video() throws Exception {
        File input = makeVideo("clip.mp4");
        // The video entry uses the delogo tool, which blurs the drawn area; the photo test passes
        // the crop tool instead.
        File output = removeArea(R.id.btn_remove_from_video, "Videos", "clip.mp4", R.id.img_delogo);
        // Both files are sampled at 1.6 s as 320x240 RGB, a time after the half-way start of the
        // custom range, so the blurred area is present in the output frame.
        byte[] before = rgb(input, 1.6, 320, 240), after = rgb(output, 1.6, 320, 240);
        // The drawn area, 20..120 x 20..80 on the preview, is blurred away; the rest stays.
        assertTrue(difference(before, after, 320, 40, 40, 150, 100) > 10);
        // A corner rectangle well away from the drawn area must change by under 5, so the blur
        // does not spread over the frame.
        assertTrue(difference(before, after, 320, 220, 150, 310, 230) < 5);
        // The time range starts half way, so earlier frames keep the area.
        assertTrue(difference(rgb(input, 0.3, 320, 240), rgb(output, 0.3, 320, 240), 320, 40, 40, 150, 100) < 5);
    }

    @Test
    public void photo() throws Exception {
        makePhoto("shot.png");
        File output = removeArea(R.id.btn_remove_from_photo, "Images", "shot.png", R.id.img_crop);
        // The photo is shown at its own size, so the area drawn is the picture kept.
        assertEquals("100", Host.probe(output).get("width"));
        assertEquals("60", Host.probe(output).get("height"));
    }

    @Test
    public void previewKeepsPlaceWhenRecreated() throws Exception {
        makeVideo("clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditMediaRemoveWaterMarkActivity editor = openEditor(main, R.id.btn_remove_from_video, EditMediaRemoveWaterMarkActivity.class);
        // The fragment reference is taken before recreate and its view is read again afterwards,
        // so the assertions expect the same fragment instance to hold the rebuilt preview.
        Fragment preview = editor.getSupportFragmentManager().findFragmentByTag(MediaPreviewFragment.class.getName());
        SeekBar seek = (SeekBar) editor.findViewById(R.id.media_seek_bar);
        // Dragging from x=1 to the bar's middle must leave the progress above 500 before the
        // screen is rebuilt.
        drag(seek, 1, seek.getHeight() / 2, seek.getWidth() / 2, seek.getHeight() / 2);
        idle();
        int place = seek.getProgress();
        assertTrue(place > 500);
        // Turned, the screen is made again; its new preview shows the same place.
        editor.recreate();
        idle();
        // The rebuilt TextureView needs a surface before the preview can load and seek, so one is
        // supplied and the looper is run.
        surface((TextureView) preview.getView().findViewById(R.id.texture_view));
        idle();
        // The restored progress must be within 50 of the place saved before recreate.
        assertEquals(place, ((SeekBar) preview.getView().findViewById(R.id.media_seek_bar)).getProgress(), 50);
    }

    @Test
    public void mediaNotLoaded() throws Exception {
        // Save before the preview has loaded the video returns it with no area.
        EditMediaRemoveWaterMarkActivity editor = editor(makeVideo("clip.mp4")).get();
        // Save is clicked right after setup with no surface given, so the preview has not loaded
        // the video yet.
        click(editor, R.id.tv_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // An unreadable video: its alert shows, and turning the device closes the screen as OK would.
        File junk = camera("junk.mp4");
        // A file of 1000 zero bytes gives a video the editor cannot read, which brings up the
        // invalid-media alert.
        Files.write(junk.toPath(), new byte[1000]);
        ActivityController<EditMediaRemoveWaterMarkActivity> controller = editor(junk);
        assertEquals(Host.app().getString(R.string.error_message_invalid_media),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString());
        // recreate rebuilds the activity while the alert is showing, and isFinishing shows the
        // screen closed itself.
        assertTrue(controller.recreate().get().isFinishing());
    }

    /**
     * Builds the editor directly from an Intent carrying a GalleryContentModel whose ContentPath
     * is the file, bypassing the home screen; setup() runs it up to resumed.
     */
    private static ActivityController<EditMediaRemoveWaterMarkActivity> editor(File file) {
        GalleryContentModel media = new GalleryContentModel();
        media.ContentPath = file.getPath();
        return Robolectric.buildActivity(EditMediaRemoveWaterMarkActivity.class,
                new Intent(Host.app(), EditMediaRemoveWaterMarkActivity.class).putExtra(Constants.IntentData, media)).setup();
    }

    /**
     * entry is the home-screen button, folder the export subfolder, name the input file's name,
     * and tool the editor button used for drawing.
     */
    private File removeArea(int entry, String folder, String name, int tool) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditMediaRemoveWaterMarkActivity editor = edit(main, entry, tool);
        if (entry == R.id.btn_remove_from_video) {
            // Custom duration is turned on before the timeline drag, which moves the range start
            // to the timeline's middle.
            click(editor, R.id.txt_custom_duration);
            View timeline = editor.findViewById(R.id.v_timeline);
            drag(timeline, 1, timeline.getHeight() / 2, timeline.getWidth() / 2, timeline.getHeight() / 2);
            click(editor, R.id.btn_settings);
            Dialog settings = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(VideoSettingsDialog.class.getName())).getDialog();
            ((RadioButton) settings.findViewById(R.id.rb_slow_speed)).setChecked(true);
            settings.findViewById(R.id.btn_done).performClick();
            // Done on the dialog stores the chosen speed in preferences, read back here as the
            // slow constant.
            assertEquals(Constants.ConstantSelectedSpeedSlow, AppUtils.loadPreference(Constants.PreferenceVideoSelectedSpeed, 0));
        }
        // save returns the processing screen and finish lets it complete; only after that does the
        // export file exist.
        finish(save(main, editor));
        // Exported names are the package name, an underscore and the input's name, inside Videos
        // or Images under the export directory.
        File output = new File(AppUtils.getExportDirectory(main), folder + "/com.solmemex.removewatermark_" + name);
        assertTrue(output.exists());
        return output;
    }
}
