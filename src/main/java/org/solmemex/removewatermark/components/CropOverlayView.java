/*
 * Keeps a list of area rectangles in view pixels, edited by touch and drawn over the preview. A
 * touch down hit-tests from the newest area back, so the area on top is moved. Otherwise a
 * zero-size area is added and grows with the finger. Touch points are clamped to the bounds, and
 * move steps are clamped so that a moved area keeps its full size. getBoundingRects hands out
 * copies, so callers cannot change the live list.
 */
package org.solmemex.removewatermark.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The areas to remove, over the media preview. Dragging on free space draws a new area, dragging
 * an area moves it; both stay inside the bitmap rect. The label colour marks what is removed:
 * with the overlay enabled (delogo) it fills the areas, otherwise (crop) it covers everything
 * outside the area, and a new area replaces the previous one.
 */
public class CropOverlayView extends View {
    /**
     * Insertion order; later areas are drawn over earlier ones and win hit tests.
     */
    private final ArrayList<RectF> areas = new ArrayList<>();
    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bitmapRect = new RectF();
    /**
     * When true, a newly drawn area is forced to a square.
     */
    private boolean fixedAspectRatio;
    private boolean overlayEnabled = true;
    /**
     * The area the current gesture draws or moves; null between gestures.
     */
    private RectF activeArea;
    /**
     * True when the gesture creates activeArea, false when it moves an existing one.
     */
    private boolean drawing;
    /**
     * startX and startY anchor the corner a new area grows from; lastX and lastY give the step for
     * moves.
     */
    private float startX, startY, lastX, lastY;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void initialize() {
        fillPaint.setColor(Color.parseColor("#B0000000"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // A 2 dp stroke, converted to pixels with the screen density.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    public void setBitmapRect(Rect rect) {
        // Copied so later changes to the caller's Rect do not move the bounds.
        bitmapRect = new RectF(rect);
        invalidate();
    }

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        invalidate();
    }

    public void setOverlayLabel(String colour) {
        // colour must be a string Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        fillPaint.setColor(Color.parseColor(colour));
        invalidate();
    }

    public void reset() {
        areas.clear();
        invalidate();
    }

    /**
     * Copies of the areas, in view (preview) pixels.
     */
    public ArrayList<RectF> getBoundingRects() {
        ArrayList<RectF> rects = new ArrayList<>();
        for (RectF area : areas)
            rects.add(new RectF(area));
        return rects;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In crop mode the clip excludes every area, so drawPaint covers only what lies outside
        // them; restore drops the clip before the borders are drawn.
        if (!overlayEnabled && !areas.isEmpty()) {
            canvas.save();
            for (RectF area : areas)
                canvas.clipRect(area, Region.Op.DIFFERENCE);
            canvas.drawPaint(fillPaint);
            canvas.restore();
        }
        for (RectF area : areas) {
            // Delogo mode fills each area itself; the border is drawn in both modes.
            if (overlayEnabled)
                canvas.drawRect(area, fillPaint);
            canvas.drawRect(area, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the preview's bounds are known the whole view is used.
        RectF bounds = bitmapRect.isEmpty() ? new RectF(0, 0, getWidth(), getHeight()) : bitmapRect;
        // Clamps the touch into bounds, e.g. with bounds 0..500 a touch at x = -20 becomes 0.
        float x = Math.max(bounds.left, Math.min(bounds.right, event.getX()));
        float y = Math.max(bounds.top, Math.min(bounds.bottom, event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeArea = null;
                // Searches from the last area down so the one drawn on top is picked.
                for (int i = areas.size() - 1; i >= 0 && activeArea == null; i--)
                    if (areas.get(i).contains(x, y))
                        activeArea = areas.get(i);
                drawing = activeArea == null;
                if (drawing) {
                    activeArea = new RectF(x, y, x, y);
                    areas.add(activeArea);
                }
                startX = lastX = x;
                startY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeArea == null) break;
                if (drawing) {
                    if (fixedAspectRatio)
                        y = startY + Math.abs(x - startX) * Math.signum(y - startY);
                    // min and max normalise the rectangle, so dragging up or left still gives left
                    // < right and top < bottom.
                    activeArea.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                } else {
                    // The step is limited to the room left on each side, e.g. with an area left of
                    // 10, bounds left of 0 and a step of -25 it moves only -10, so the area keeps
                    // its size at the edge.
                    float dx = Math.max(bounds.left - activeArea.left, Math.min(bounds.right - activeArea.right, x - lastX));
                    float dy = Math.max(bounds.top - activeArea.top, Math.min(bounds.bottom - activeArea.bottom, y - lastY));
                    activeArea.offset(dx, dy);
                }
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap or a tiny stroke adds no area.
                float minSize = 8 * getResources().getDisplayMetrics().density;
                // An area under 8 dp in either dimension is dropped.
                if (drawing && (activeArea.width() < minSize || activeArea.height() < minSize)) {
                    areas.remove(activeArea);
                } else if (drawing && !overlayEnabled) {
                    areas.clear();
                    areas.add(activeArea);
                }
                activeArea = null;
                drawing = false;
                invalidate();
                break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
