/*
 * Tests whether a point lies in a triangle. sideSign takes the 2D cross product of the point
 * against each edge, and isInsideTriangle accepts the point when all three signs agree, which
 * works for either vertex order.
 */
package org.solmemex.removewatermark.util;

import android.graphics.PointF;
import android.support.annotation.NonNull;

public class PointMath {
    public static boolean isInsideTriangle(@NonNull PointF pt, @NonNull PointF v1, @NonNull PointF v2, @NonNull PointF v3)
    {
        boolean b1, b2, b3;
        b1 = sideSign(pt, v1, v2) < 0.0f;
        b2 = sideSign(pt, v2, v3) < 0.0f;
        b3 = sideSign(pt, v3, v1) < 0.0f;
        return ((b1 == b2) && (b2 == b3));
    }

    private static float sideSign(@NonNull PointF point, @NonNull PointF v1, @NonNull PointF v2){
        return crossProduct(point.x, point.y, v1.x, v1.y, v2.x, v2.y);
    }

    private static float crossProduct(float x1, float y1, float x2, float y2, float x3, float y3){
        return (x1-x3)*(y2-y3) - (x2-x3)*(y1-y3);
    }
}
