/*
 * Keeps a rectangle's four edges in serializable form. It can be copied from or refreshed with an
 * Android RectF, and gives width, height and edge-based equality. rotationAngel is not set by the
 * constructors or setRectF and takes no part in equals or hashCode.
 */
package org.solmemex.removewatermark.model;

import android.graphics.RectF;

import java.io.Serializable;

public class SerializableRect implements Serializable {
    public float left, right, top, bottom;
    public int rotationAngel;

    public SerializableRect(RectF rectF) {
        left = rectF.left;
        top = rectF.top;
        right = rectF.right;
        bottom = rectF.bottom;
    }

    public SerializableRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public SerializableRect() {
    }

    public void setRectF(RectF rectF) {
        left = rectF.left;
        top = rectF.top;
        right = rectF.right;
        bottom = rectF.bottom;
    }


    /**
     * Edges are not normalised, so right smaller than left gives a negative width.
     */
    public final float width() {
        return right - left;
    }

    public final float height() {
        return bottom - top;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SerializableRect that = (SerializableRect) o;

        // Float == treats -0.0f and +0.0f as equal, while a NaN edge makes two distinct instances
        // unequal.
        if (left != that.left) return false;
        if (top != that.top) return false;
        if (right != that.right) return false;
        return bottom == that.bottom;

    }

    @Override
    public int hashCode() {
        // Both zeros hash to 0, because -0.0f != +0.0f is false. That keeps hashCode consistent
        // with equals, which also treats the two zeros as equal.
        int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
        result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
        result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
        return result;
    }
}
