/*
 * Turns a rotation in degrees into ffmpeg transpose filter text for FfmpegCommand's GIF
 * watermarks. 90 maps to transpose=1 (clockwise) and 270 to transpose=2 (counterclockwise); any
 * value other than 90, 180 or 270 yields an empty string.
 */
package org.solmemex.removewatermark.ffmpeg;

import java.util.Locale;

public class RotationFilter {
    int degrees;

    public RotationFilter(int degrees) {
        this.degrees = degrees;
    }

    private int[] getTransposeIndices() {
        switch (degrees) {
            case 90:
                return new int[]{1};
            case 180:
                return new int[]{2, 2};
            case 270:
                return new int[]{2};
            default:
                return null;
        }
    }

    public String toFilterString() {
        String filter = "";
        int[] indices = getTransposeIndices();
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                String separator = "";
                if (i > 0)
                    separator = ",";
                // Steps are joined by commas, so 180 gives transpose=2,transpose=2, two quarter
                // turns.
                filter = String.format(Locale.US, "%s%stranspose=%d", filter, separator, indices[i]);
            }
        }
        return filter;
    }
}
