/*
 * Serializable placement of one overlay item: centre, rotation, scale, optional text and font,
 * mirroring and alpha. Transparency defaults to 0xFF and Flipped to false.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;

public class Template implements Serializable {
    public SerializablePoint CenterPosition;
    public float Rotation;
    public String Text;
    public float ScaleFactor;
    public Font Font;
    public boolean Flipped = false;
    public int Transparency = 0xFF;
    public GalleryContentModel GalleryContentModel;
    
}
