package org.solmemex.removewatermark.components.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.Layer;
import org.solmemex.removewatermark.util.PointMath;

/**
 * An entity of MotionView with its time range (both 0 means always shown) and its placement. Its
 * bitmap is drawn in a box of getWidth() x getHeight() canvas pixels, which the layer scales,
 * mirrors and rotates about its centre, the same order in which the export flips, then rotates.
 */
public abstract class DurationSettings implements Serializable, Cloneable {
    public int id;
    public long startTime;
    public long endTime;
    public boolean hidden;
    public int canvasWidth;
    public int canvasHeight;

    protected Layer layer;
    protected GalleryContentModel galleryContentModel;
    protected transient Bitmap bitmap;

    protected DurationSettings(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * The opacity (0-255) the content is drawn with on screen.
     */
    public abstract int getOpacity();

    private void drawContent(Canvas canvas) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(getOpacity());
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    public Layer getLayer() {
        return layer;
    }

    public GalleryContentModel getGalleryContentModel() {
        return galleryContentModel;
    }

    public PointF absoluteCenter() {
        return new PointF(layer.getX() * canvasWidth, layer.getY() * canvasHeight);
    }

    public void moveCenterTo(PointF center) {
        layer.setPosition(center.x / canvasWidth, center.y / canvasHeight);
    }

    private Matrix getMatrix() {
        PointF center = absoluteCenter();
        Matrix matrix = new Matrix();
        matrix.setTranslate(-getWidth() / 2F, -getHeight() / 2F);
        matrix.postScale(layer.isFlipped() ? -layer.getScale() : layer.getScale(), layer.getScale());
        matrix.postRotate(layer.getRotationInDegrees());
        matrix.postTranslate(center.x, center.y);
        return matrix;
    }

    private PointF[] getCorners() {
        float[] points = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        getMatrix().mapPoints(points);
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++)
            corners[i] = new PointF(points[2 * i], points[2 * i + 1]);
        return corners;
    }

    /**
     * Slots 0-3 are the top-left, top-right, bottom-right and bottom-left corners of the scaled
     * entity before rotation, so 0-1 spans its width, 1-2 its height and 0-2 its centre. Slot 4 is
     * the top-left of the rotated entity's bounding box, where the flipped and rotated overlay
     * (sized rotw x roth by FFmpeg) goes.
     */
    public ArrayList<PointF> getPoints() {
        PointF c = absoluteCenter();
        float w = getWidth() * layer.getScale() / 2F;
        float h = getHeight() * layer.getScale() / 2F;
        double angle = Math.toRadians(layer.getRotationInDegrees());
        float cos = (float) Math.abs(Math.cos(angle));
        float sin = (float) Math.abs(Math.sin(angle));
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(c.x - w, c.y - h));
        points.add(new PointF(c.x + w, c.y - h));
        points.add(new PointF(c.x + w, c.y + h));
        points.add(new PointF(c.x - w, c.y + h));
        points.add(new PointF(c.x - (w * cos + h * sin), c.y - (w * sin + h * cos)));
        return points;
    }

    public boolean pointInLayerRect(PointF point) {
        PointF[] c = getCorners();
        return PointMath.isInsideTriangle(point, c[0], c[1], c[2]) || PointMath.isInsideTriangle(point, c[0], c[2], c[3]);
    }

    /**
     * Draws the entity, with a border in borderPaint when one is given.
     */
    public void draw(Canvas canvas, @Nullable Paint borderPaint) {
        canvas.save();
        canvas.concat(getMatrix());
        drawContent(canvas);
        canvas.restore();
        if (borderPaint != null) {
            PointF[] c = getCorners();
            for (int i = 0; i < 4; i++)
                canvas.drawLine(c[i].x, c[i].y, c[(i + 1) % 4].x, c[(i + 1) % 4].y, borderPaint);
        }
    }

    /**
     * A copy with its own layer; content, times and id are shared until changed.
     */
    public DurationSettings copy() {
        try {
            DurationSettings copy = (DurationSettings) super.clone();
            copy.layer = layer.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
