/*
 * Adds the shown text, empty rather than null at first, and its Font to a Layer's placement; clone
 * copies the Font too, so restyling a copy leaves the original alone.
 */
package org.solmemex.removewatermark.model;

/**
 * A layer that shows a text in a Font.
 */
public class TextLayer extends Layer {
    private String text = "";
    private Font font;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public TextLayer clone() {
        TextLayer layer = (TextLayer) super.clone();
        if (font != null)
            layer.font = font.clone();
        return layer;
    }
}
