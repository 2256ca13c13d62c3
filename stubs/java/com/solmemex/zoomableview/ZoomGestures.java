// Part of the stand-in for the zoomable view library (ZoomableImageView, ZoomableTextureView),
// not the real library: pinch-zoom (1x to 5x) and one-finger drag, kept as a matrix in view
// coordinates (x' = s * x + t) that keeps the zoomed content covering the whole view.
package com.solmemex.zoomableview;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class ZoomGestures extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private static final float MAX_SCALE = 5f;

    final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final View view;
    private final Runnable onChange;
    private final ScaleGestureDetector detector;
    private float lastX, lastY;

    ZoomGestures(View view, Runnable onChange) {
        this.view = view;
        this.onChange = onChange;
        detector = new ScaleGestureDetector(view.getContext(), this);
    }

    boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Follows the pointer that stays down, so lifting one finger of a pinch does not jump.
        int action = event.getActionMasked();
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(index), y = event.getY(index);
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            matrix.postTranslate(x - lastX, y - lastY);
            update();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        update();
        return true;
    }

    private void update() {
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float tx = values[Matrix.MTRANS_X], ty = values[Matrix.MTRANS_Y];
        matrix.postTranslate(Math.max(view.getWidth() * (1 - scale), Math.min(0, tx)) - tx,
                Math.max(view.getHeight() * (1 - scale), Math.min(0, ty)) - ty);
        onChange.run();
    }
}
