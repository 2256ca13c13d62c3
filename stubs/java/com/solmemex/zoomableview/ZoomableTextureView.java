// Stand-in for com.solmemex.zoomableview.ZoomableTextureView (a separate library), not the real
// library: a TextureView the user can pinch-zoom and drag, through setTransform.
package com.solmemex.zoomableview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class ZoomableTextureView extends TextureView {

    private final ZoomGestures gestures = new ZoomGestures(this, new Runnable() {
        @Override
        public void run() {
            setTransform(gestures.matrix);
        }
    });

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The transform applied to the video, identity when untouched.
     */
    public Matrix getTransformMatrix() {
        return getTransform(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
