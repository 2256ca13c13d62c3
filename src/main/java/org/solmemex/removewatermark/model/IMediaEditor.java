/*
 * Callbacks for a loaded media item and for the video playback position.
 */
package org.solmemex.removewatermark.model;

public interface IMediaEditor {
    void onMediaLoaded(GalleryContentModel media);
    void onVideoPlaying(long seconds);
}
