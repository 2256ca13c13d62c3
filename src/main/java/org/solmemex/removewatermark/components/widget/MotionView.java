/*
 * Keeps the entity list and the selected entity, and turns touch into changes on the selected
 * entity's Layer. Each event goes first to the GestureDetector: its down selects the topmost
 * visible entity under the finger, or none, and its scroll moves the selection. Two-finger moves
 * then scale by the ratio of finger distances and rotate by the change in their angle. getEntities
 * returns the live list, so its callers see and change the same entities drawn here.
 */
package org.solmemex.removewatermark.components.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.model.Layer;
import org.solmemex.removewatermark.model.Template;

/**
 * Draws the watermark entities in list order (the last on top) and lets the user select one by
 * tapping it, drag it, pinch to scale it and twist two fingers to rotate it.
 */
public class MotionView extends View {

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable DurationSettings entity);

        void onEntityDoubleTap(@NonNull DurationSettings entity);
    }

    /**
     * Draw order: the last entity is on top and is hit-tested first.
     */
    private final List<DurationSettings> entities = new ArrayList<>();
    @Nullable
    private DurationSettings selectedEntity;
    private MotionViewCallback motionViewCallback;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector;
    // Distance and angle between two fingers at the previous event; 0 when no twist runs.
    private float lastDistance;
    private float lastAngle;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Every first-finger down re-selects, so tapping empty space clears the selection;
                // onDown does not fire for a second finger, so the selection holds during a pinch.
                selectEntity(findEntityAtPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DurationSettings entity = findEntityAtPoint(e.getX(), e.getY());
                if (entity != null && motionViewCallback != null)
                    motionViewCallback.onEntityDoubleTap(entity);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (selectedEntity != null) {
                    PointF center = selectedEntity.absoluteCenter();
                    // distanceX and distanceY are the previous minus the current position, so they
                    // are subtracted to follow the finger.
                    center.offset(-distanceX, -distanceY);
                    selectedEntity.moveCenterTo(center);
                    invalidate();
                }
                return true;
            }
        });
    }

    public void setMotionViewCallback(MotionViewCallback callback) {
        this.motionViewCallback = callback;
    }

    public List<DurationSettings> getEntities() {
        return entities;
    }

    @Nullable
    public DurationSettings getSelectedEntity() {
        return selectedEntity;
    }

    private void selectEntity(@Nullable DurationSettings entity) {
        selectedEntity = entity;
        invalidate();
        if (motionViewCallback != null)
            motionViewCallback.onEntitySelected(entity);
    }

    @Nullable
    private DurationSettings findEntityAtPoint(float x, float y) {
        for (int i = entities.size() - 1; i >= 0; i--) {
            // Hidden entities cannot be picked; checking the newest first lets the top one win.
            if (!entities.get(i).hidden && entities.get(i).pointInLayerRect(new PointF(x, y)))
                return entities.get(i);
        }
        return null;
    }

    /**
     * Centres the entity, shrinks it to at most half the canvas and selects it.
     */
    public void addEntityAndPosition(DurationSettings entity) {
        // E.g. a 1080x1920 canvas and a 1200x400 bitmap give 0.5 * min(0.9, 4.8) = 0.45; a small
        // bitmap gets a fit above 1, which is capped at 1, so it is never enlarged.
        float fit = 0.5F * Math.min(entity.canvasWidth / (float) entity.getWidth(), entity.canvasHeight / (float) entity.getHeight());
        entity.getLayer().setScale(Math.min(1.0F, fit));
        entity.moveCenterTo(new PointF(entity.canvasWidth / 2F, entity.canvasHeight / 2F));
        entities.add(entity);
        selectEntity(entity);
    }

    public void addEntityFromTemplate(DurationSettings entity, Template template) {
        Layer layer = entity.getLayer();
        // Restores the saved placement as is, without fitting, and leaves the selection unchanged.
        layer.setScale(template.ScaleFactor);
        layer.setRotationInDegrees(template.Rotation);
        layer.setFlipped(template.Flipped);
        entity.moveCenterTo(new PointF(template.CenterPosition.x, template.CenterPosition.y));
        entities.add(entity);
        invalidate();
    }

    public void deleteEntity(DurationSettings entity) {
        entities.remove(entity);
        // Clearing through selectEntity also notifies the callback.
        if (entity == selectedEntity)
            selectEntity(null);
        invalidate();
    }

    public void unselectEntity() {
        if (selectedEntity != null)
            selectEntity(null);
    }

    public void flipSelectedEntity() {
        if (selectedEntity != null) {
            selectedEntity.getLayer().setFlipped(!selectedEntity.getLayer().isFlipped());
            invalidate();
        }
    }

    /**
     * Adds a copy with a new id, slightly offset, and selects it.
     */
    public void cloneSelectedEntity() {
        if (selectedEntity == null) return;
        DurationSettings clone = selectedEntity.copy();
        for (DurationSettings entity : entities)
            clone.id = Math.max(clone.id, entity.id + 1);
        PointF center = clone.absoluteCenter();
        // Offsets by 5% of the canvas each way, so the copy does not sit exactly on the original.
        center.offset(clone.canvasWidth * 0.05F, clone.canvasHeight * 0.05F);
        clone.moveCenterTo(center);
        entities.add(clone);
        selectEntity(clone);
    }

    public void moveSelectedToFront() {
        // remove returns false when the selection is not in the list, and then nothing is added.
        if (selectedEntity != null && entities.remove(selectedEntity)) {
            entities.add(selectedEntity);
            invalidate();
        }
    }

    public void reset() {
        entities.clear();
        selectedEntity = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DurationSettings entity : entities) {
            if (!entity.hidden)
                entity.draw(canvas, entity == selectedEntity ? selectedPaint : null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Scaling and rotation need a selection and at least two fingers, and use the first two
        // pointers.
        if (event.getPointerCount() >= 2 && selectedEntity != null) {
            float dx = event.getX(1) - event.getX(0);
            float dy = event.getY(1) - event.getY(0);
            float distance = (float) Math.hypot(dx, dy);
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            // lastDistance 0 marks the first two-finger event, which only records the baseline,
            // e.g. fingers moving from 100 to 150 px apart then scale by 1.5.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastDistance > 0 && distance > 0) {
                Layer layer = selectedEntity.getLayer();
                layer.setScale(layer.getScale() * distance / lastDistance);
                layer.setRotationInDegrees(layer.getRotationInDegrees() + angle - lastAngle);
                invalidate();
            }
            lastDistance = distance;
            lastAngle = angle;
        } else {
            // Going below two fingers ends the twist, so the next pinch starts from a fresh
            // baseline.
            lastDistance = 0;
        }
        return true;
    }
}
