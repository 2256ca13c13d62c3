/*
 * Plays the video whose URI arrives as the intent data, in a full-screen view with a banner ad and
 * a VideoController overlay. Playback starts once the player is prepared. The prepared callback
 * also fixes the view's video size and attaches the controller, which then drives the player
 * through the PlayerControl methods here. onPause records the position and playing state, onResume
 * seeks back and restarts, and both values are carried through saved instance state across
 * recreation. Completion and back press finish with RESULT_OK, a playback error finishes with
 * result code 5, and a missing URI only shows a retry toast.
 */
package org.solmemex.removewatermark.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.solmemex.removewatermark.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.components.FullScreenVideoView;
import org.solmemex.removewatermark.components.VideoController;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.util.AppUtils;

public class VideoPlayerActivity extends Activity implements VideoController.PlayerControl {

    /**
     * Playback position in milliseconds captured in onPause; zero means nothing to restore.
     */
    private int videoPosition;
    /**
     * Whether the video was playing at the last onPause; this decides whether resume and
     * re-preparation restart playback.
     */
    private boolean wasPlaying;
    private VideoController videoController;

    //Initialization and Event handling
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);

        if(savedInstanceState != null)
        {
            wasPlaying = savedInstanceState.getBoolean("wasPlayingBeforeResume");
            videoPosition = savedInstanceState.getInt("videoPositionBeforeResume");
        }

        // Created before the URI check, so onTouchEvent can always call show even when no video
        // loads.
        videoController = new VideoController(this);
        Uri path = getVideoUri();
        if (path != null)
        {
            addAdBanner();
            ((VideoView) findViewById(R.id.video_view)).setVideoURI(path);
            ((VideoView) findViewById(R.id.video_view)).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {

                    // The size is set only once, so a view that already has a size keeps it when
                    // the player is prepared again.
                    if(!((FullScreenVideoView) findViewById(R.id.video_view)).hasVideoSize())
                        ((FullScreenVideoView) findViewById(R.id.video_view)).setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

                    // The controller gets this activity as its player only after preparation, so
                    // its calls reach a prepared VideoView.
                    videoController.setMediaPlayer(VideoPlayerActivity.this);
                    videoController.setAnchorView((FrameLayout)findViewById(R.id.fl_preview_container));
                    // A video paused before the activity left stays paused when it is prepared again.
                    if (wasPlaying || videoPosition == 0)
                        ((FullScreenVideoView) findViewById(R.id.video_view)).start();

                }
            });
            ((VideoView) findViewById(R.id.video_view)).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            ((VideoView) findViewById(R.id.video_view)).setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    // stop can throw in some player states; the failure is swallowed so the result
                    // and finish below still happen.
                    try{mp.stop();}catch(Exception e){};

                    // Report the playback error to the caller
                    setResult(5);
                    finish();
                    // Returning true tells VideoView the error is handled, so it shows no error
                    // dialog of its own.
                    return true;
                }
            });
        }
        else {
            // Without a URI no listeners or ad are set up, and the activity stays open with an
            // empty view.
            RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again), Constants.ToastTypeError, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("videoPositionBeforeResume",videoPosition);
        savedInstanceState.putBoolean("wasPlayingBeforeResume",wasPlaying);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured before the pause call below, so isPlaying reflects the state the user left, not
        // the paused one.
        videoPosition = ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
        wasPlaying = ((VideoView) findViewById(R.id.video_view)).isPlaying();
        ((VideoView) findViewById(R.id.video_view)).pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh start at position zero needs no restoring, because the prepared listener starts
        // that case.
        if(wasPlaying || videoPosition > 0)
        {
            ((VideoView) findViewById(R.id.video_view)).seekTo(videoPosition);
            // A video the user had paused is only repositioned, not restarted.
            if(wasPlaying)
                ((VideoView) findViewById(R.id.video_view)).start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controller; returning false leaves the event unconsumed.
        videoController.show();
        return false;
    }


    private Uri getVideoUri()
    {
        // Returns null when the launching intent carries no data URI.
        return  getIntent().getData() != null ? getIntent().getData() : null;
    }

    @Override
    public void onBackPressed()
    {
        // Back press reports RESULT_OK, the same result as playback completion.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The PlayerControl methods forward the controller's calls straight to the VideoView.
     */
    @Override
    public int getCurrentPosition() {
        return ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return ((VideoView) findViewById(R.id.video_view)).getDuration();
    }

    @Override
    public boolean isPlaying() {
        return ((VideoView) findViewById(R.id.video_view)).isPlaying();
    }

    @Override
    public void pause() {
        ((VideoView) findViewById(R.id.video_view) ).pause();
    }

    @Override
    public void seekTo(int pos) {
        ((VideoView) findViewById(R.id.video_view) ).seekTo(pos);
    }

    @Override
    public void start() {
        ((VideoView) findViewById(R.id.video_view) ).start();
    }

    /**
     * Pausing and seeking in both directions are reported as always allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is not tracked, so zero is reported for every source.
        return 0;
    }

    @Override
    public void onVisibilityChanged() {

    }


    /**
     * Builds a new banner on each call and puts it at index 0 of the surface container, replacing
     * an earlier banner there so repeated calls do not stack ads.
     */
    private void addAdBanner() {

        final AdView mAdView = new AdView(this);
        // Tablets get the wider leaderboard size and phones get the standard banner.
        if(AppUtils.isTablet(this))
            mAdView.setAdSize(AdSize.LEADERBOARD);
        else
            mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // A bottom margin from the spacing_tiny dimension leaves a small gap after the ad.
        adLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.spacing_tiny);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.frm_surface_container);
        if(linearLayout.getChildCount() > 0 && linearLayout.getChildAt(0) instanceof AdView)
            linearLayout.removeViewAt(0);
        ((LinearLayout) findViewById(R.id.frm_surface_container)).addView(mAdView, 0, adLayoutParams);
    }
}
