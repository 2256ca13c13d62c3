/*
 * Builds its own play button and seek bar in code. Once setAnchorView attaches it, show() makes it
 * visible and hideRunnable hides it SHOW_TIMEOUT ms later. While it is visible, progressRunnable
 * polls the PlayerControl every 500 ms to keep the icon and seek position in sync. The seek bar
 * uses a 0..1000 scale mapped onto the player's duration. The player is told through
 * onVisibilityChanged when the bar appears after being hidden and each time the hide timer fires.
 */
package org.solmemex.removewatermark.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A play/pause button and a seek bar laid over the bottom of the anchor, driving a PlayerControl.
 * show() displays it for a few seconds, updating the seek bar while it is shown.
 */
public class VideoController extends LinearLayout {

    /**
     * The player operations the controller uses; onVisibilityChanged lets the player react when
     * the bar appears or hides.
     */
    public interface PlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void onVisibilityChanged();
    }

    /**
     * Milliseconds the bar stays up after the last show().
     */
    private static final int SHOW_TIMEOUT = 3000;
    private PlayerControl player;
    private final ImageButton playButton;
    private final SeekBar seekBar;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
            if (player != null) player.onVisibilityChanged();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Rescheduling stops once the bar is hidden, so polling ends with it.
            if (getVisibility() == VISIBLE)
                postDelayed(this, 500);
        }
    };

    public VideoController(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(GONE);
        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) {
                    // A player that cannot pause keeps playing, but show() still restarts the hide
                    // timer.
                    if (player.canPause()) player.pause();
                } else {
                    player.start();
                }
                show();
            }
        });
        addView(playButton);
        seekBar = new SeekBar(context);
        // Progress is kept in thousandths of the duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null)
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the bar up while the user drags.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setMediaPlayer(PlayerControl player) {
        this.player = player;
        updateProgress();
    }

    public void setAnchorView(FrameLayout anchor) {
        // Detaches from an earlier anchor first, since a view can have only one parent.
        if (getParent() != null)
            ((FrameLayout) getParent()).removeView(this);
        anchor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        // Does nothing until setAnchorView has attached the bar.
        if (getParent() == null) return;
        boolean wasHidden = getVisibility() != VISIBLE;
        setVisibility(VISIBLE);
        // Both callbacks are removed before reposting so repeated calls do not stack timers or
        // polls.
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT);
        if (wasHidden && player != null) player.onVisibilityChanged();
    }

    private void updateProgress() {
        if (player == null) return;
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        int duration = player.getDuration();
        if (duration > 0)
            seekBar.setProgress((int) (1000L * player.getCurrentPosition() / duration));
        // Buffer percentage times 10 matches the 0..1000 scale.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
    }
}
