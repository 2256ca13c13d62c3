package org.solmemex.removewatermark.util;

import android.media.MediaPlayer;

/**
 * Holds the preview's MediaPlayer with its preparation state. Until setPrepared(true), seekTo
 * and startPlayback are only remembered; setPrepared(true) applies them to the player.
 */
public class MediaPlayerWrapper {
    private MediaPlayer player;
    private boolean prepared;
    private boolean startPending;
    private int position;

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
        if (prepared) {
            if (position != 0)
                player.seekTo(position);
            if (startPending)
                player.start();
        }
    }

    public boolean isStartPending() {
        return startPending;
    }

    public void setStartPending(boolean startPending) {
        this.startPending = startPending;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Called once the player is prepared: unless playback already started, it shows the frame at
     * the current position and stays paused.
     */
    public void start() {
        if (prepared && !player.isPlaying())
            player.seekTo(player.getCurrentPosition());
    }

    public void startPlayback() {
        if (prepared)
            player.start();
        else
            startPending = true;
    }

    public void pause() {
        if (prepared) {
            if (player.isPlaying())
                player.pause();
        } else {
            startPending = false;
        }
    }

    public void seekTo(int position) {
        if (prepared)
            player.seekTo(position);
        else
            this.position = position;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : position;
    }

    public void releasePlayer() {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
    }
}
