/*
 * Answers media queries from an in-memory SQLite table, refilled from the files on every query and
 * limited to video or images by the URI's path.
 */
package org.solmemex.removewatermark.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in: the device's media provider (authority "media"), which Robolectric lacks.
 * Each query computes its rows from the files actually under the external storage folder: path,
 * title, size and date from the file, duration and resolution read with Debian's ffprobe. The
 * query's own selection and sort order are applied by SQLite.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "_id integer primary key, _data text, title text, _display_name text, "
            + "mime_type text, date_modified integer, date_added integer, datetaken integer, _size integer, "
            + "duration integer, width integer, height integer, resolution text, orientation integer, "
            + "bucket_display_name text";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media (" + COLUMNS + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.getPathSegments().contains("video");
        db.delete("media", null, null);
        addFiles(db, Environment.getExternalStorageDirectory(), video);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            selection = "_id = " + last + (selection == null ? "" : " and (" + selection + ")");
        }
        return db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static void addFiles(SQLiteDatabase db, File dir, boolean video) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(db, file, video);
                continue;
            }
            String mime = Host.mimeType(file);
            if (mime == null || mime.startsWith("video/") != video) continue;
            String name = file.getName();
            ContentValues row = new ContentValues();
            row.put("_id", Host.mediaId(file));
            row.put("_data", file.getAbsolutePath());
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put("_display_name", name);
            row.put("mime_type", mime);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("date_added", file.lastModified() / 1000);
            row.put("datetaken", file.lastModified());
            row.put("_size", file.length());
            row.put("bucket_display_name", dir.getName());
            Map<String, String> info = Host.probe(file);
            if (info.containsKey("width")) {
                row.put("width", Integer.parseInt(info.get("width")));
                row.put("height", Integer.parseInt(info.get("height")));
                row.put("resolution", String.format(Locale.US, "%sx%s", info.get("width"), info.get("height")));
            }
            if (video && info.containsKey("duration")) {
                row.put("duration", Host.durationMillis(info));
            }
            db.insert("media", null, row);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform's media provider answers with a MIME type for its
        // URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Rows follow the files, so a deleted file leaves the table by itself.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed here, whereas the platform's media provider deletes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
