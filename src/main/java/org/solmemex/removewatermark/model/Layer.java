package org.solmemex.removewatermark.model;

import java.io.Serializable;

/**
 * Placement of an entity on the canvas: its centre as fractions of the canvas width and height,
 * its scale, its clockwise rotation (kept in 0..360) and whether it is mirrored.
 */
public class Layer implements Serializable, Cloneable {
    private float x = 0.5F;
    private float y = 0.5F;
    private float scale = 1.0F;
    private float rotationInDegrees;
    private boolean flipped;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = (rotationInDegrees % 360 + 360) % 360;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public Layer clone() {
        try {
            return (Layer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
