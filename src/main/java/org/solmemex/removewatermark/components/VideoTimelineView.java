/*
 * Draws a strip of frames between two margins, each one handle wide, and keeps the selected range
 * as the fractions startProgress and endProgress. Frames are read lazily on the first draw after
 * setVideoPath or release. Each is a square thumbnail one view height wide, so reading needs the
 * laid-out size. On touch down the nearer handle is taken; moving it keeps at least MIN_RANGE
 * between the handles and reports each change to the delegate.
 */
package org.solmemex.removewatermark.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A strip of the clip's frames with a start and an end handle. Dragging a handle reports its
 * position (0..1 of the clip) to the delegate; the frames outside the range are dimmed.
 */
public class VideoTimelineView extends View {

    public interface TimelineDelegate {
        void onStartProgressChanged(float progress);

        void onEndProgressChanged(float progress);
    }

    /**
     * Smallest gap kept between the handles, as a fraction of the clip.
     */
    private static final float MIN_RANGE = 0.01F;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp; the track between the margins is the width minus twice this.
     */
    private final float handleWidth;
    private float startProgress = 0F;
    private float endProgress = 1F;
    // 1 while the start handle is dragged, 2 for the end handle.
    private int draggedHandle;
    private TimelineDelegate delegate;
    private String videoPath;
    private ArrayList<Bitmap> frames;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public void setVideoPath(String path) {
        // Frees the old frames so the next draw reads the new clip.
        release();
        videoPath = path;
        invalidate();
    }

    public void setDelegate(TimelineDelegate delegate) {
        this.delegate = delegate;
    }

    public void reset() {
        startProgress = 0F;
        endProgress = 1F;
        invalidate();
    }

    /**
     * Frees the frames; they are read again from the path when next drawn.
     */
    public void release() {
        if (frames != null)
            for (Bitmap frame : frames)
                if (frame != null) frame.recycle();
        frames = null;
    }

    private void loadFrames() {
        frames = new ArrayList<>();
        float track = getWidth() - 2 * handleWidth;
        // One square frame per view height along the track, rounded up, e.g. a 1000 px track at 80
        // px height needs 13 frames, the last one cut off by the clip in onDraw.
        int count = (int) Math.ceil(track / getHeight());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Duration metadata is in milliseconds, getFrameAtTime takes microseconds. A missing
            // duration makes parseLong throw, which the catch below turns into an empty strip.
            long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            for (int i = 0; i < count; i++) {
                // Frames are taken at even steps from the start, at i/count of the clip.
                Bitmap frame = retriever.getFrameAtTime(durationUs * i / count);
                // A frame that cannot be read is stored as null, so its slot stays empty and later
                // indices still match their positions.
                frames.add(frame == null ? null : Bitmap.createScaledBitmap(frame, getHeight(), getHeight(), true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release is attempted whatever happened above, and its own failure is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private float toX(float progress) {
        // Maps 0..1 onto the track, e.g. width 424 and handle 12 give x from 12 to 412, with 0.5
        // at 212.
        return handleWidth + progress * (getWidth() - 2 * handleWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Waits until there is room for a track; loading frames with a zero height would divide by
        // zero.
        if (getWidth() <= 2 * handleWidth || getHeight() == 0) return;
        if (frames == null && videoPath != null)
            loadFrames();
        canvas.save();
        // The clip keeps the last, partly covered frame out of the end margin.
        canvas.clipRect(handleWidth, 0, getWidth() - handleWidth, getHeight());
        if (frames != null)
            for (int i = 0; i < frames.size(); i++)
                if (frames.get(i) != null)
                    canvas.drawBitmap(frames.get(i), handleWidth + i * getHeight(), 0, null);
        canvas.restore();
        float startX = toX(startProgress);
        float endX = toX(endProgress);
        paint.setColor(0x99000000);
        // Dims the parts of the strip outside the selected range.
        canvas.drawRect(handleWidth, 0, startX, getHeight(), paint);
        canvas.drawRect(endX, 0, getWidth() - handleWidth, getHeight(), paint);
        paint.setColor(Color.WHITE);
        // The handles sit outside the range, the start handle left of startX and the end handle
        // right of endX, joined by thin top and bottom bars.
        canvas.drawRect(startX - handleWidth, 0, startX, getHeight(), paint);
        canvas.drawRect(endX, 0, endX + handleWidth, getHeight(), paint);
        canvas.drawRect(startX, 0, endX, handleWidth / 4, paint);
        canvas.drawRect(startX, getHeight() - handleWidth / 4, endX, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // May fall outside 0..1 here; the move branch clamps it.
        float progress = (event.getX() - handleWidth) / (getWidth() - 2 * handleWidth);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken.
                draggedHandle = Math.abs(progress - startProgress) <= Math.abs(progress - endProgress) ? 1 : 2;
                // The other handle's place is reported too, so a range set with one handle is whole.
                if (delegate != null) {
                    if (draggedHandle == 1) delegate.onEndProgressChanged(endProgress);
                    else delegate.onStartProgressChanged(startProgress);
                }
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle == 1) {
                    // E.g. with end at 0.6 and the finger at 0.7, start is held at 0.59.
                    startProgress = Math.max(0F, Math.min(progress, endProgress - MIN_RANGE));
                    if (delegate != null) delegate.onStartProgressChanged(startProgress);
                } else if (draggedHandle == 2) {
                    // end stays at least MIN_RANGE past start and no more than 1.
                    endProgress = Math.min(1F, Math.max(progress, startProgress + MIN_RANGE));
                    if (delegate != null) delegate.onEndProgressChanged(endProgress);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zero means no handle, so moves without a down do nothing.
                draggedHandle = 0;
                break;
        }
        return true;
    }
}
