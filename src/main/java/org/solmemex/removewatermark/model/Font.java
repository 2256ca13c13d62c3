package org.solmemex.removewatermark.model;

import java.io.Serializable;

/**
 * Style of a text layer. size is a fraction of the canvas width, typeface a font name from
 * FontProvider and opacity 0-255.
 */
public class Font implements Serializable, Cloneable {
    private int color = 0xFF000000;
    private float size = 0.075F;
    private String typeface;
    private int opacity = 255;
    public int ShadowColor = 0xFF000000;
    public boolean ApplyShadow;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getTypeface() {
        return typeface;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void increaseSize(float diff) {
        size += diff;
    }

    /**
     * The size never drops below one step, so the text stays drawable.
     */
    public void decreaseSize(float diff) {
        size = Math.max(size - diff, diff);
    }

    @Override
    public Font clone() {
        try {
            return (Font) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
