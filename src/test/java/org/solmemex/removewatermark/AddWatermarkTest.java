/*
 * Drives the watermark editor through Robolectric as a user would, with native graphics so bitmaps
 * really render. Each test creates its media with ffmpeg, works the editor by clicks, dialogs and
 * synthetic touch events, then runs processing and compares RGB frames of input and output over
 * pixel rectangles given as left, top, right and bottom in a 320-wide frame.
 */
package org.solmemex.removewatermark;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMark;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaGalleryActivity;
import org.solmemex.removewatermark.activity.MediaProcessingActivity;
import org.solmemex.removewatermark.components.widget.MotionView;
import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.components.widget.entity.TextEntity;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.model.Font;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Jobs 5 and 6: from the home screen, pick the media, add text or image watermarks in the editor
 * and process them into the export folder. The editor's canvas shows the 320x240 media at its own
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddWatermarkTest {

    private MainActivity main;

    @Before
    public void setUp() {
        device();
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void text() throws Exception {
        File input = makeVideo("clip.mp4");
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_video, EditMediaActivityAddWaterMark.class);
        click(editor, R.id.txt_add_text);
        // The add-text button shows the text dialog; enterText types into it, and the new entity
        // is the motion view's first.
        enterText("Hi");
        MotionView motion = (MotionView) editor.findViewById(R.id.main_motion_view);
        TextEntity text = (TextEntity) motion.getEntities().get(0);
        assertEquals("Hi", text.getTextLayer().getText());
        // A double tap on the text opens it for editing.
        PointF center = text.absoluteCenter();
        // Two down-up pairs 100 ms apart at the text's centre, close enough together to count as a
        // double tap under the default 300 ms timeout.
        for (int tap = 0; tap < 2; tap++) {
            motion.dispatchTouchEvent(MotionEvent.obtain(0, tap * 100, MotionEvent.ACTION_DOWN, center.x, center.y, 0));
            motion.dispatchTouchEvent(MotionEvent.obtain(0, tap * 100 + 50, MotionEvent.ACTION_UP, center.x, center.y, 0));
        }
        enterText("Hello World");
        assertEquals("Hello World", text.getTextLayer().getText());
        // Shown for the first second only.
        click(editor, R.id.text_entity_duration);
        Dialog duration = ShadowDialog.getLatestDialog();
        ((EditText) duration.findViewById(R.id.et_end_seconds)).setText("1");
        // The seconds typed into et_end_seconds become the entity's end time on Done.
        duration.findViewById(R.id.btn_done).performClick();

        File output = process(main, editor, "Videos/com.solmemex.removewatermark_clip.mp4");
        byte[] before = rgb(input, 0, 320, 240), after = rgb(output, 0, 320, 240);
        // The text sits centred a quarter down the frame, and is gone after its first second.
        assertTrue(difference(before, after, 320, 130, 50, 190, 70) > 10);
        // The bottom half, rows 120-240, stays as it was, so the text drew nowhere else.
        assertTrue(difference(before, after, 320, 0, 120, 320, 240) < 5);
        // At 1.5 s, past the one-second end, the same rectangle matches the input again.
        assertTrue(difference(rgb(input, 1.5, 320, 240), rgb(output, 1.5, 320, 240), 320, 130, 50, 190, 70) < 5);
    }

    @Test
    public void durationKeptWhenRecreated() throws Exception {
        makeVideo("clip.mp4");
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_video, EditMediaActivityAddWaterMark.class);
        click(editor, R.id.txt_add_text);
        enterText("Hi");
        DurationSettings text = ((MotionView) editor.findViewById(R.id.main_motion_view)).getEntities().get(0);
        // Turned while the time range is open, the screen is made again; Done still sets it.
        click(editor, R.id.text_entity_duration);
        // The activity is rebuilt while the time-range dialog is open; the test checks that Done
        // in the dialog found afterwards still sets the entity fetched before.
        editor.recreate();
        idle();
        Dialog duration = ShadowDialog.getLatestDialog();
        ((EditText) duration.findViewById(R.id.et_end_seconds)).setText("1");
        duration.findViewById(R.id.btn_done).performClick();
        // One second is stored as 1000 milliseconds.
        assertEquals(1000, text.endTime);
    }

    @Test
    public void textTools() throws Exception {
        makePhoto("shot.png");
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_photo, EditMediaActivityAddWaterMark.class);
        click(editor, R.id.txt_add_text);
        enterText("Hi");
        // Photos have no time range.
        assertEquals(View.GONE, editor.findViewById(R.id.text_entity_duration).getVisibility());
        MotionView motion = (MotionView) editor.findViewById(R.id.main_motion_view);
        TextEntity text = (TextEntity) motion.getSelectedEntity();
        Font font = text.getTextLayer().getFont();

        click(editor, R.id.text_entity_font_change);
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 7 of FontProvider's list is "serif" (0 is sans-serif, 6 sans-serif-smallcaps).
        fonts.performItemClick(fonts.getAdapter().getView(7, null, fonts), 7, 7);
        assertEquals("serif", font.getTypeface());
        click(editor, R.id.text_entity_color_change);
        // Swatches are picked by list position; position 7 here sets the text colour, and position
        // 0 in the shadow dialog gives white.
        pickColour(7);
        assertEquals(Color.parseColor("#BF3246"), font.getColor());
        click(editor, R.id.text_entity_shadow);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chk_apply_shadow)).setChecked(true);
        pickColour(0);
        assertTrue(font.ApplyShadow);
        assertEquals(Color.WHITE, font.ShadowColor);
        int width = text.getWidth();
        // One step up widens the text; one step down restores the same width, as decreaseSize only
        // clamps when the size would fall below one step.
        click(editor, R.id.text_entity_font_size_increase);
        assertTrue(text.getWidth() > width);
        click(editor, R.id.text_entity_font_size_decrease);
        assertEquals(width, text.getWidth());
        ((SeekBar) editor.findViewById(R.id.sk_opacity)).setProgress(100);
        assertEquals(100, font.getOpacity());
        click(editor, R.id.rotate_text_entity);
        assertTrue(text.getLayer().isFlipped());

        // The flip_text_entity button adds a copy, selects it and places it to the right of the
        // original, as the first corner points show.
        click(editor, R.id.flip_text_entity);
        List<DurationSettings> entities = motion.getEntities();
        TextEntity clone = (TextEntity) entities.get(1);
        assertSame(clone, motion.getSelectedEntity());
        assertEquals("Hi", clone.getTextLayer().getText());
        assertTrue(clone.getPoints().get(0).x > text.getPoints().get(0).x);
        // A tap where only the first text lies selects it; to front puts it over the clone.
        PointF corner = text.getPoints().get(0);
        // The 2-pixel offset from the first corner keeps the tap inside the first text and, with
        // the copy shifted right, outside the copy.
        motion.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, corner.x + 2, corner.y + 2, 0));
        motion.dispatchTouchEvent(MotionEvent.obtain(0, 1050, MotionEvent.ACTION_UP, corner.x + 2, corner.y + 2, 0));
        assertSame(text, motion.getSelectedEntity());
        click(editor, R.id.reset_text_entity_rotation);
        // Moving to front puts the text after the copy in the list, at index 1.
        assertSame(text, entities.get(1));
        click(editor, R.id.text_entity_delete);
        // Deleting removes the selected text, leaving the copy alone at index 0.
        assertEquals(1, entities.size());
        assertSame(clone, entities.get(0));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_main).getVisibility());

        PointF center = clone.absoluteCenter();
        twist(motion, center.x, center.y + 4, 30);
        // Layer keeps rotation in 0-360, so 30 reads back directly; the delta of 1 allows for
        // rounding in the gesture.
        assertEquals(30, clone.getLayer().getRotationInDegrees(), 1);
    }

    @Test
    public void image() throws Exception {
        File input = makeVideo("clip.mp4");
        File red = camera("red.png"), gif = camera("logo.gif");
        // hstack joins the red and blue 32x64 frames into one 64x64 image, red on the left.
        ffmpeg("-f", "lavfi", "-i", "color=red:size=32x64", "-f", "lavfi", "-i", "color=blue:size=32x64",
                "-filter_complex", "hstack", "-frames:v", "1", red.getPath());
        // Five frames of a 48x48 blue square: one second at 5 frames per second.
        ffmpeg("-f", "lavfi", "-i", "color=blue:size=48x48:rate=5", "-t", "1", gif.getPath());
        // Dating red.png a minute back makes logo.gif the newest file, so in the newest-first
        // gallery the GIF is position 0 and red.png position 1.
        red.setLastModified(System.currentTimeMillis() - 60000);
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_video, EditMediaActivityAddWaterMark.class);
        MotionView motion = (MotionView) editor.findViewById(R.id.main_motion_view);

        // Each lands in the middle, half the canvas high: the picked image, red on its left and
        // blue on its right, goes flipped to the top left, the GIF logo to the top right, the
        // prefab logo to the bottom.
        pickImage(editor, 1);
        // Drags start 5 pixels right of and below the canvas centre 160,120, so this moves the
        // image by -100,-60 to a centre of 60,60; at 120 pixels high the square image spans 0-120
        // both ways.
        drag(motion, 165, 125, 65, 65);
        click(editor, R.id.rotate_image_entity);
        pickImage(editor, 0);
        // GIF logos have no opacity control.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.ll_opacity).getVisibility());
        // Moved by +100,-60 to 260,60; the 48x48 GIF scaled to 120 high spans x 200-320.
        drag(motion, 165, 125, 265, 65);
        addPrefabLogo(editor);
        // The prefab logo moves down 60 to a centre of 160,180.
        drag(motion, 165, 125, 165, 185);

        File output = process(main, editor, "Videos/com.solmemex.removewatermark_clip.mp4");
        byte[] before = rgb(input, 0, 320, 240), after = rgb(output, 0, 320, 240);
        assertTrue(difference(before, after, 320, 10, 10, 110, 110) > 30);
        // Byte offset of pixel x=30, y=60 in a 320-wide frame of 3 bytes per pixel: (60*320+30)*3
        // = 57690. It lies in the left half of the flipped image, which now shows the blue half.
        int left = (60 * 320 + 30) * 3;
        assertTrue((after[left + 2] & 0xff) > (after[left] & 0xff) + 100);
        assertTrue(difference(before, after, 320, 210, 10, 310, 110) > 30);
        assertTrue(difference(before, after, 320, 140, 160, 180, 200) > 30);
        // Columns 125-195 sit between the left image, ending at 120, and the GIF, starting at 200,
        // so the frame is unchanged there.
        assertTrue(difference(before, after, 320, 125, 10, 195, 110) < 5);
    }

    @Test
    public void lostImageIsReported() throws Exception {
        makeVideo("clip.mp4");
        File red = camera("red.png");
        ffmpeg("-f", "lavfi", "-i", "color=red:size=64x64", "-frames:v", "1", red.getPath());
        EditMediaActivityAddWaterMark editor = openEditor(main, R.id.btn_add_to_video, EditMediaActivityAddWaterMark.class);
        pickImage(editor, 0);
        // The picked image is gone from storage before the job runs.
        assertTrue(red.delete());
        MediaProcessingActivity processing = save(main, editor);
        // Waits up to 60 s for each service thread, so the job has ended before the error dialog
        // is read.
        for (Thread worker : Host.runStartedServices()) worker.join(60000);
        idle();
        assertEquals(main.getString(R.string.error_message_processing_media),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString());
        // Confirming the error dialog finishes the processing screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_positive).performClick();
        assertTrue(processing.isFinishing());
    }

    /**
     * The user adds an image through the chooser and the app's gallery, newest first.
     */
    private static void pickImage(EditMediaActivityAddWaterMark editor, int position) {
        click(editor, R.id.txt_add_image);
        // The chooser's first option leads to the app's gallery.
        chooseInDialog(0);
        MediaGalleryActivity gallery = started(editor, MediaGalleryActivity.class);
        listItem((RecyclerView) gallery.findViewById(R.id.rv_media_gallery), position).performClick();
        returnResult(editor, gallery);
    }

    /**
     * The user types into the shown text dialog and confirms.
     */
    static void enterText(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The AppCompat dialog's custom panel holds the view given to setView; in TextInputDialog
        // that is its only child, the EditText.
        ViewGroup view = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) view.getChildAt(0)).setText(value);
        // The positive button hands the text to TextInputDialog's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The first prefab logo, picked from the editor's settings.
     */
    static void addPrefabLogo(EditMediaActivityAddWaterMark editor) {
        click(editor, R.id.btn_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_prefab_logos).performClick();
        idle();
        listItem((RecyclerView) settings.findViewById(R.id.rv_prefab_logo), 0).performClick();
        idle();
    }

    static File process(MainActivity main, EditMediaActivityAddWaterMark editor, String name) throws Exception {
        finish(save(main, editor));
        return new File(AppUtils.getExportDirectory(main), name);
    }

    private static void pickColour(int position) {
        RecyclerView colours = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_colors);
        listItem(colours, position).findViewById(R.id.txt_color).performClick();
        idle();
    }

    /**
     * Two fingers on either side of a point turn by the given angle.
     */
    private static void twist(View view, float x, float y, float degrees) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
        }
        // Marks the event as belonging to pointer index 1, the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        for (int step = 0; step < actions.length; step++) {
            // Angle per step, for 30 degrees: 0, 0, 15, 30 and 45 for the five events; the fingers
            // only turn after both are down.
            double angle = Math.toRadians(degrees * Math.max(0, step - 1) / 2);
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // Finger 0 sits 10 pixels before the point along the angle and finger 1 sits 10
                // pixels after it, 20 apart.
                coords[i].x = x + (i * 2 - 1) * 10 * (float) Math.cos(angle);
                coords[i].y = y + (i * 2 - 1) * 10 * (float) Math.sin(angle);
            }
            // The first DOWN has one pointer; every later event carries both.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 2000 + step * 10, actions[step], step == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A single-pointer UP ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
