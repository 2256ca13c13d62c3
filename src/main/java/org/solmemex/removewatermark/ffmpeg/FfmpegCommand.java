/*
 * Builds the argument list for one ffmpeg run. The run either overlays image or GIF watermarks on
 * the input, or removes a marked area with crop or delogo. The nested Builder fills a private
 * FfmpegCommand. Callers set paths, format, codecs, metadata and edit model, and may call
 * applyWatermarks, clampWatermarkRects or cropToVideoBounds before buildArgs. applyWatermarks
 * rewrites each watermark's COOrdinates in place, and buildArgs later reads those points back to
 * place and crop overlays. setMetaData must come first for the rect helpers, and for non-image
 * formats in buildArgs, because they read the video resolution or codec from it.
 */
package org.solmemex.removewatermark.ffmpeg;

import android.content.Context;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.BitmapUtils;
import org.solmemex.removewatermark.model.AddWatermarkModel;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.MediaMetaData;
import org.solmemex.removewatermark.model.SerializablePoint;
import org.solmemex.removewatermark.model.SerializableRect;

/**
 * Holds only data; every value is written through the nested Builder, which reads it back in
 * buildArgs.
 */
public class FfmpegCommand {

    private String inputPath;

    private String outputPath;

    private String videoCodec;

    private String audioCodec;

    private String videoBitrate;

    private String audioBitrate;

    private EditMediaModel editModel;

    private ArrayList<AddWatermarkModel> watermarks;

    private MediaMetaData metaData;

    private boolean scaleEnabled = false;

    /**
     * Gates both -b:v and -b:a in buildArgs.
     */
    private boolean bitrateEnabled = true;

    /**
     * -crf is only emitted when this is above 0 and the input is x264.
     */
    private int crf;

    private int formatId;

    private String extraArgs;

    public static class Builder {
        private FfmpegCommand command = new FfmpegCommand();

        /**
         * Input path, output path and format id are the only values fixed at construction; the
         * format id decides whether codec, audio map, preset and CRF options are emitted.
         */
        public Builder(String inputPath, String outputPath, int formatId) {
            command.inputPath = inputPath;
            command.outputPath = outputPath;
            command.formatId = formatId;
        }

        void setVideoCodec(String videoCodec) {
            command.videoCodec = videoCodec;
        }

        public void useX264Codec() {
            setVideoCodec("libx264");
        }

        public void enableScale() {
            command.scaleEnabled = true;
        }

        public void setAudioCodec(String audioCodec) {
            command.audioCodec = audioCodec;
        }

        public void setVideoBitrate(String videoBitrate) {
            command.videoBitrate = videoBitrate;
        }

        public void setEditModel(EditMediaModel editModel) {
            command.editModel = editModel;
        }

