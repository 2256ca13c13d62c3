/*
 * Callback delivering a chosen logo item together with an integer tag.
 */
package org.solmemex.removewatermark.model;

public interface IOnLOGOSelected {
    void onLOGOSelected(int tag, GalleryContentModel logo);
}
