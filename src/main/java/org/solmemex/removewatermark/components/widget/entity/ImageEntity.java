/*
 * Wraps one image layer for the motion view: the constructors store the bitmap and the gallery
 * item it came from, and the alpha kept in transparency doubles as the entity's opacity.
 */
package org.solmemex.removewatermark.components.widget.entity;

import android.graphics.Bitmap;

import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.Layer;
import org.solmemex.removewatermark.model.Template;

/**
 * An image layer: the bitmap, already fitted to the canvas, drawn with its transparency. The
 * export overlays the picked image itself (getGalleryContentModel).
 */
public class ImageEntity extends DurationSettings {
    /**
     * Alpha from 0 to 255; it stays 255, fully opaque, until setTransparency changes it.
     */
    private int transparency = 255;

    public ImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight, GalleryContentModel contentModel) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        this.galleryContentModel = contentModel;
    }

    public ImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight, Template template) {
        // Reads the template's GalleryContentModel field directly, so template must not be null.
        this(layer, bitmap, canvasWidth, canvasHeight, template.GalleryContentModel);
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    @Override
    public int getOpacity() {
        return transparency;
    }

    public GalleryContentModel getContentModel() {
        return galleryContentModel;
    }
}
