/*
 * Chooses MediaStore's external content URI and column names for either videos or images, based on
 * the media type fixed at construction. Only Constants.MediaTypeVideo selects the video set; any
 * other value gets the image URI and columns. Callers can build a query and read its cursor
 * without branching on media type themselves.
 */
package org.solmemex.removewatermark.model;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaSelectionColumns {
    private int mediaType;

    public MediaSelectionColumns(int mediaType){
        this.mediaType = mediaType;
    }

    /**
     * The URI returned here pairs with the column getters below, which use the same branch.
     */
    public Uri getExternalContentURI() {
        if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public String getIDColumn() {
		if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media._ID;
        else
            return MediaStore.Images.Media._ID;
    }

    public String getTitleColumn() {
		if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media.TITLE;
        else
            return MediaStore.Images.Media.TITLE;
    }

    public String getDataColumn() {
		if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media.DATA;
        else
            return MediaStore.Images.Media.DATA;
    }

    public String getDateModifiedColumn() {
		if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media.DATE_MODIFIED;
        else
            return MediaStore.Images.Media.DATE_MODIFIED;
    }

    public String getSizeColumn() {
		if (mediaType == Constants.MediaTypeVideo)
            return MediaStore.Video.Media.SIZE;
        else
            return MediaStore.Images.Media.SIZE;
    }
}
