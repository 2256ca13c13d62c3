package org.solmemex.removewatermark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

import com.solmemex.removewatermark.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.solmemex.removewatermark.activity.EditMediaRemoveWaterMarkActivity;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaGalleryActivity;
import org.solmemex.removewatermark.activity.MediaProcessingActivity;
import org.solmemex.removewatermark.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test media made by Debian's ffmpeg, and the user's and host's parts of a device the tests play.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /**
     * Storage mounted, its permission granted and the media provider installed, as on a device.
     */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.installMediaProvider();
        // FileProvider keeps the roots it read, with an earlier test's storage folder, for good.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static File camera(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * A 2 second 320x240 test-pattern video with sound.
     */
    public static File makeVideo(String name) throws Exception {
        File file = camera(name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath());
        Host.addMediaInfo(file);
        return file;
    }

    /**
     * A 320x240 test-pattern photo.
     */
    public static File makePhoto(String name) throws Exception {
        File file = camera(name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", file.getPath());
        Host.addMediaInfo(file);
        return file;
    }

    public static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        if (process.waitFor() != 0) throw new IllegalStateException(output);
    }

    /**
     * The frame at the given second of a photo or video as 8-bit RGB, row by row, at the given size.
     */
    public static byte[] rgb(File file, double second, int width, int height) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", file.getPath(), "-frames:v", "1",
                "-vf", "scale=" + width + ":" + height, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] data = readBytes(process.getInputStream());
        process.waitFor();
        return data;
    }

    /**
     * Mean absolute difference of two RGB frames over a rectangle.
     */
    public static double difference(byte[] a, byte[] b, int width, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                for (int c = 0; c < 3; c++) {
                    int i = (y * width + x) * 3 + c;
                    sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
                }
            }
        }
        return sum / (3.0 * (right - left) * (bottom - top));
    }

    /**
     * The host gives a preview's TextureView its surface, as the display does.
     */
    public static void surface(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /**
     * The user drags a finger over the view, from one point to another.
     */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * The activity that was started from the given one, created and shown as the system does.
     */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The system hands a finished activity's result back to the one that started it.
     */
    public static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * The user picks an entry of the shown chooser or list dialog.
     */
    public static void chooseInDialog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * The user taps the item of a RecyclerView at the given position.
     */
    public static View listItem(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static MediaProcessingActivity process(MainActivity main, int entry) {
        return save(main, edit(main, entry, R.id.img_delogo));
    }

    /**
     * The user picks the newest media for the entry in the app's gallery and draws an area over the
     * watermark in the editor with the tool (delogo or crop).
     */
    public static EditMediaRemoveWaterMarkActivity edit(MainActivity main, int entry, int tool) {
        EditMediaRemoveWaterMarkActivity editor = openEditor(main, entry, EditMediaRemoveWaterMarkActivity.class);
        click(editor, tool);
        drag(editor.findViewById(R.id.overlay_view), 20, 20, 120, 80);
        return editor;
    }

    /**
     * The user takes the home screen's entry, picks the newest media in the app's gallery, and the
     * editor opens on it, its video preview given a surface.
     */
    public static <T extends Activity> T openEditor(MainActivity main, int entry, Class<T> type) {
        click(main, entry);
        chooseInDialog(0);
        MediaGalleryActivity gallery = started(main, MediaGalleryActivity.class);
        listItem((RecyclerView) gallery.findViewById(R.id.rv_media_gallery), 0).performClick();
        returnResult(main, gallery);
        T editor = started(main, type);
        if (editor.findViewById(R.id.texture_view) != null) {
            surface((TextureView) editor.findViewById(R.id.texture_view));
        }
        idle();
        return editor;
    }

    public static MediaProcessingActivity save(MainActivity main, Activity editor) {
        click(editor, R.id.tv_save);
        returnResult(main, editor);
        return started(main, MediaProcessingActivity.class);
    }

    /**
     * The service runs until the screen shows Done.
     */
    public static void finish(MediaProcessingActivity processing) throws Exception {
        Host.runStartedServices();
        Host.idleUntil(() -> processing.findViewById(R.id.btn_done).isShown(), 60000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static String read(InputStream in) throws Exception {
        return new String(readBytes(in));
    }

    static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
        return out.toByteArray();
    }
}