        // Scales each watermark to the video size; images reaching outside the canvas are cropped
        public void applyWatermarks(Context context, ArrayList<AddWatermarkModel> watermarks, float scaleX, float scaleY) {
            // Replaces any earlier list; a watermark is only kept if it ends up with a non-empty
            // ProcessedMediaPath, so buildArgs can number inputs 1..n in list order.
            command.watermarks = new ArrayList<>();
            for (int i = 0; i < watermarks.size(); i++) {
                AddWatermarkModel watermark = watermarks.get(i);
                ArrayList<SerializablePoint> cropCoordinates = watermark.COOrdinates;

                // The five points are read by fixed index 0..4 and several are modified in place,
                // so the caller's models change too.
                SerializablePoint point_cornerRightBottom = cropCoordinates.get(0);
                SerializablePoint point_cornerLeftBottom = cropCoordinates.get(1);
                SerializablePoint point_cornerRightTop = cropCoordinates.get(2);
                SerializablePoint point_cornerLeftTop = cropCoordinates.get(3);
                SerializablePoint point_topLeft = cropCoordinates.get(4);

                // Crop box in scaled pixels for saveScaled; by default it covers the whole scaled
                // image.
                int left = 0;
                int top = 0;
                int right = (int) (watermark.TotalWidth * scaleX);
                int bottom = (int) (watermark.TotalHeight * scaleY);
                boolean crop = false;
                // When the index-1 point lies past the canvas width, the right edge becomes the
                // distance from the index-0 x to the canvas edge. Example: CanvasWidth 1000,
                // index-0 x 800, scaleX 2 gives w = 999 - 800 = 199 and right = 398.
                if (point_cornerLeftBottom.x > watermark.CanvasWidth) {
                    int w = watermark.CanvasWidth - 1;
                    if (point_cornerRightBottom.x >= 0)
                        w = w - point_cornerRightBottom.x;
                    else
                        w = w + (point_cornerRightBottom.x * -1);
                    right = (int) (w * scaleX);
                    crop = true;
                }

                if (point_cornerLeftBottom.y > watermark.CanvasHeight) {
                    int h = watermark.CanvasHeight - 1;
                    if (point_cornerLeftBottom.y >= 0)
                        h = h - point_cornerRightBottom.y;
                    else
                        h = h + (point_cornerRightBottom.y * -1);
                    bottom = (int) (h * scaleY);
                    crop = true;
                }

                // A negative x means the image starts left of the canvas, so the hidden part
                // becomes the crop's left offset and the point is pinned to 0. Example: x -50 with
                // scaleX 2 gives left 100.
                if (point_cornerRightBottom.x < 0) {
                    left = (int) (point_cornerRightBottom.x * -1 * scaleX);
                    point_cornerRightBottom.x = 0;
                    crop = true;
                } else {
                    point_cornerRightBottom.x = (int) (point_cornerRightBottom.x * scaleX);
                }
                if (point_cornerRightBottom.y < 0) {
                    top = (int) (point_cornerRightBottom.y * -1 * scaleY);
                    point_cornerRightBottom.y = 0;
                    crop = true;
                } else
                    point_cornerRightBottom.y = (int) (point_cornerRightBottom.y * scaleY);

                // Index 4 is the overlay position that buildArgs writes as overlay=x:y; negative
                // values are pinned to 0 instead of scaled.
                if (point_topLeft.y < 0)
                    point_topLeft.y = 0;
                else
                    point_topLeft.y = (int) (point_topLeft.y * scaleY);

                if (point_topLeft.x < 0)
                    point_topLeft.x = 0;
                else
                    point_topLeft.x = (int) (point_topLeft.x * scaleX);

                int scaledWidth = (int) (watermark.TotalWidth * scaleX);
                int scaledHeight = (int) (watermark.TotalHeight * scaleY);
                // GIFs are not rasterised. Index 1 stores the scaled size that buildArgs turns
                // into scale=, and indices 2 and 3 get -1 so buildArgs' hasCrop test fails and no
                // crop filter is added.
                if (watermark.GalleryContentModel.IsGifLOGO) {
                    watermark.COOrdinates.set(1, new SerializablePoint(scaledWidth, scaledHeight));
                    watermark.COOrdinates.set(2, new SerializablePoint(-1, -1));
                    watermark.COOrdinates.set(3, new SerializablePoint(-1, -1));
                    watermark.ProcessedMediaPath = watermark.GalleryContentModel.ContentPath;
                } else {
                    // One PNG per list position in the trash directory; a later call with the same
                    // position overwrites the file.
                    File file = new File(AppUtils.getTrashDirectory(context), "scaled_image_" + i + ".png");
                    String output = file.getAbsolutePath();
                    try {
                        // saveScaled takes height before width here, followed by the crop flag and
                        // box computed above.
                        boolean res = BitmapUtils.saveScaled(Uri.fromFile(new File(watermark.GalleryContentModel.ContentPath)), context, scaledHeight, scaledWidth, output, crop, left, top, right, bottom, watermark.Transparency);
                        // On a false result or an IOException, ProcessedMediaPath keeps whatever
                        // it held before, and the check below decides whether the watermark is
                        // used.
                        if (!res)
                            Crashlytics.log("Failed to scale the image before sending to ffmpeg process");
                        else
                            watermark.ProcessedMediaPath = output;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.log("Error while scaling the image before sending to ffmpeg process");
                        Crashlytics.logException(e);
                    }
                }
                if (watermark.ProcessedMediaPath != null && watermark.ProcessedMediaPath.length() > 0)
                    command.watermarks.add(watermark);
            }
        }

