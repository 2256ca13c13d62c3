/*
 * Parses lines of a media probe's text report into public fields, and turns those fields back into
 * readable labels. Each setter takes one kind of report line: the "Duration:" line, a "Stream ...
 * Video:" line, a "Stream ... Audio:" line, a size/aspect field list or a "rotate" line. Setters
 * leave a field unchanged when its pattern is absent, so a field keeps whatever an earlier call
 * stored. The getters only read the parsed fields, except the language getters, which write back a
 * trimmed code. Some setters throw on text that lacks their expected marker.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;

import org.solmemex.removewatermark.util.AppUtils;

public class MediaMetaData implements Serializable {
    /**
     * Whole-file bitrate in kb/s, filled by setVideoDuration from the "bitrate:" part of the
     * duration line.
     */
    public float TotalBitrate;
    public float VideoBitrate;
    public float AudioBitrate;
    public float VideoDuration;
    /**
     * Only ever set through setVideoSize; no text parsing feeds it.
     */
    public float VideoSize;
    public int Rotation = 0;
    public String VideoCodec;
    public String VideoStreamIndex;
    public String AudioStreamIndex;
    public float VideoFrameRate;
    public String AudioChannel;
    public String AudioSampleRate;
    public String VideoDecodedFormat;
    public String AudioCodec;
    /**
     * Points hold width,height for the resolution and numerator,denominator for the two aspect
     * ratios.
     */
    public SerializablePoint VideoResolution;
    public SerializablePoint SampleAspectRatio;
    public SerializablePoint DisplayAspectRatio;
    public String CreationTime;
    public String VideoLanguage;
    public String AudioLanguage;

    @Override
    public String toString() {
        // Labels and values run together with no separators. VideoSize, the stream indices, the
        // languages and CreationTime are not printed. Null codecs and null points print as "n/a",
        // while other null strings print as "null".
        return "TotalBitrate:" + TotalBitrate +
                "VideoBitrate:" + VideoBitrate +
                "AudioBitrate:" + AudioBitrate +
                "VideoDuration:" + VideoDuration +
                "Rotation:" + Rotation +
                "VideoCodec:" + (VideoCodec == null ? "n/a" : VideoCodec) +
                "VideoFrameRate:" + VideoFrameRate +
                "AudioChannel:" + AudioChannel +
                "AudioSampleRate:" + AudioSampleRate +
                "VideoDecodedFormat:" + VideoDecodedFormat +
                "AudioCodec:" + (AudioCodec == null ? "n/a" : AudioCodec) +
                "VideoResolution:" + (VideoResolution == null ? "n/a" : (VideoResolution.x + "," + VideoResolution.y)) +
                "SampleAspectRatio:" + (SampleAspectRatio == null ? "n/a" : (SampleAspectRatio.x + "," + SampleAspectRatio.y)) +
                "DisplayAspectRatio:" + (DisplayAspectRatio == null ? "n/a" : (DisplayAspectRatio.x + "," + DisplayAspectRatio.y));
    }

    /**
     * Takes the last comma field before "kb/s". For example, ": h264, yuv420p, 1280x720, 1500
     * kb/s, 25 fps" gives the field " 1500 ", which parses to 1500. With no comma before "kb/s"
     * the value is left as it was, and a non-numeric last field throws NumberFormatException.
     */
    public void setVideoBitrate(String bitrate) {
        if (bitrate.contains("kb/s")) {
            String[] parts = bitrate.split("kb/s")[0].split(",");
            if (parts.length > 1)
                VideoBitrate = Float.parseFloat(parts[parts.length - 1].trim());
        }
    }

    /**
     * Same rule as setVideoBitrate. For example, ": aac, 44100 Hz, stereo, fltp, 128 kb/s" gives
     * 128.
     */
    public void setAudioBitrate(String bitrate) {
        if (bitrate.contains("kb/s")) {
            String[] parts = bitrate.split("kb/s")[0].split(",");
            if (parts.length > 1)
                AudioBitrate = Float.parseFloat(parts[parts.length - 1].trim());
        }
    }

    /**
     * Input such as " 1200 kb/s" gives 1200. Any text containing "N/A" leaves the previous value.
     */
    private void setTotalBitrate(String bitrate) {
        if (!bitrate.contains("N/A"))
            TotalBitrate = Float.parseFloat(bitrate.replace("kb/s", "").trim());
    }

    public void setVideoSize(float filesize) {
        this.VideoSize = filesize;
    }

    /**
     * Walks the comma-separated fields. A field with exactly one 'x' is taken as a resolution only
     * if both sides pass AppUtils.isNumeric; that gate rejects one-'x' fields such as hex tags.
     * Any "[SAR ... DAR ...]" tail on the same field is parsed too. A field without one 'x' but
     * with both SAR and DAR is parsed as aspect ratios alone. Later matches overwrite earlier
     * ones.
     */
    public void setVideoResolutionSARAndDAR(String videoSizeInfo) {
        String[] itemsArray = videoSizeInfo.split(",");
        for (String item : itemsArray) {
            String[] resolution = item.split("x");
            if (resolution.length == 2) {
                String[] moreInfoArray = item.split("\\[");
                if (AppUtils.isNumeric(moreInfoArray[0].split("x")[0]) && AppUtils.isNumeric(moreInfoArray[0].split("x")[1])) {
                    VideoResolution = new SerializablePoint(Integer.parseInt(moreInfoArray[0].split("x")[0].trim()), Integer.parseInt(moreInfoArray[0].split("x")[1].trim()));

                    if (moreInfoArray.length > 1 && moreInfoArray[1].contains("SAR"))
                        setSARDARValue(moreInfoArray[1]);
                }

            } else if (item.contains("SAR") && item.contains("DAR"))
                setSARDARValue(item);
        }
    }

    /**
     * "SAR 1:1 DAR 16:9]" splits on "SAR" to " 1:1 DAR 16:9]", then on "DAR" to " 1:1 " and "
     * 16:9]". That gives SAR (1,1) and, after the "]" is dropped, DAR (16,9). Each ratio is stored
     * only if its own two parts pass the numeric check.
     */
    private void setSARDARValue(String value) {
        String[] item = value.split("SAR");
        if (item.length > 1) {
            String[] ratios = item[1].split("DAR");
            if (ratios.length > 1) {
                String[] sarArray = ratios[0].split(":");
                if (sarArray.length == 2 && AppUtils.isNumeric(sarArray[0]) && AppUtils.isNumeric(sarArray[1]))
                    SampleAspectRatio = new SerializablePoint(Integer.parseInt(sarArray[0].trim()), Integer.parseInt(sarArray[1].trim()));

                String[] darArray = ratios[1].split(":");
                if (darArray.length == 2 && AppUtils.isNumeric(darArray[0]) && AppUtils.isNumeric(darArray[1].replace("]", "")))
                    DisplayAspectRatio = new SerializablePoint(Integer.parseInt(darArray[0].trim()), Integer.parseInt(darArray[1].replace("]", "").trim()));
            }
        }
    }

    /**
     * A missing (unprobed) or empty codec counts as true.
     */
    public boolean isX264Codec() {
        // The prefix test is case-sensitive, so any codec not starting with "mpeg4" counts as
        // true, including non-H.264 ones.
        return VideoCodec == null || VideoCodec.length() == 0 || !VideoCodec.startsWith("mpeg4");
    }

    public void setVideoRotation(String value) {//e.g rotate          : 180
        // ": 180" after the "rotate" split is trimmed, loses its colon and parses to 180. Text
        // without "rotate" throws ArrayIndexOutOfBoundsException, and a non-integer throws
        // NumberFormatException.
        Rotation = Integer.parseInt(value.split("rotate")[1].trim().replace(":", "").trim());
    }


    public void setVideoDuration(String sourceVideoMetaData) {
        // Input must contain "Duration:", otherwise the [1] index throws. "00:01:30.50" splits
        // into three parts, giving 0*3600 + 1*60 + 30.5 = 90.5 seconds. A value with no colon,
        // such as "N/A", falls to 0, while one with exactly two parts would throw at durations[2].
        String[] durations = sourceVideoMetaData.split("Duration:")[1].split(",")[0].trim().split(":");

        if (durations.length > 1)
            VideoDuration = (Integer.valueOf(durations[0]) * 3600) + (Integer.valueOf(durations[1]) * 60) + Float.valueOf(durations[2]);
        else
            VideoDuration = 0f;

        // For ", bitrate: 1200 kb/s" the text after "bitrate" is ": 1200 kb/s", and the part after
        // its colon goes to setTotalBitrate. With no "bitrate" text at all, TotalBitrate is left
        // untouched.
        if (sourceVideoMetaData.split("bitrate").length > 1) {
            String item = sourceVideoMetaData.split("bitrate")[1];
            if (item.split(":").length > 1)
                setTotalBitrate(item.split(":")[1]);
            else TotalBitrate = 0f;
        }
    }

    public void setVideoCodecAndDecodedFormat(String videoCodecInfo) {
        String[] parts = videoCodecInfo.split("Video:");
        if (parts.length > 1) {
            // Stream index is the text before "Video:" with "Stream" removed, everything from the
            // first "(" cut and "#" removed. A trailing colon is dropped only when it is the very
            // last character, since nothing is trimmed.
            String streamIndex = parts[0].replace("Stream", "").split("\\(")[0].replace("#", "");
            VideoStreamIndex = streamIndex.endsWith(":") ? streamIndex.substring(0, streamIndex.length() - 1) : streamIndex;
            String[] codecInfo = parts[1].split(",");
            // Keeps the first field after "Video:", trimmed, including any profile text in
            // brackets.
            VideoCodec = codecInfo[0].trim();

            // Commas inside parentheses also split fields, so "yuv420p(tv, bt709)" yields the
            // field "yuv420p(tv", which the "(" split reduces to "yuv420p". A field " 25 fps"
            // gives a frame rate of 25, and an unparsable rate is ignored, keeping the earlier
            // value.
            for (String videoInfo : codecInfo) {
                if (videoInfo.trim().startsWith("yuv"))
                    VideoDecodedFormat = videoInfo.trim().split("\\(")[0];
                else if (videoInfo.trim().endsWith("fps")) {
                    String frameRateString = videoInfo.replace("fps", "").trim();
                    try {
                        VideoFrameRate = Float.parseFloat(frameRateString);
                    } catch (Exception ex) {
                    }
                }
            }

            // The language is the text in the first parentheses before "Video:", e.g. "(eng)"
            // gives "eng".
            String[] items = parts[0].split("\\(");
            if (items.length > 1)
                VideoLanguage = items[1].split("\\)")[0];
        }
    }

    public void setAudioCodec(String audioCodecInfo) {
        String[] parts = audioCodecInfo.split("Audio:");
        if (parts.length > 1) {
            // Stream index is derived the same way as the video one.
            String streamIndex = parts[0].replace("Stream", "").split("\\(")[0].replace("#", "");
            AudioStreamIndex = streamIndex.endsWith(":") ? streamIndex.substring(0, streamIndex.length() - 1) : streamIndex;
            String[] codecInfo = parts[1].split(",");
            AudioCodec = codecInfo[0].trim();

            // For ": aac (LC), 44100 Hz, stereo, fltp, 128 kb/s" this gives channel "Stereo" and
            // sample rate "44100 Hz", with the unit kept. "stereo" is tested before "mono", and
            // layouts matching neither leave AudioChannel unchanged.
            for (String audioInfo : codecInfo) {
                if (audioInfo.contains("stereo"))
                    AudioChannel = "Stereo";
                else if (audioInfo.contains("mono"))
                    AudioChannel = "Mono";
                else if (audioInfo.trim().endsWith("Hz"))
                    AudioSampleRate = audioInfo.trim();
            }

            String[] items = parts[0].split("\\(");
            if (items.length > 1)
                AudioLanguage = items[1].split("\\)")[0];
        }
    }

    /**
     * VideoBitrate 1500 with increasePercentage 10 gives 1500 + 150 = 1650.0, formatted through %s
     * as "1650.0k". An unset or zero bitrate returns "", so callers can test for emptiness.
     */
    public String getVideoBitrate(int increasePercentage) {
        if (VideoBitrate > 0)
            return String.format("%sk", VideoBitrate + ((VideoBitrate * increasePercentage) / 100));
        else
            return "";
    }

    public String getVideoDecodedFormat() {
        if (VideoDecodedFormat != null && VideoDecodedFormat.length() > 0) {
            // Only "yuv422" is compared case-sensitively. Every other non-empty value that misses
            // the named cases is labelled planar 4:2:0.
            if (VideoDecodedFormat.equals("yuv422"))
                return "Packed 4:2:2 YUV";
            else if (VideoDecodedFormat.equalsIgnoreCase("RGB24"))
                return "Packed 8:8:8 RGB";
            else if (VideoDecodedFormat.equalsIgnoreCase("BGR24"))
                return "Packed 8:8:8 RGB";
            else if (VideoDecodedFormat.equalsIgnoreCase("YUV422P"))
                return "Planar 4:2:2 YUV";
            else if (VideoDecodedFormat.equalsIgnoreCase("yuvj420p"))
                return "Planar 4:2:0 YUV full scale";
            else
                return "Planar 4:2:0 YUV";
        } else {
            return "";
        }
    }

    public String getAudioCodec() {
        if (AudioCodec != null && AudioCodec.length() > 0) {
            // Tests run in order and the first match wins, so "aac" is checked before "mp3".
            // Within "mp3", a ".mp3" substring picks the layer 1/2 label. Unmatched codecs are
            // returned as stored.
            if (AudioCodec.toLowerCase().startsWith("wmav2"))
                return "Windows Media Audio 2 (WMA2)";
            else if (AudioCodec.toLowerCase().contains("aac"))
                return "MPEG AAC Audio (mp4a)";
            else if (AudioCodec.toLowerCase().contains("mp3"))
                if (AudioCodec.toLowerCase().contains(".mp3"))
                    return "MPEG Audio layer 1/2 (.mp3)";
                else
                    return "MPEG Audio layer 3 (mp3)";
            else if (AudioCodec.toLowerCase().contains("vorbis"))
                return "Vorbis Audio (vorb)";
            else if (AudioCodec.toLowerCase().contains("amr_nb")) {
                if (AudioCodec.toLowerCase().contains("samr"))
                    return "AMR narrow band" + " (samr)";
                else return "AMR narrow band";
            } else if (AudioCodec.toLowerCase().contains("mp2"))
                return "MPEG Audio layer 1/2 (mpga)";
            else if (AudioCodec.toLowerCase().equals("qdm2"))
                return "QDM2 Audio (QDM2)";
            else if (AudioCodec.toLowerCase().equals("pcm_dvd"))
                return "DVD LPCM Audio (lpcm)";
            else if (AudioCodec.toLowerCase().equals("cook"))
                return "Cook Audio(cook)";
            else
                return AudioCodec;
        } else {
            return "";
        }
    }

    public String getVideoCodec() {
        if (VideoCodec != null && VideoCodec.length() > 0) {
            // Order matters here too: the WMV prefixes come first, then substring tests, then
            // exact names. "mpeg4" splits on an "xvid" substring. Anything unmatched is returned
            // unchanged.
            if (VideoCodec.toLowerCase().startsWith("wmv3"))
                return "Windows Media Video 9 (WMV3)";
            else if (VideoCodec.toLowerCase().startsWith("wmv2"))
                return "Windows Media Video 8 (WMV2)";
            else if (VideoCodec.toLowerCase().startsWith("wmv1"))
                return "Windows Media Video 7 (WMV1)";
            else if (VideoCodec.toLowerCase().contains("h264"))
                return "H264 - MPEG-4 AVC(part 10) (avc1)";
            else if (VideoCodec.toLowerCase().contains("mpeg4")) {
                if (VideoCodec.toLowerCase().contains("xvid"))
                    return "MPEG-4 Video (XVID)";
                else
                    return "MPEG-4 Video (mp4v)";
            } else if (VideoCodec.toLowerCase().contains("vp8"))
                return "Google/On2's VP8 Video (VP80)";
            else if (VideoCodec.toLowerCase().contains("theora"))
                return "Xiph.org's Theora Video(theo)";
            else if (VideoCodec.toLowerCase().contains("h263"))
                return "H263 (h263)";
            else if (VideoCodec.toLowerCase().contains("flv1"))
                return "Flash Video (FLV1)";
            else if (VideoCodec.toLowerCase().contains("mpeg1video"))
                return "MPEG-1/2 Video (mpgv)";
            else if (VideoCodec.toLowerCase().contains("mjpeg"))
                return "Motion JPEG Codec";
            else if (VideoCodec.toLowerCase().equals("svq3"))
                return "SVQ-3 (Sorenson Video v3)(SVQ3)";
            else if (VideoCodec.toLowerCase().equals("mpeg2video"))
                return "MPEG-1/2 Video (mpgv)";
            else if (VideoCodec.toLowerCase().equals("rv30"))
                return "RealVideo 8 (3.0)(RV30)";
            else
                return VideoCodec;
        } else {
            return "";
        }
    }

    public String getVideoLanguage() {
        if (VideoLanguage != null) {
            // Stores the trimmed code back into the field, so reading the label also normalises
            // the field. Both three-letter and two-letter codes are mapped, unknown codes come
            // back as they are and a null field gives "".
            VideoLanguage = VideoLanguage.trim();
            if (VideoLanguage.equals("mul"))
                return "Multiple";
            if (VideoLanguage.equals("und"))
                return "Undetermined";
            if (VideoLanguage.equals("mis"))
                return "Uncoded languages";
            if (VideoLanguage.equals("ang"))
                return "Old English";
            if (VideoLanguage.equals("ben") || VideoLanguage.equals("bn"))
                return "Bengali";
            else if (VideoLanguage.equals("eng") || VideoLanguage.equals("en"))
                return "English";
            else if (VideoLanguage.equals("fas") || VideoLanguage.equals("fa"))
                return "Persian";
            else if (VideoLanguage.equals("fra") || VideoLanguage.equals("fr"))
                return "French";
            else if (VideoLanguage.equals("frm"))
                return "Middle French";
            else if (VideoLanguage.equals("deu") || VideoLanguage.equals("de"))
                return "German";
            else if (VideoLanguage.equals("spa") || VideoLanguage.equals("es"))
                return "Spanish";
            else if (VideoLanguage.equals("ara") || VideoLanguage.equals("ar"))
                return "Arabic";
            else if (VideoLanguage.equals("hye") || VideoLanguage.equals("hy"))
                return "Armenian";
            else if (VideoLanguage.equals("jpn") || VideoLanguage.equals("ja"))
                return "Japanese";
            else if (VideoLanguage.equals("por") || VideoLanguage.equals("pt"))
                return "Portuguese";
            else if (VideoLanguage.equals("ita") || VideoLanguage.equals("it"))
                return "Italian";
            else if (VideoLanguage.equals("kor") || VideoLanguage.equals("ko"))
                return "Korian";
            else if (VideoLanguage.equals("zho") || VideoLanguage.equals("zh"))
                return "Chinese";
            else if (VideoLanguage.equals("ind") || VideoLanguage.equals("id"))
                return "Indonesian";
            else if (VideoLanguage.equals("tur") || VideoLanguage.equals("tr"))
                return "Turkish";
            else
                return VideoLanguage;
        }

        return "";
    }

    public String getAudioLanguage() {
        if (AudioLanguage != null) {
            // Same mapping as getVideoLanguage, including the write-back of the trimmed code.
            AudioLanguage = AudioLanguage.trim();
            if (AudioLanguage.equals("mul"))
                return "Multiple";
            if (AudioLanguage.equals("und"))
                return "Undetermined";
            if (AudioLanguage.equals("mis"))
                return "Uncoded languages";
            if (AudioLanguage.equals("ang"))
                return "Old English";
            if (AudioLanguage.equals("ben") || AudioLanguage.equals("bn"))
                return "Bengali";
            else if (AudioLanguage.equals("eng") || AudioLanguage.equals("en"))
                return "English";
            else if (AudioLanguage.equals("fas") || AudioLanguage.equals("fa"))
                return "Persian";
            else if (AudioLanguage.equals("fra") || AudioLanguage.equals("fr"))
                return "French";
            else if (AudioLanguage.equals("frm"))
                return "Middle French";
            else if (AudioLanguage.equals("deu") || AudioLanguage.equals("de"))
                return "German";
            else if (AudioLanguage.equals("spa") || AudioLanguage.equals("es"))
                return "Spanish";
            else if (AudioLanguage.equals("ara") || AudioLanguage.equals("ar"))
                return "Arabic";
            else if (AudioLanguage.equals("hye") || AudioLanguage.equals("hy"))
                return "Armenian";
            else if (AudioLanguage.equals("jpn") || AudioLanguage.equals("ja"))
                return "Japanese";
            else if (AudioLanguage.equals("por") || AudioLanguage.equals("pt"))
                return "Portuguese";
            else if (AudioLanguage.equals("ita") || AudioLanguage.equals("it"))
                return "Italian";
            else if (AudioLanguage.equals("kor") || AudioLanguage.equals("ko"))
                return "Korian";
            else if (AudioLanguage.equals("zho") || AudioLanguage.equals("zh"))
                return "Chinese";
            else if (AudioLanguage.equals("ind") || AudioLanguage.equals("id"))
                return "Indonesian";
            else if (AudioLanguage.equals("tur") || AudioLanguage.equals("tr"))
                return "Turkish";
            else
                return AudioLanguage;
        }

        return "";
    }
}
