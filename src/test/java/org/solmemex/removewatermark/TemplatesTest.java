/*
 * Builds a two-layer watermark on a landscape photo and saves it twice under one name as a
 * template. It then opens the editor on a portrait photo, applies the first template, deletes both
 * and processes the result. The settings dialog is the hub: settings() opens it, saveTemplate and
 * templates act inside it, and My templates stays hidden while none exist. Layer positions from
 * the first editor are compared with the applied ones. Pixel regions of the processed portrait
 * photo show where the layers landed.
 */
package org.solmemex.removewatermark;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMark;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.components.widget.MotionView;
import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.components.widget.entity.ImageEntity;
import org.solmemex.removewatermark.components.widget.entity.TextEntity;
import org.solmemex.removewatermark.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.AddWatermarkTest.*;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Job 7: the editor's layers saved as a named template from the settings, listed, applied to
 * another photo, deleted, and the applied layers processed into the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {

    @Test
    public void saveListApplyDelete() throws Exception {
        device();
        // wide.png is dated a minute back, so the portrait photo made later sorts ahead of it.
        makePhoto("wide.png").setLastModified(System.currentTimeMillis() - 60000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_photo, EditMediaActivityAddWaterMark.class);
        click(editor, R.id.txt_add_text);
        enterText("Logo");
        addPrefabLogo(editor);
        MotionView motion = (MotionView) editor.findViewById(R.id.main_motion_view);
        // Dragging from (165,125) to (100,160) moves a layer before the positions are captured.
        drag(motion, 165, 125, 100, 160);
        // This list from the first editor is kept to compare layer positions once the template is
        // applied in the second.
        List<DurationSettings> layers = motion.getEntities();
        // Nothing saved yet, so no list to open.
        Dialog settings = settings(editor);
        assertEquals(View.GONE, settings.findViewById(R.id.btn_my_templates).getVisibility());
        saveTemplate(settings, "Mine");
        // A second save under the same name is stored as Mine_1, as the list shows below.
        saveTemplate(settings(editor), "Mine");
        click(editor, R.id.btn_back);

        // On a portrait photo the layers keep their places relative to the picture.
        File tall = camera("tall.png");
        // ffmpeg writes one 240x320 test-pattern frame, a portrait picture, which addMediaInfo
        // then registers with the host.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=240x320", "-frames:v", "1", tall.getPath());
        Host.addMediaInfo(tall);
        editor = openEditor(main, R.id.btn_add_to_photo, EditMediaActivityAddWaterMark.class);
        motion = (MotionView) editor.findViewById(R.id.main_motion_view);
        RecyclerView list = templates(settings(editor));
        assertEquals("Mine", name(list, 0));
        assertEquals("Mine_1", name(list, 1));
        listItem(list, 0).performClick();
        idle();
        List<DurationSettings> applied = motion.getEntities();
        assertEquals("Logo", ((TextEntity) applied.get(0)).getTextLayer().getText());
        assertTrue(applied.get(1) instanceof ImageEntity);
        for (int i = 0; i < 2; i++) {
            // Each applied layer's X and Y must match the saved one within 0.01.
            assertEquals(layers.get(i).getLayer().getX(), applied.get(i).getLayer().getX(), 0.01);
            assertEquals(layers.get(i).getLayer().getY(), applied.get(i).getLayer().getY(), 0.01);
        }

        // A long press offers to delete a template, and applies none.
        settings = settings(editor);
        list = templates(settings);
        for (String name : new String[]{"Mine", "Mine_1"}) {
            assertEquals(name, name(list, 0));
            // Each pass deletes the top row, so Mine goes first and Mine_1 then moves up to row 0.
            hold(listItem(list, 0));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_options_a).performClick();
            idle();
        }
        assertTrue(settings.isShowing());
        // Deleting templates leaves the two applied layers in place.
        assertEquals(2, applied.size());
        settings.dismiss();
        assertEquals(View.GONE, settings(editor).findViewById(R.id.btn_my_templates).getVisibility());

        // The applied text, a quarter down the middle, and logo, low on the left, are in the photo.
        File output = process(main, editor, "Images/com.solmemex.removewatermark_tall.png");
        byte[] before = rgb(tall, 0, 240, 320), after = rgb(output, 0, 240, 320);
        // The text region 100..140 by 72..88 must change by over 10, and the logo region 60..90 by
        // 200..225 by over 30. The top-right 170..240 by 0..60 must stay under 5.
        assertTrue(difference(before, after, 240, 100, 72, 140, 88) > 10);
        assertTrue(difference(before, after, 240, 60, 200, 90, 225) > 30);
        assertTrue(difference(before, after, 240, 170, 0, 240, 60) < 5);
    }

    /**
     * The user holds a finger on the view until it counts as a long press, then lifts it.
     */
    private static void hold(View view) {
        // The down event at time 0 and the up event at 1000 ms, with the looper advanced one
        // second between them, make the touch a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static Dialog settings(EditMediaActivityAddWaterMark editor) {
        click(editor, R.id.btn_settings);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Saving under a taken name adds a number to it.
     */
    private static void saveTemplate(Dialog settings, String name) {
        // The first button reveals the name field; the final one saves, and after idling the
        // dialog must be closed.
        settings.findViewById(R.id.btn_save_template).performClick();
        ((EditText) settings.findViewById(R.id.et_template_name)).setText(name);
        settings.findViewById(R.id.btn_save_template_final).performClick();
        idle();
        assertFalse(settings.isShowing());
    }

    private static RecyclerView templates(Dialog settings) {
        settings.findViewById(R.id.btn_my_templates).performClick();
        idle();
        // Pressing My templates fills the dialog's rv_logos list with the saved templates.
        return (RecyclerView) settings.findViewById(R.id.rv_logos);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) listItem(list, position).findViewById(R.id.txt_template)).getText().toString();
    }
}
