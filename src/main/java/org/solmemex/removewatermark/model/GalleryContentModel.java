/*
 * One gallery entry that keeps raw numbers next to display strings; each setter stores the number
 * and writes its formatted text.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GalleryContentModel implements Serializable {

    public String ContentPath;
    public String FileSize;
    public long _FileSize;
    public String Title;
    public boolean IsSection;
    public boolean IsPortrait;
    public String Duration;
    public String Resolution;
    public int Width;
    public int Height;
    public int Rotation;

    public long DateModified = 0;
    public long DurationInMillis = 0;
    public boolean IsGifLOGO;

    public long GalleryItemId;

    /**
     * Uses powers of 1000: 1,500,000 gives exp 2, the letter 'M' and "1.5 MB". Values under 1000,
     * including zero and negatives, skip the logarithm and print plain bytes.
     */
    public void setFileSize(long fileSize) {
        _FileSize = fileSize;

        if (fileSize < 1000) {
            FileSize = String.format(Locale.US, "%d B", fileSize);
        } else {
            int exp = (int) (Math.log(fileSize) / Math.log(1000));
            String pre = (String.valueOf("kMGTPE".charAt(exp - 1)));
            FileSize = String.format(Locale.US, "%.1f %sB", fileSize / Math.pow(1000, exp), pre);
        }
    }

    /**
     * Expects text such as "1080x1920", which sets portrait. Both parts are parsed before any
     * field is written, so bad input leaves Width, Height and IsPortrait unchanged. Square sizes
     * are not portrait.
     */
    public void setIsPortrait(String resolution) {
        try {
            int width = Integer.parseInt(resolution.split("x")[0]);
            int height = Integer.parseInt(resolution.split("x")[1]);

            Width = width;
            Height = height;

            IsPortrait = height > width;
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * 3,725,000 ms gives "01:02:05". Hours do not wrap, so 100 hours prints "100", and the digits
     * follow the default locale.
     */
    public void setDuration(long duration) {
        DurationInMillis = duration;
        Duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }
}