        /**
         * Keeps each removal rect's left and top at 1 or more, and pulls right or bottom in by 2
         * when the rect reaches within 2 pixels of the video edge. Example: width 1280, left 1200,
         * width 80 gives 1280 >= 1278, so right drops by 2. Needs setEditModel first; errors from
         * reading metaData are logged per rect and the loop goes on.
         */
        public void clampWatermarkRects() {
            for (SerializableRect rect : command.editModel.WatermarkArea) {
                if (rect.left < 1)
                    rect.left = 1;
                if (rect.top < 1)
                    rect.top = 1;
                try {
                    if (rect.left + rect.width() >= command.metaData.VideoResolution.x - 2)
                        rect.right = rect.right - 2;
                    if (rect.top + rect.height() >= command.metaData.VideoResolution.y - 2)
                        rect.bottom = rect.bottom - 2;
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        }

        /**
         * Only for the crop filter type, and only the first rect, since buildArgs crops with that
         * one. Right and bottom are clamped to resolution minus 1. Example: width 1920, left 1800,
         * width 200 gives right = 1919.
         */
        public void cropToVideoBounds() {
            try {
                if (command.editModel != null && command.editModel.RemoveLOGOFilterType == Constants.RemoveLOGOFilterCrop && command.editModel.WatermarkArea != null && command.editModel.WatermarkArea.size() > 0) {
                    SerializableRect rect = command.editModel.WatermarkArea.get(0);
                    if (rect.left + rect.width() >= command.metaData.VideoResolution.x - 1)
                        rect.right = command.metaData.VideoResolution.x - 1;
                    if (rect.top + rect.height() >= command.metaData.VideoResolution.y - 1)
                        rect.bottom = command.metaData.VideoResolution.y - 1;
                    command.editModel.WatermarkArea.set(0, rect);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        public Builder setMetaData(MediaMetaData metaData) {
            command.metaData = metaData;
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            command.outputPath = outputPath;
            return this;
        }

        public Builder setExtraArgs(String extraArgs) {
            command.extraArgs = extraArgs;
            return this;
        }

        /**
         * Argument order: global flags, main input, watermark inputs, filter graph, maps, codec
         * and bitrate options, preset and CRF, then the output path last.
         */
        public ArrayList<String> buildArgs() {
            ArrayList<String> basicArgs = new ArrayList<>();
            ArrayList<String> videoArgs = new ArrayList<>();

            basicArgs.add("-hide_banner");

            // Overwrite output if exist
            basicArgs.add("-y");

            // Input video file
            basicArgs.add("-i");
            basicArgs.add(command.inputPath);

            // With usable watermarks the overlay graph is built; otherwise the edit model's rects
            // drive a crop or delogo filter.
            if (command.watermarks != null && command.watermarks.size() > 0) {
                for (AddWatermarkModel model : command.watermarks) {
                    if (model.ProcessedMediaPath != null && model.ProcessedMediaPath.length() != 0) {
                        if (model.GalleryContentModel.IsGifLOGO) {
                            // An ffmpeg input option, so it must precede its own -i; it makes the
                            // GIF loop without end, and shortest=1 on its overlay ends output with
                            // the main stream.
                            videoArgs.add("-ignore_loop");
                            videoArgs.add("0");
                        }
                        videoArgs.add("-i");
                        videoArgs.add(model.ProcessedMediaPath);
                    }
                }

                videoArgs.add("-filter_complex");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < command.watermarks.size(); i++) {
                    AddWatermarkModel watermark = command.watermarks.get(i);
                    StringBuilder preProcessBuilder = new StringBuilder();
                    String enableFilter = "";
                    // Turns millisecond bounds into seconds with six decimal places. Example:
                    // StartTime 1500 gives tstart 1 and tstartFraction 500000, printed as
                    // 1.500000.
                    if (watermark.StartTime > 0 || watermark.EndTime > 0) {
                        long tstart = TimeUnit.MILLISECONDS.toSeconds(watermark.StartTime);
                        long tstartFraction = TimeUnit.MILLISECONDS.toMicros(watermark.StartTime - TimeUnit.SECONDS.toMillis(tstart));
                        long tend = TimeUnit.MILLISECONDS.toSeconds(watermark.EndTime);
                        long tendFraction = TimeUnit.MILLISECONDS.toMicros(watermark.EndTime - TimeUnit.SECONDS.toMillis(tend));
                        enableFilter = String.format(Locale.US, ":enable='between(t,%d.%06d,%d.%06d)'", tstart, tstartFraction, tend, tendFraction);
                    }
                    // Chains the overlays: the first reads input 0, and each later one reads the
                    // previous [overlayN] label, so the last label holds every watermark.
                    String prevOutput = "";
                    if (i == 0)
                        if (command.scaleEnabled)
                            prevOutput += "[" + i + ":v]scale='iw-mod(iw,2)':'ih-mod(ih,2)'[m];[m]";
                        else
                            prevOutput += "[" + i + ":v]";
                    else
                        prevOutput += "[overlay" + (i - 1) + "]";
                    String overlayOutput = "[overlay" + i + "]";

                    if (watermark.GalleryContentModel.IsGifLOGO) {
                        // Index 1 holds the scaled size stored by applyWatermarks.
                        int x = watermark.COOrdinates.get(1).x;
                        int y = watermark.COOrdinates.get(1).y;

                        boolean hasCrop = watermark.COOrdinates.get(3).x > 0 && watermark.COOrdinates.get(3).y > 0;

                        // Round odd width/height up to even values
                        if (x % 2 != 0)
                            x++;
                        if (y % 2 != 0)
                            y++;

                        // Each filter is prefixed with a comma; the leading one is removed below
                        preProcessBuilder.append(",scale=");
                        preProcessBuilder.append(x);
                        preProcessBuilder.append(":");
                        preProcessBuilder.append(y);

                        if (hasCrop) {
                            preProcessBuilder.append(",crop=");
                            // ffmpeg crop takes w:h:x:y, so index 2 supplies the size and index 3
                            // the offset.
                            preProcessBuilder.append(watermark.COOrdinates.get(2).x);
                            preProcessBuilder.append(":");
                            preProcessBuilder.append(watermark.COOrdinates.get(2).y);
                            preProcessBuilder.append(":");
                            preProcessBuilder.append(watermark.COOrdinates.get(3).x);
                            preProcessBuilder.append(":");
                            preProcessBuilder.append(watermark.COOrdinates.get(3).y);
                        }

                        if (watermark.Flipped)
                            preProcessBuilder.append(",hflip");

                        // Multiples of 90 use transpose. Other angles use rotate with a
                        // transparent fill and a rotw/roth box so corners are not clipped.
                        // A full turn such as 360 needs no step, for which RotationFilter would
                        // return empty text, so it is skipped.
                        if (watermark.Rotation % 360 != 0) {
                            if (watermark.Rotation % 90 == 0) {
                                preProcessBuilder.append(",");
                                // RotationFilter turns 90, 180 or 270 into transpose steps.
                                preProcessBuilder.append(new RotationFilter((int) watermark.Rotation).toFilterString());
                            } else {
                                preProcessBuilder.append(",rotate=");
                                preProcessBuilder.append((int) watermark.Rotation);
                                preProcessBuilder.append("*PI/180:c=black@0:oh='roth(");
                                preProcessBuilder.append((int) watermark.Rotation);
                                preProcessBuilder.append("*PI/180)':ow='rotw(");
                                preProcessBuilder.append((int) watermark.Rotation);
                                preProcessBuilder.append("*PI/180)'");
                            }
                        }

                        // Remove leading comma
                        String preProcessFilters = preProcessBuilder.toString().replaceFirst(",", "");

                        // Example for i 0:
                        // [1:v]scale=W:H[gif0];[0:v][gif0]overlay=X:Y:shortest=1[overlay0].
                        builder.append("[");
                        builder.append(i + 1);
                        builder.append(":v]");
                        builder.append(preProcessFilters);
                        builder.append("[gif");
                        builder.append(i);
                        builder.append("];");
                        builder.append(prevOutput);
                        builder.append("[gif");
                        builder.append(i);
                        builder.append("]overlay=");
                        builder.append(watermark.COOrdinates.get(4).x);
                        builder.append(":");
                        builder.append(watermark.COOrdinates.get(4).y);
                        builder.append(":shortest=1");
                        builder.append(enableFilter);
                        builder.append(overlayOutput);
                        // Chains are separated by semicolons, with none after the last one.
                        builder.append(command.watermarks.size() == i + 1 ? "" : ";");
                    } else {
                        // Still images need no preprocessing and are overlaid straight from input
                        // i+1.
                        builder.append(prevOutput);
                        builder.append("[");
                        builder.append(i + 1);
                        builder.append(":v] overlay=");
                        builder.append(watermark.COOrdinates.get(4).x);
                        builder.append(":");
                        builder.append(watermark.COOrdinates.get(4).y);
                        builder.append(enableFilter);
                        builder.append(overlayOutput);
                        builder.append(command.watermarks.size() == i + 1 ? "" : ";");
                    }
                }
                videoArgs.add(builder.toString());

                // Mapping the last overlay label sets the video output explicitly, so audio is
                // mapped as well; the ? lets inputs with no audio stream still run.
                videoArgs.add("-map");
                videoArgs.add("[overlay" + (command.watermarks.size() - 1) + "]");
                if (command.formatId != Constants.MediaTypeImage) {
                    videoArgs.add("-map");
                    videoArgs.add("0:a?");
                }
            } else {
                videoArgs.add("-vf");
                // Needs an edit model with at least one rect; crop keeps only the first rect's
                // area, so cropToVideoBounds should run first.
                if (command.editModel.RemoveLOGOFilterType == Constants.RemoveLOGOFilterCrop)
                    videoArgs.add("crop=x=" + command.editModel.WatermarkArea.get(0).left + ":y=" + command.editModel.WatermarkArea.get(0).top + ":w=" + command.editModel.WatermarkArea.get(0).width() + ":h=" + command.editModel.WatermarkArea.get(0).height());
                else {
                    // Delogo
                    boolean first = true;
                    StringBuilder builder = new StringBuilder();
                    // One delogo per rect, joined by commas into a single chain, all sharing the
                    // edit model's time window; show=0 draws no outline.
                    for (SerializableRect rect : command.editModel.WatermarkArea) {
                        String videoFilter = "delogo=x=" + rect.left + ":y=" + rect.top + ":w=" + rect.width() + ":h=" + rect.height() + ":show=0";
                        if (command.editModel.EndTime > 0 || command.editModel.StartTime > 0) {
                            long tstart = TimeUnit.MILLISECONDS.toSeconds(command.editModel.StartTime);
                            long tstartFraction = TimeUnit.MILLISECONDS.toMicros(command.editModel.StartTime - TimeUnit.SECONDS.toMillis(tstart));
                            long tend = TimeUnit.MILLISECONDS.toSeconds(command.editModel.EndTime);
                            long tendFraction = TimeUnit.MILLISECONDS.toMicros(command.editModel.EndTime - TimeUnit.SECONDS.toMillis(tend));
                            videoFilter += String.format(Locale.US, ":enable='between(t,%d.%06d,%d.%06d)'", tstart, tstartFraction, tend, tendFraction);
                        }

                        builder.append(first ? "" : ",").append(videoFilter);
                        first = false;
                    }
                    videoArgs.add(builder.toString());
                }
            }

            // Codec and bitrate options are skipped for format 71
            if (command.formatId != Constants.MediaTypeImage) {
                // Each codec or bitrate option is only added when its value is non-empty.
                if (command.videoCodec != null && command.videoCodec.length() > 0) {
                    videoArgs.add("-c:v");
                    videoArgs.add(command.videoCodec);
                }

                if (command.bitrateEnabled && command.videoBitrate != null && command.videoBitrate.length() > 0) {
                    videoArgs.add("-b:v");
                    videoArgs.add(command.videoBitrate);
                }

                if (command.audioCodec != null && command.audioCodec.length() > 0) {
                    videoArgs.add("-c:a");
                    videoArgs.add(command.audioCodec);
                }

                if (command.bitrateEnabled && command.audioBitrate != null && command.audioBitrate.length() > 0) {
                    videoArgs.add("-b:a");
                    videoArgs.add(command.audioBitrate);
                }
            }

            // Video and codec options follow every input, because ffmpeg applies options to the
            // next file named.
            basicArgs.addAll(videoArgs);

            // Preset and CRF are skipped for format 71
            if (command.formatId != Constants.MediaTypeImage) {
                addPresetOption(basicArgs);
                addCrfOption(basicArgs);
            }

            // ffmpeg treats the final argument as the output file, so it must be appended last.
            basicArgs.add(command.outputPath);

            return basicArgs;
        }

        /**
         * Only for x264 inputs according to metaData. The saved speed preference, which defaults
         * to ultrafast, is mapped to the x264 presets ultrafast, fast, slow or veryslow.
         */
        private void addPresetOption(ArrayList<String> args) {
            if (command.metaData.isX264Codec()) {
                args.add("-preset");
                if ((int) AppUtils.loadPreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedUltrafast) == Constants.ConstantSelectedSpeedUltrafast)
                    args.add("ultrafast");
                else if ((int) AppUtils.loadPreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedUltrafast) == Constants.ConstantSelectedSpeedFast)
                    args.add("fast");
                else if ((int) AppUtils.loadPreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedUltrafast) == Constants.ConstantSelectedSpeedSlow)
                    args.add("slow");
                else if ((int) AppUtils.loadPreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedUltrafast) == Constants.ConstantSelectedSpeedSlowest)
                    args.add("veryslow");
            }
        }


        private void addCrfOption(ArrayList<String> args) {
            // Uses the same x264 check as the preset option.
            if (command.metaData.isX264Codec() && command.crf > 0) {
                args.add("-crf");
                args.add(String.valueOf(command.crf));
            }
        }

        /**
         * Returns the list filled by applyWatermarks, or null if it was never called.
         */
        public ArrayList<AddWatermarkModel> getWatermarks() {
            return command.watermarks;
        }
    }
}
