// Stand-in for com.solmemex.zoomableview.ZoomableImageView (a separate library), not the real
// library: an ImageView the user can pinch-zoom and drag; the zoom is drawn on top of the image's
// own fit, in view coordinates.
package com.solmemex.zoomableview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    private final ZoomGestures gestures = new ZoomGestures(this, new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    });

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The zoom applied to the view's content, identity when untouched.
     */
    public Matrix getTransformMatrix() {
        return new Matrix(gestures.matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(gestures.matrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
