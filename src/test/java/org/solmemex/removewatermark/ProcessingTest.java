/*
 * Runs the processing screen end to end: the editor draws a delogo area on camera media, saving
 * returns to the home screen, which starts MediaProcessingActivity, and Host.runStartedServices
 * runs the started services on worker threads. The tests then check the screen's progress text and
 * notifications, the output named PREFIX plus the input name in the export Videos folder, stopping
 * mid-way, completion with share and reprocess, the overwrite or save-as-new choice, and a message
 * for a damaged input. mediaProbe calls MetadataRetrievalService directly and reads what it sends
 * back through pending results, which HostShadowPendingIntent.delivered records in order.
 */
package org.solmemex.removewatermark;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.solmemex.removewatermark.activity.EditMediaRemoveWaterMarkActivity;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaProcessingActivity;
import org.solmemex.removewatermark.dialogs.VideoSettingsDialog;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.host.HostShadowPendingIntent;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaMetaData;
import org.solmemex.removewatermark.services.MetadataRetrievalService;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Job 8, the processing screen reached from the home screen through the gallery and the editor,
 * and job 14, the media probe service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

    /**
     * Output files are this prefix plus the input's file name, for example clip.mp4 becomes PREFIX
     * + "clip.mp4".
     */
    private static final String PREFIX = "com.solmemex.removewatermark_";

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void progressAndStop() throws Exception {
        File input = camera("long.mp4");
        // A 120 second 640x360 clip with the ultrafast preset is quick to make, yet long enough to
        // process that progress and stopping can be observed.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=10", "-t", "120", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", input.getPath());
        Host.addMediaInfo(input);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditMediaRemoveWaterMarkActivity editor = edit(main, R.id.btn_remove_from_video, R.id.img_delogo);
        // The slowest speed, chosen in the video settings, keeps FFmpeg busy long enough to watch.
        click(editor, R.id.btn_settings);
        View settings = editor.getSupportFragmentManager().findFragmentByTag(VideoSettingsDialog.class.getName()).getView();
        settings.findViewById(R.id.rb_super_slow_speed).performClick();
        settings.findViewById(R.id.btn_done).performClick();
        MediaProcessingActivity processing = save(main, editor);
        // The worker threads are kept so the first one can be joined after the stop.
        List<Thread> workers = Host.runStartedServices();
        ProgressBar bar = processing.findViewById(R.id.prgb);
        // Waits for up to 60000 ms until the progress bar moves past 0.
        Host.idleUntil(() -> bar.getProgress() > 0, 60000);
        // The percent text has one decimal, as in "12.5% done".
        assertTrue(text(processing, R.id.txt_progress_percent).matches("\\d+\\.\\d% done"));
        Notification progress = notifications(main).getNotification(Constants.VideoProcessingNotificationId);
        assertEquals("Processing media", progress.extras.getString(Notification.EXTRA_TITLE));
        File output = new File(AppUtils.getExportDirectory(main), "Videos/" + PREFIX + "long.mp4");
        // The output file is already on disk while the processing runs.
        assertTrue(output.exists());

        click(processing, R.id.btn_back);
        assertEquals(processing.getString(R.string.message_stop_media_processing), dialogText());
        // btn_options_a confirms the stop question.
        tap(R.id.btn_options_a);
        // FFmpeg quits long before the two minutes would be done; the screen closes.
        workers.get(0).join(20000);
        assertFalse(workers.get(0).isAlive());
        idle();
        assertTrue(processing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(processing).getResultCode());
        // A cancelled job leaves no partial output and no notification.
        assertFalse(output.exists());
        assertTrue(notifications(main).getAllNotifications().isEmpty());
    }

    @Test
    public void completionShareAndReprocess() throws Exception {
        makeVideo("clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaProcessingActivity processing = process(main, R.id.btn_remove_from_video);
        // finish runs the services and waits until the Done button shows.
        finish(processing);
        File output = new File(AppUtils.getExportDirectory(main), "Videos/" + PREFIX + "clip.mp4");
        assertEquals("clip is ready.", text(processing, R.id.txt_progress_percent));
        Notification done = notifications(main).getNotification(Constants.VideoProcessedNotificationId);
        assertEquals("clip is ready.", done.extras.getString(Notification.EXTRA_TEXT));
        // When the job ends, the processed notification replaces the progress one.
        assertNull(notifications(main).getNotification(Constants.VideoProcessingNotificationId));

        // Share with another app: the chooser is handed the processed file.
        assertTrue(processing.findViewById(R.id.layout_watch_and_share).findViewWithTag("other").isShown());
        processing.findViewById(R.id.layout_watch_and_share).findViewWithTag("other").performClick();
        Intent send = shadowOf(processing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI must open to the processed file itself, checked by matching its byte
        // count.
        assertEquals(output.length(), Fixtures.readBytes(main.getContentResolver().openInputStream(stream)).length);
        // Back from the chooser the screen resumes: the job stays counted once, the screen done.
        ReflectionHelpers.callInstanceMethod(processing, "onPostResume");
        assertEquals(1, AppUtils.loadPreference("PreferenceTotalVideosConverted", 0));
        assertFalse(processing.findViewById(R.id.btn_back).isShown());

        // Reprocess: the home screen opens the editor again, on the processed file.
        ((ViewGroup) processing.findViewById(R.id.ll_reprocess)).getChildAt(0).performClick();
        returnResult(main, processing);
        EditMediaRemoveWaterMarkActivity editor = started(main, EditMediaRemoveWaterMarkActivity.class);
        assertEquals(output.getPath(), ((GalleryContentModel) editor.getIntent().getSerializableExtra(Constants.IntentData)).ContentPath);
        assertTrue(notifications(main).getAllNotifications().isEmpty());
    }

    @Test
    public void overwriteOrSaveAsNew() throws Exception {
        makeVideo("clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File videos = new File(AppUtils.getExportDirectory(main), "Videos"), first = new File(videos, PREFIX + "clip.mp4");
        finish(process(main, R.id.btn_remove_from_video));

        // The first output already exists, so a second run asks whether to overwrite it;
        // btn_options_b saves it as clip1.
        MediaProcessingActivity again = process(main, R.id.btn_remove_from_video);
        assertEquals(main.getString(R.string.message_overwrite), dialogText());
        tap(R.id.btn_options_b);
        finish(again);
        List<String> both = Arrays.asList(PREFIX + "clip.mp4", PREFIX + "clip1.mp4");
        // File.list gives no fixed order, so the names are sorted before comparing.
        assertEquals(both, sorted(videos.list()));

        long before = first.lastModified();
        again = process(main, R.id.btn_remove_from_video);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chk_remember_choice)).setChecked(true);
        tap(R.id.btn_options_a);
        finish(again);
        assertEquals(both, sorted(videos.list()));
        assertTrue(first.lastModified() > before);

        // Remembered: no question, the file is overwritten again.
        finish(process(main, R.id.btn_remove_from_video));
        assertEquals(both, sorted(videos.list()));
    }

    @Test
    public void damagedInputMessage() throws Exception {
        File input = makeVideo("clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaProcessingActivity processing = process(main, R.id.btn_remove_from_video);
        // Half of the file is lost on storage after it was picked.
        new RandomAccessFile(input, "rw").setLength(input.length() / 2);
        for (Thread worker : Host.runStartedServices()) worker.join(60000);
        idle();
        assertEquals(main.getString(R.string.error_message_corrupted_video), dialogText());
        // The dialog's positive button closes the processing screen.
        tap(R.id.rl_btn_positive);
        assertTrue(processing.isFinishing());
    }

    /**
     * Nothing in the app starts the probe; the test is its requester.
     */
    @Test
    public void mediaProbe() throws Exception {
        File clip = camera("dated.mp4");
        ffmpeg("-i", makeVideo("clip.mp4").getPath(), "-c", "copy", "-metadata", "creation_time=2026-12-18T10:00:00Z", clip.getPath());
        MainActivity requester = Robolectric.buildActivity(MainActivity.class).setup().get();
        // delivered is static, so it is cleared before it is read by index below.
        HostShadowPendingIntent.delivered.clear();
        // A media item with its path, then one whose path is unknown.
        for (String path : new String[]{clip.getPath(), null}) {
            GalleryContentModel media = new GalleryContentModel();
            media.ContentPath = path;
            requester.startService(new Intent(requester, MetadataRetrievalService.class).putExtra(Constants.IntentData, media)
                    .putExtra("pending_result", requester.createPendingResult(MetadataRetrievalService.retrievalRequestCode, new Intent(), 0)));
            for (Thread worker : Host.runStartedServices()) worker.join(60000);
            idle();
        }
        // Each delivered entry is an array whose index 1 holds the result code and index 2 the
        // result intent.
        Object[] found = HostShadowPendingIntent.delivered.get(0), failed = HostShadowPendingIntent.delivered.get(1);
        // The found probe reports code 1; the one with no path reports 6.
        assertEquals(1, found[1]);
        MediaMetaData data = (MediaMetaData) ((Intent) found[2]).getSerializableExtra(Constants.IntentData);
        assertEquals(320, data.VideoResolution.x);
        assertEquals(240, data.VideoResolution.y);
        assertEquals(2.0f, data.VideoDuration, 0.1f);
        assertTrue(data.AudioCodec.contains("aac"));
        // The creation time comes back normalized to milliseconds with a Z suffix.
        assertEquals("2026-12-18T10:00:00.000Z", data.CreationTime);
        assertEquals(6, failed[1]);
    }

    private static ShadowNotificationManager notifications(Context context) {
        // Reads the notification manager through its shadow, so a test can look up notifications
        // by id or list them all.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Reads the message of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString();
    }

    private static void tap(int id) {
        // The click on the latest dialog is followed by idle, so the handlers it posts run before
        // the next assert.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static List<String> sorted(String[] names) {
        // Sorts the array in place and returns it as a list view for comparison.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
