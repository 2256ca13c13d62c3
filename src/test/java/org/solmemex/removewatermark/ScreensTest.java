/*
 * Checks the screens reached after processing, and the rating screen. videoPlayer and imagePreview
 * both go through play, which processes media from the home screen and presses Play on the
 * finished screen. play then picks the first chooser entry and returns the viewer that started.
 * The video test supplies a prepared MediaPlayer and its duration to the shadow VideoView by hand;
 * the photo test reads the shown bitmap's pixels. rateApp walks three ratings through rate: four
 * stars with text, three stars, and five stars with activity resolution checked.
 */
package org.solmemex.removewatermark;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.VideoView;

import com.solmemex.removewatermark.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.solmemex.removewatermark.activity.ImagePreviewActivity;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.activity.MediaProcessingActivity;
import org.solmemex.removewatermark.activity.ReviewAppActivity;
import org.solmemex.removewatermark.activity.VideoPlayerActivity;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * Jobs 10 and 11: the processed file played from the processing screen in the app's own viewer,
 * picked in the chooser; job 12: rating the app from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void videoPlayer() throws Exception {
        makeVideo("clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoPlayerActivity player = play(main, R.id.btn_remove_from_video, VideoPlayerActivity.class);
        File output = new File(AppUtils.getExportDirectory(main), "Videos/com.solmemex.removewatermark_clip.mp4");
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView screen = shadowOf(video);
        // The player gets a FileProvider content URI under the app's authority rather than a file
        // path, and the shadow records it as a string.
        assertEquals(FileProvider.getUriForFile(player, "com.solmemex.removewatermark.provider", output).toString(), screen.getVideoURIString());

        // The host's media player prepares the file.
        Host.addMediaInfo(output);
        // addMediaInfo is called on the output first, so that this MediaPlayer can prepare the
        // file and report its duration.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(output.getPath());
        media.prepare();
        // The shadow view gets its duration from the prepared player before its onPrepared
        // listener runs, and that listener starts playback.
        screen.setDuration(media.getDuration());
        screen.getOnPreparedListener().onPrepared(media);
        assertTrue(video.isPlaying());

        // A touch shows the controller: pause, play, and a tap in the middle of the seek bar.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        // The controller is the second child of the preview container; its first child toggles
        // pause and play, and its second is the seek bar.
        ViewGroup controller = (ViewGroup) ((ViewGroup) player.findViewById(R.id.fl_preview_container)).getChildAt(1);
        assertTrue(controller.isShown());
        controller.getChildAt(0).performClick();
        assertFalse(video.isPlaying());
        controller.getChildAt(0).performClick();
        assertTrue(video.isPlaying());
        View seekBar = controller.getChildAt(1);
        drag(seekBar, seekBar.getWidth() / 2, 10, seekBar.getWidth() / 2, 10);
        // A tap at the bar's middle seeks to half the duration, within a twentieth; for a 2000 ms
        // clip that is 1000 within 100.
        assertEquals(media.getDuration() / 2, video.getCurrentPosition(), media.getDuration() / 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePreview() throws Exception {
        File input = makePhoto("shot.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImagePreviewActivity preview = play(main, R.id.btn_remove_from_photo, ImagePreviewActivity.class);
        File output = new File(AppUtils.getExportDirectory(main), "Images/com.solmemex.removewatermark_shot.png");
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        int w = shown.getWidth(), h = shown.getHeight();
        byte[] pixels = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            // Row-major index i maps to x = i % w and y = i / w, matching the width passed to
            // difference below.
            int c = shown.getPixel(i % w, i / w);
            // Shifts of 16 and 8, then the byte cast, keep the red, green and blue bytes of each
            // ARGB int and drop alpha.
            pixels[i * 3] = (byte) (c >> 16);
            pixels[i * 3 + 1] = (byte) (c >> 8);
            pixels[i * 3 + 2] = (byte) c;
        }
        // The processed photo is shown, its blurred area unlike the original's.
        assertEquals(320, w);
        // A whole-image difference under 2 shows the view holds the processed file. Over 10 in
        // 30..150 by 30..100 shows that area changed from the input.
        assertTrue(difference(pixels, rgb(output, 0, w, h), w, 0, 0, w, h) < 2);
        assertTrue(difference(pixels, rgb(input, 0, w, h), w, 30, 30, 150, 100) > 10);
    }

    @Test
    public void rateApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReviewAppActivity review = rate(main, 4);
        ((EditText) review.findViewById(R.id.txt_quick_complements_hint)).setText("Works well");
        click(review, R.id.rl_review);
        // A four-star rating opens the store listing through a market URI.
        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals("market://details?id=com.solmemex.removewatermark", store.getDataString());
        // The review text is on the clipboard, to paste in the store.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Works well", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Coming back from the store, even cancelled, finishes the review screen.
        shadowOf(review).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertTrue(review.isFinishing());

        review = rate(main, 3);
        click(review, R.id.rl_review);
        assertNull(shadowOf(review).getNextStartedActivity());
        // Three stars start no store activity; the looper is advanced 3 seconds before the thanks
        // toast and finish are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(main.getString(R.string.thanks_for_review_text), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());

        // With no store app on the device, a good rating says so and the screen stays.
        shadowOf(Host.app()).checkActivities(true);
        review = rate(main, 5);
        click(review, R.id.rl_review);
        assertEquals("Play store is not installed", ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());
    }

    private static ReviewAppActivity rate(MainActivity main, int stars) {
        // Each call opens a fresh review screen from home and sets the stars before any click.
        click(main, R.id.btn_rate_app);
        ReviewAppActivity review = started(main, ReviewAppActivity.class);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(stars);
        return review;
    }

    /**
     * The media is processed from the home screen, and Play on the finished screen opens the
     * chooser, where the user picks the app's own viewer.
     */
    private static <T extends Activity> T play(MainActivity main, int entry, Class<T> viewer) throws Exception {
        MediaProcessingActivity processing = process(main, entry);
        finish(processing);
        ((ViewGroup) processing.findViewById(R.id.ll_reprocess).getParent()).getChildAt(0).performClick();
        chooseInDialog(0);
        return started(processing, viewer);
    }
}
