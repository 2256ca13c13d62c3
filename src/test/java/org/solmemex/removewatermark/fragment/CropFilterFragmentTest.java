/*
 * Opens the real remove-watermark editor on a generated photo, draws areas on its overlay view by
 * dragging, and asks CropFilterFragment.mapBoundingRects to turn them into media pixels. The media
 * is given twice the preview's width and height, so every mapped value is doubled after the zoom
 * is undone.
 */
package org.solmemex.removewatermark.fragment;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solmemex.removewatermark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solmemex.removewatermark.activity.EditMediaRemoveWaterMarkActivity;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.solmemex.removewatermark.Fixtures.*;

/**
 * The areas drawn on the preview mapped back into the media's pixels, through the zoom the user
 * applied and the preview's scale, and kept inside the media.
 */
@RunWith(RobolectricTestRunner.class)
public class CropFilterFragmentTest {

    @Test
    public void areasMapThroughZoomAndScaleAndStayInsideTheMedia() throws Exception {
        device();
        GalleryContentModel media = new GalleryContentModel();
        media.ContentPath = makePhoto("shot.png").getPath();
        Intent intent = new Intent().putExtra(Constants.IntentDataMediaType, Constants.MediaTypeImage).putExtra(Constants.IntentData, media);
        EditMediaRemoveWaterMarkActivity editor = Robolectric.buildActivity(EditMediaRemoveWaterMarkActivity.class, intent).setup().get();
        idle();
        CropFilterFragment filter = (CropFilterFragment) editor.getSupportFragmentManager().findFragmentByTag(CropFilterFragment.class.getName());
        Rect preview = editor.getPreviewBounds(false);
        media.Width = preview.width() * 2;
        media.Height = preview.height() * 2;

        drag(editor.findViewById(R.id.overlay_view), 20, 20, 120, 80);
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        zoom.postTranslate(-40, -30);
        // Traced: the drag corner 20,20 undoes the zoom as (20 + 40) / 2 = 30 and (20 + 30) / 2 =
        // 25, then doubles to 60, 50. The corner 120,80 gives 80, 55 and then 160, 110.
        List<RectF> areas = filter.mapBoundingRects(media, zoom, false);
        assertEquals(new RectF(60, 50, 160, 110), areas.get(0));

        // Clears the first drawing, so get(0) below is the new area.
        filter.resetOverlay();
        drag(editor.findViewById(R.id.overlay_view), 100, 100, preview.width() + 50, preview.height() + 50);
        // The drag runs 50 px past the preview, yet with no zoom the mapped right and bottom land
        // within half a pixel of media.Width - 0.5 and media.Height - 0.5, inside the media.
        RectF edge = filter.mapBoundingRects(media, new Matrix(), false).get(0);
        assertEquals(media.Width - 0.5f, edge.right, 0.5f);
        assertEquals(media.Height - 0.5f, edge.bottom, 0.5f);
    }
}
