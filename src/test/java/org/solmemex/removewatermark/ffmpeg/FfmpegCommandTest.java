/*
 * Builds ffmpeg argument lists with FfmpegCommand.Builder from hand-made edit and watermark
 * models, then compares them with exact expected strings. The helpers video() and remove() supply
 * a 320x240 h264 input and a removal edit running from 1050 to 2000 ms. Each test calls the
 * builder's adjusting methods before buildArgs, which uses everything set so far, including the
 * saved speed preference.
 */
package org.solmemex.removewatermark.ffmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solmemex.removewatermark.host.Host;
import org.solmemex.removewatermark.model.AddWatermarkModel;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaMetaData;
import org.solmemex.removewatermark.model.SerializablePoint;
import org.solmemex.removewatermark.model.SerializableRect;
import org.solmemex.removewatermark.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ffmpeg arguments the processing service runs: delogo and crop for removing, overlays for
 * adding, and the changes its retries make.
 */
@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandTest {

    /**
     * Only the codec and resolution are set; 320x240 is the frame that the edge and clamp cases
     * are held inside.
     */
    private static MediaMetaData video() {
        MediaMetaData metaData = new MediaMetaData();
        metaData.VideoCodec = "h264";
        metaData.VideoResolution = new SerializablePoint(320, 240);
        return metaData;
    }

    /**
     * Rects are left, top, right, bottom. Times are in milliseconds and reach the filter as
     * seconds with six decimals, so 1050 becomes 1.050000.
     */
    private static FfmpegCommand.Builder remove(int filter, SerializableRect... areas) {
        EditMediaModel model = new EditMediaModel();
        model.RemoveLOGOFilterType = filter;
        model.WatermarkArea = new ArrayList<>(Arrays.asList(areas));
        model.StartTime = 1050;
        model.EndTime = 2000;
        FfmpegCommand.Builder builder = new FfmpegCommand.Builder("in.mp4", "out.mp4", Constants.MediaTypeVideo).setMetaData(video());
        builder.setEditModel(model);
        return builder;
    }

    @Test
    public void delogoEachAreaInTheTimeRangeAndCropTheFirst() {
        // Each area becomes its own delogo, joined by a comma into one -vf value, and
        // (10,20,110,70) turns into x=10, y=20, w=100, h=50. With no speed preference saved, the
        // preset is ultrafast and no -c:v is given.
        List<String> args = remove(Constants.RemoveLOGOFilterDeLOGO, new SerializableRect(10, 20, 110, 70), new SerializableRect(200, 0, 250, 40)).buildArgs();
        assertEquals(Arrays.asList("-hide_banner", "-y", "-i", "in.mp4", "-vf",
                "delogo=x=10.0:y=20.0:w=100.0:h=50.0:show=0:enable='between(t,1.050000,2.000000)',"
                        + "delogo=x=200.0:y=0.0:w=50.0:h=40.0:show=0:enable='between(t,1.050000,2.000000)'",
                "-preset", "ultrafast", "out.mp4"), args);

        // Crop keeps only the first area; the second rect leaves no trace in the filter.
        args = remove(Constants.RemoveLOGOFilterCrop, new SerializableRect(10, 20, 110, 70), new SerializableRect(200, 0, 250, 40)).buildArgs();
        assertEquals("crop=x=10.0:y=20.0:w=100.0:h=50.0", args.get(args.indexOf("-vf") + 1));

        // A crop reaching the far edges is pulled 1 px inside the frame, keeping its left and top.
        FfmpegCommand.Builder edge = remove(Constants.RemoveLOGOFilterCrop, new SerializableRect(10, 20, 320, 240));
        // Right 320 becomes 319 and bottom 240 becomes 239, so w = 319 - 10 = 309 and h = 239 - 20
        // = 219.
        edge.cropToVideoBounds();
        args = edge.buildArgs();
        assertEquals("crop=x=10.0:y=20.0:w=309.0:h=219.0", args.get(args.indexOf("-vf") + 1));
    }

    @Test
    public void retriesClampAreasAndSwitchCodecAtTheChosenSpeed() {
        FfmpegCommand.Builder builder = remove(Constants.RemoveLOGOFilterDeLOGO, new SerializableRect(0, 0, 320, 240));
        // Clamping a full-frame area moves all four sides inward: left and top to 1, right to 318
        // and bottom to 238, giving w 317 and h 237.
        builder.clampWatermarkRects();
        builder.useX264Codec();
        // The preference is saved after the codec switch yet is still used, since the preset is
        // read when buildArgs runs.
        AppUtils.savePreference(Constants.PreferenceVideoSelectedSpeed, Constants.ConstantSelectedSpeedSlow);
        List<String> args = builder.buildArgs();
        assertEquals("slow", args.get(args.indexOf("-preset") + 1));
        assertTrue(args.get(args.indexOf("-vf") + 1).startsWith("delogo=x=1.0:y=1.0:w=317.0:h=237.0:"));
        assertEquals("libx264", args.get(args.indexOf("-c:v") + 1));
    }

    @Test
    public void gifLogoLoopsScaledRotatedAndPlaced() {
        // The logo's size and first corner are in canvas units. The 2f factors passed below double
        // them to the 320x240 video, so 51x40 becomes scale=102:80 and corner (10,10) becomes
        // overlay=20:20.
        AddWatermarkModel logo = new AddWatermarkModel();
        logo.GalleryContentModel = new GalleryContentModel();
        logo.GalleryContentModel.IsGifLOGO = true;
        logo.GalleryContentModel.ContentPath = "logo.gif";
        logo.Rotation = 270;
        logo.TotalWidth = 51;
        logo.TotalHeight = 40;
        logo.CanvasWidth = 160;
        logo.CanvasHeight = 120;
        logo.StartTime = 1050;
        logo.EndTime = 1500;
        logo.COOrdinates = new ArrayList<>(Arrays.asList(new SerializablePoint(10, 10), new SerializablePoint(61, 10),
                new SerializablePoint(61, 50), new SerializablePoint(10, 50), new SerializablePoint(10, 10)));
        FfmpegCommand.Builder builder = new FfmpegCommand.Builder("in.mp4", "out.mp4", Constants.MediaTypeVideo).setMetaData(video());
        builder.applyWatermarks(Host.app(), new ArrayList<>(Arrays.asList(logo)), 2f, 2f);
        // enableScale adds a scale of the main input down to even width and height, labelled [m],
        // which then feeds the overlay.
        builder.enableScale();
        List<String> args = builder.buildArgs();
        // Indices 0 to 3 are the banner, overwrite and main input flags. The GIF follows as a
        // second input with -ignore_loop 0 so it keeps looping, and shortest=1 ends the overlay
        // with the main video.
        assertEquals(Arrays.asList("-ignore_loop", "0", "-i", "logo.gif", "-filter_complex"), args.subList(4, 9));
        // Rotating by 270 degrees clockwise is one counter-clockwise transpose, with no flip.
        assertEquals("[1:v]scale=102:80,transpose=2[gif0];[0:v]scale='iw-mod(iw,2)':'ih-mod(ih,2)'[m];[m][gif0]overlay=20:20:shortest=1"
                + ":enable='between(t,1.050000,1.500000)'[overlay0]", args.get(9));
        // The output takes the overlaid video and the first input's audio, and the trailing ? lets
        // that audio map be skipped when there is none.
        assertEquals(Arrays.asList("-map", "[overlay0]", "-map", "0:a?"), args.subList(10, 14));
    }
}
