/*
 * Serializable data holder for one watermark: a point list, source media, time window, canvas and
 * total sizes, scale, rotation, flip, output path and transparency, which starts at 255.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AddWatermarkModel implements Serializable {
    public int TotalWidth;
    public int TotalHeight;
    public ArrayList<SerializablePoint> COOrdinates;
    public GalleryContentModel GalleryContentModel;
    public long StartTime;
    public long EndTime;
    public float ScaleFactor;
    public float Rotation;
    public int Transparency = 255;
    public boolean Flipped = false;
    public int CanvasWidth;
    public int CanvasHeight;
    public String ProcessedMediaPath;
}
