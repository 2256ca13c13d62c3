package org.solmemex.removewatermark.components.widget.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;

import org.solmemex.removewatermark.model.Font;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.TextLayer;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.BitmapUtils;
import org.solmemex.removewatermark.util.FontProvider;

/**
 * A text layer, rendered to a bitmap with its Font (text size = font size x canvas width). The
 * opacity is applied only on screen; the export gets it as the watermark's transparency.
 */
public class TextEntity extends DurationSettings {
    private transient FontProvider fontProvider;

    public TextEntity(TextLayer textLayer, int canvasWidth, int canvasHeight, FontProvider fontProvider) {
        super(textLayer, canvasWidth, canvasHeight);
        this.fontProvider = fontProvider;
        this.galleryContentModel = new GalleryContentModel();
        updateEntity();
    }

    public TextLayer getTextLayer() {
        return (TextLayer) layer;
    }

    /**
     * Renders the text again after its text or font changed; the centre stays where it was.
     */
    public void updateEntity() {
        bitmap = render(1.0F);
    }

    /**
     * Renders the text at factor times its size, one line per line of text, centred.
     */
    private Bitmap render(float factor) {
        Font font = getTextLayer().getFont();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(font.getColor());
        paint.setTextSize(font.getSize() * canvasWidth * factor);
        paint.setTypeface(fontProvider.getTypeface(font.getTypeface()));
        float padding = paint.getTextSize() * 0.1F;
        if (font.ApplyShadow)
            paint.setShadowLayer(padding / 2, padding / 4, padding / 4, font.ShadowColor);
        String text = getTextLayer().getText();
        String[] lines = (text == null ? "" : text).split("\n", -1);
        float width = 0;
        for (String line : lines)
            width = Math.max(width, paint.measureText(line));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width + 2 * padding)),
                Math.max(1, (int) Math.ceil(lineHeight * lines.length + 2 * padding)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], padding + (width - paint.measureText(lines[i])) / 2,
                    padding - metrics.ascent + i * lineHeight, paint);
        return bitmap;
    }

    @Override
    public int getOpacity() {
        return getTextLayer().getFont().getOpacity();
    }

    /**
     * Writes the text at its scaled size, unrotated and opaque, to a PNG per index under the trash
     * folder, and points the GalleryContentModel at it for the export.
     */
    public void prepareForExport(Context context, int index) {
        Bitmap export = render(layer.getScale());
        File file = new File(AppUtils.getTrashDirectory(context), "text_watermark_" + index + ".png");
        BitmapUtils.saveBitmap(export, file);
        galleryContentModel.ContentPath = file.getAbsolutePath();
        galleryContentModel.Width = export.getWidth();
        galleryContentModel.Height = export.getHeight();
    }

    @Override
    public DurationSettings copy() {
        TextEntity copy = (TextEntity) super.copy();
        copy.galleryContentModel = new GalleryContentModel();
        return copy;
    }
}
