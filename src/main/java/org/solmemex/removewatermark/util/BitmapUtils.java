/*
 * Loads images from a content Uri in two passes. The first pass decodes only the bounds to read
 * the dimensions. calculateInSampleSize turns those dimensions into a power-of-two subsampling
 * factor, and a second stream decodes the reduced bitmap, which is then scaled to an exact size.
 * decodeScaled fits the image inside a box and keeps its aspect ratio. saveScaled stretches to the
 * exact size, can crop and fade the result, and writes it as PNG through saveBitmap.
 * getExifRotation reads EXIF orientation from the Uri's path and falls back to a MediaStore query.
 */
package org.solmemex.removewatermark.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Returns null when the image bounds cannot be read. Otherwise the bitmap is sized to fit
     * inside scaleWidth x scaleHeight with its aspect ratio kept, so one side matches the box and
     * the other is smaller or equal.
     */
    public static Bitmap decodeScaled(Uri uri, Context context, int scaleHeight, int scaleWidth) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = null;

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels and returns no bitmap.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        // The bounds pass has consumed this stream, so a fresh stream is opened for the real
        // decode below.
        if(input!=null)input.close();

        // BitmapFactory leaves the dimensions at -1 when the data cannot be decoded as an image.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int actualHeight = onlyBoundsOptions.outHeight;
        int actualWidth = onlyBoundsOptions.outWidth;

        Crashlytics.log("actualHeight:"+actualHeight+" actualWidth:"+actualWidth);
        float imgRatio = actualWidth / (float) actualHeight;
        float desiredRatio = scaleWidth / (float) scaleHeight;
        Crashlytics.log("imgRatio:"+imgRatio+" desiredRatio:"+desiredRatio);

        int desiredHeight = scaleHeight;
        int desiredWidth = scaleWidth;
        // A narrower image keeps the box height and derives the width. For example, a 1000x2000
        // image (ratio 0.5) in an 800x800 box (ratio 1) gives a width of (800/2000)*1000 = 400, so
        // the result is 400x800. A wider image keeps the box width instead, and equal ratios use
        // the box unchanged.
        if (imgRatio < desiredRatio) {
            desiredWidth = (int) ((desiredHeight / (float) actualHeight) * actualWidth);

        } else if (imgRatio > desiredRatio) {
            desiredHeight = (int) ((desiredWidth / (float) actualWidth) * actualHeight);
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The sample size is computed against the fitted size, not the box, so subsampling never
        // drops the decoded image far below what the final scale needs.
        bitmapOptions.inSampleSize = calculateInSampleSize(onlyBoundsOptions, desiredWidth, desiredHeight);
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // optional

        input = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        if(input!=null)input.close();
        getExifRotation(uri, context);
        // Passing true as the filter argument gives a smoothed resize from the subsampled bitmap
        // down to the exact fitted size.
        Bitmap toReturn = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
        return toReturn;
    }

    /**
     * Returns false when the bounds cannot be read; otherwise it returns the result of saveBitmap.
     * Unlike decodeScaled, the image is stretched to exactly scaleWidth x scaleHeight, so the
     * aspect ratio changes when it differs from the source.
     */
    public static boolean saveScaled(Uri uri, Context context, int scaleHeight, int scaleWidth, String saveToPath, boolean isCropping, int cropLeft, int cropTop, int cropRight, int cropBottom, int transparency) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        if(input!=null)input.close();

        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return false;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = calculateInSampleSize(onlyBoundsOptions, scaleWidth, scaleHeight);
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // optional
        bitmapOptions.inMutable = true;

        input = context.getContentResolver().openInputStream(uri);
        Bitmap decoded = BitmapFactory.decodeStream(input, null, bitmapOptions);
        if(input!=null)input.close();
        // Any crop rectangle below is measured in the coordinates of this scaled bitmap, not the
        // source image.
        Bitmap toReturn = Bitmap.createScaledBitmap(decoded, scaleWidth, scaleHeight, true);
        if(isCropping) {
            // The width and height come from the edge differences; for example, left 10 and right
            // 110 give 100 pixels. The rectangle must lie inside the scaled bitmap, or
            // createBitmap throws.
            toReturn = Bitmap.createBitmap(toReturn, cropLeft, cropTop, (cropRight - cropLeft), (cropBottom - cropTop));
        }
        // An alpha of 255 is fully opaque, so the bitmap is saved as it is without the redraw.
        if(transparency != 255){
            Bitmap alphaBitmap = Bitmap.createBitmap(
                    toReturn.getWidth(),
                    toReturn.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas alphaCanvas = new Canvas(alphaBitmap);
            Paint paint = new Paint();
            // The Paint alpha (0 to 255) scales every drawn pixel's alpha. For example, 128 draws
            // the image at about half opacity onto the new ARGB_8888 bitmap, which starts fully
            // transparent.
            paint.setAlpha(transparency);

            alphaCanvas.drawBitmap(toReturn, 0f, 0f, paint);
            return saveBitmap(alphaBitmap, new File(saveToPath));
        } else {
            return saveBitmap(toReturn, new File(saveToPath));
        }
    }

    /**
     * Starts at 1 and doubles while half of each source dimension, divided by the factor, still
     * exceeds the request. For example, a 4000x3000 source with a request of 1000x750 has halves
     * of 2000x1500. A factor of 1 passes (2000 > 1000 and 1500 > 750), so it becomes 2; then 1000
     * > 1000 fails, so it returns 2 and the decode is 2000x1500. A source already within the
     * request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Writes a PNG; the 100 quality value has no effect for lossless PNG. Returns false when
     * opening or compressing fails. A failure to close is logged and still yields true.
     */
    public static boolean saveBitmap(Bitmap image, File saveToFile){
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(saveToFile);
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, os))
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            // This close runs on every path, including the early false returns after the stream
            // was opened.
            if (os!=null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }

    /**
     * Returns 0, 90, 180 or 270 degrees. When the EXIF lookup yields -1 it asks MediaStore
     * instead, and any exception thrown on the way gives 0.
     */
    public static int getExifRotation(Uri imageUri, Context context){
        try {
            // The Uri's path component is used directly as a file path for ExifInterface.
            String imagePath = imageUri.getPath();
            int rotation = readExifRotation(imagePath);
            if(rotation == -1){
                return queryOrientation(context, imageUri);
            }
            return rotation;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Returns -1 when the file cannot be opened, when the tag is missing or undefined, or when it
     * holds a value other than the four listed, such as a mirrored orientation.
     */
    private static int readExifRotation(String imagePath){
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(ei!=null) {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_NORMAL:
                    return 0;
            }
        }
        return -1;
    }

    /**
     * Reads the ORIENTATION column from the first row the content resolver returns, and returns 0
     * when the query gives no cursor.
     */
    public static int queryOrientation(Context context, Uri photoUri) {
        String[] projection = { MediaStore.Images.Media.ORIENTATION };

        Cursor c = context.getContentResolver().query(photoUri, projection, null, null, null);

        if (c == null) {
            return 0;
        }

        int orientation;
        try {
            // On an empty cursor, moveToFirst fails and getInt throws; through getExifRotation
            // that exception becomes 0.
            c.moveToFirst();
            int valueIndex = c.getColumnIndex(projection[0]);
            orientation = c.getInt(valueIndex);
        } finally {
            c.close();
        }

        return orientation;
    }
}
