/*
 * Reads media store rows into GalleryContentModel objects. queryGalleryList builds the projection
 * for images or videos and copies each row by column index; getMediaUri runs it filtered by a
 * file's path to find its content Uri, and getContentModel runs it on one picked Uri.
 */
package org.solmemex.removewatermark.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaSelectionColumns;

/**
 * Media store queries. mediaType 70 is video, anything else image, as in MediaSelectionColumns.
 */
public class GalleryUtils {

    /**
     * One row per media item in the cursor's order.
     */
    public static ArrayList<GalleryContentModel> queryGalleryList(Context context, Uri uri, int mediaType, String selection,
                                                                  String[] selectionArgs, String sortOrder, boolean withSections) {
        ArrayList<GalleryContentModel> items = new ArrayList<>();
        MediaSelectionColumns columns = new MediaSelectionColumns(mediaType);
        // Indices 0-4 are id, title, path, date modified and size for both kinds; 5 and 6 are
        // duration and resolution for video, width and height for images, and the loop below reads
        // them by these positions.
        String[] projection = mediaType == Constants.MediaTypeVideo
                ? new String[]{columns.getIDColumn(), columns.getTitleColumn(), columns.getDataColumn(), columns.getDateModifiedColumn(),
                columns.getSizeColumn(), MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION}
                : new String[]{columns.getIDColumn(), columns.getTitleColumn(), columns.getDataColumn(), columns.getDateModifiedColumn(),
                columns.getSizeColumn(), MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // A null cursor gives an empty list, never null.
        if (cursor == null)
            return items;

        while (cursor.moveToNext()) {
            GalleryContentModel item = new GalleryContentModel();
            item.GalleryItemId = cursor.getLong(0);
            item.Title = cursor.getString(1);
            item.ContentPath = cursor.getString(2);
            item.DateModified = cursor.getLong(3);
            item.setFileSize(cursor.getLong(4));
            if (mediaType == Constants.MediaTypeVideo) {
                item.setDuration(cursor.getLong(5));
                item.Resolution = cursor.getString(6);
                item.setIsPortrait(item.Resolution);
            } else {
                // Joins the two numbers as strings, e.g. 320 and 240 give "320x240", the same
                // width-x-height form videos get from their resolution column, so setIsPortrait
                // sees one format.
                item.Resolution = String.format("%sx%s", cursor.getString(5), cursor.getString(6));
                item.setIsPortrait(item.Resolution);
            }
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * The media store's content Uri for the file, or a file Uri when the store does not know it.
     */
    public static Uri getMediaUri(Context context, File file, int mediaType) {
        MediaSelectionColumns columns = new MediaSelectionColumns(mediaType);
        ArrayList<GalleryContentModel> items = queryGalleryList(context, columns.getExternalContentURI(), mediaType,
                columns.getDataColumn() + "=?", new String[]{file.getAbsolutePath()}, null, false);
        if (items.size() == 0)
            return Uri.fromFile(file);
        // Appends the first match's id to the store's external Uri.
        return ContentUris.withAppendedId(columns.getExternalContentURI(), items.get(0).GalleryItemId);
    }

    /**
     * The model of a picked content Uri, or null when the Uri cannot be read as media store item.
     */
    public static GalleryContentModel getContentModel(Context context, Uri uri, int mediaType) {
        try {
            // No selection: the picked Uri itself names the item, so its first row is taken.
            ArrayList<GalleryContentModel> items = queryGalleryList(context, uri, mediaType, null, null, null, false);
            return items.size() > 0 ? items.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
