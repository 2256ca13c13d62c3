/*
 * Holds the video size set by the caller and, while both sides are positive, replaces VideoView's
 * measuring with an aspect-ratio fit; otherwise VideoView measures as usual.
 */
package org.solmemex.removewatermark.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that, once it knows the video's size, takes the largest size of that aspect ratio
 * the parent allows.
 */
public class FullScreenVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean hasVideoSize() {
        return videoWidth > 0 && videoHeight > 0;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // requestLayout makes onMeasure run again with the new size.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!hasVideoSize()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // getDefaultSize gives the spec's size for AT_MOST and EXACTLY, and the video's own size
        // for UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Compares aspect ratios by cross-multiplying in long, avoiding int overflow and
        // fractions, e.g. a 1920x1080 video in 1080x1920 is wider, so height becomes
        // 1080*1080/1920 = 607.
        if ((long) videoWidth * height > (long) width * videoHeight)
            height = (int) ((long) width * videoHeight / videoWidth);
        else
            width = (int) ((long) height * videoWidth / videoHeight);
        setMeasuredDimension(width, height);
    }
}
