/*
 * Serializable editing request: the source media, a list of rectangles, an output path, a time
 * window and a media type. The filter type starts as RemoveLOGOFilterDeLOGO.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EditMediaModel implements Serializable {
    public GalleryContentModel EditingMedia;
    public ArrayList<SerializableRect> WatermarkArea;
    public String OutputPath;
    public long StartTime;
    public long EndTime;
    public int RemoveLOGOFilterType = Constants.RemoveLOGOFilterDeLOGO;

    public int MediaType;
}
