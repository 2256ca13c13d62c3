/*
 * Feeds MediaMetaData's setters single lines in the form ffmpeg prints when describing an input,
 * then checks the numbers and text they parse. The same video stream line is passed to three
 * setters, each taking its own fields from it.
 */
package org.solmemex.removewatermark.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Reading the media details from the lines Debian's ffmpeg prints for an input.
 */
public class MediaMetaDataTest {

    @Test
    public void durationBitratesSizeAndFormatFromProbeLines() {
        MediaMetaData data = new MediaMetaData();
        // Duration 00:01:02.50 is 60 + 2.5 = 62.5 seconds, and the trailing 119 kb/s becomes
        // TotalBitrate.
        data.setVideoDuration("  Duration: 00:01:02.50, start: 0.000000, bitrate: 119 kb/s");
        String video = "  Stream #0:0[0x1](und): Video: h264 (High) (avc1 / 0x31637661), yuv420p(progressive), "
                + "320x240 [SAR 1:1 DAR 4:3], 39 kb/s, 10 fps, 10 tbr, 10240 tbn (default)";
        data.setVideoBitrate(video);
        data.setVideoResolutionSARAndDAR(video);
        data.setVideoCodecAndDecodedFormat(video);
        data.setAudioBitrate("  Stream #0:1[0x2](und): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, mono, fltp, 69 kb/s (default)");

        assertEquals(62.5f, data.VideoDuration, 0.001f);
        assertEquals(119f, data.TotalBitrate, 0.001f);
        assertEquals(39f, data.VideoBitrate, 0.001f);
        assertEquals(69f, data.AudioBitrate, 0.001f);
        assertEquals(320, data.VideoResolution.x);
        assertEquals(240, data.VideoResolution.y);
        // The aspect ratio is read from the DAR 4:3 inside the brackets.
        assertEquals(4, data.DisplayAspectRatio.x);
        assertEquals(3, data.DisplayAspectRatio.y);
        // The frame rate of 10 comes from the "10 fps" field of the video line.
        assertEquals(10f, data.VideoFrameRate, 0.001f);
        // trim() allows for spaces the parsed value may keep around yuv420p.
        assertEquals("yuv420p", data.VideoDecodedFormat.trim());
    }

    @Test
    public void mpeg4CodecAndFullScaleFormatAreKnown() {
        MediaMetaData data = new MediaMetaData();
        data.setVideoCodecAndDecodedFormat("  Stream #0:0[0x1](und): Video: mpeg4 (Simple Profile) (mp4v / 0x7634706D), "
                + "yuvj420p(pc, progressive), 320x240 [SAR 1:1 DAR 4:3], 100 kb/s, 10 fps");
        // A codec of mpeg4 makes isX264Codec false.
        assertFalse(data.isX264Codec());
        // getVideoDecodedFormat turns the raw yuvj420p into a readable description; the "(pc,
        // progressive)" that follows it does not get in the way.
        assertEquals("Planar 4:2:0 YUV full scale", data.getVideoDecodedFormat());
    }

    @Test
    public void photoHasNoDurationOrBitrate() {
        MediaMetaData data = new MediaMetaData();
        // An image prints N/A for both fields. These leave the values at 0 rather than failing to
        // parse.
        data.setVideoDuration("  Duration: N/A, bitrate: N/A");
        assertEquals(0f, data.VideoDuration, 0f);
        assertEquals(0f, data.TotalBitrate, 0f);
    }
}
