/*
 * Runs a bundled ffmpeg executable as a child process and either forwards its output to a caller's
 * ShellCallback or parses it into a MediaMetaData. The constructor copies the binary from a raw
 * resource into the app's private bin directory once and keeps its path. Both execute and
 * probeMedia put that path in front of the arguments and go through runCommandInBinaryDir. That
 * method makes the file executable, starts it in its own directory and reads stdout and stderr on
 * two threads. The call returns only after the process has exited and both readers have finished.
 */
package org.solmemex.removewatermark.util;

import android.content.Context;
import android.util.Log;

import com.solmemex.removewatermark.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.MediaMetaData;
import org.solmemex.removewatermark.model.ShellCallback;

public class FFmpegRunner {

    private String binaryPath;

    public FFmpegRunner(Context context) {
        initBinary(context);
    }

    private void initBinary(Context context) {
        binaryPath = extractBinary(context, R.raw.libx264);
    }

    /**
     * An existing bin/ffmpeg file is reused without recopying, so a changed resource only takes
     * effect once that file is gone. Any failure deletes the file and returns null, which leaves
     * binaryPath null for later commands.
     */
    private static String extractBinary(Context context, int resourceId) {
        File binaryParentDir = null;
        File binaryFile = null;
        try {
            binaryParentDir = context.getDir("bin", Context.MODE_PRIVATE);
            binaryFile = new File(binaryParentDir, "ffmpeg");
            if (binaryFile.exists()) {
                return binaryFile.getCanonicalPath();
            }

            copyResource(context, resourceId, binaryFile, "0755");

            return binaryFile.getCanonicalPath();

        } catch (Exception e) {
            binaryFile.delete();
            Log.e("FFMPEG","installBinary failed: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns no more data, then waits for chmod to finish
     * so the file has the given mode before its path is returned.
     */
    private static void copyResource(Context context, int resourceId, File target, String mode) throws IOException, InterruptedException {
        String path = target.getAbsolutePath();

        FileOutputStream out = new FileOutputStream(target);
        InputStream is = context.getResources().openRawResource(resourceId);

        byte buf[] = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        is.close();
        // Change the permissions
        Runtime.getRuntime().exec("chmod " + mode + " " + path).waitFor();
    }


    private void runCommand(List<String> cmds, ShellCallback sc, File workingDirectory) throws IOException, InterruptedException {
        makeExecutable();
        startProcess(cmds, sc, workingDirectory);
    }

    /**
     * Runs before every command and does not wait for chmod to finish.
     */
    private void makeExecutable()
            throws IOException {
        Runtime.getRuntime().exec("chmod 700 " + binaryPath);
    }

    private void runCommandInBinaryDir(List<String> cmds, ShellCallback sc) throws IOException, InterruptedException {
        // The binary's own directory, the private bin folder, becomes the working directory of the
        // child process.
        File workingDir = new File(binaryPath).getParentFile();

        runCommand(cmds, sc, workingDir);
    }

    /**
     * Before starting, the full command line is echoed to the callback with each argument followed
     * by a space, so the output shows exactly what ran.
     */
    private void startProcess(List<String> cmds, ShellCallback sc, File workingDirectory) throws IOException, InterruptedException {

        ProcessBuilder builder = new ProcessBuilder(cmds);
        builder.directory(workingDirectory);

        StringBuilder sb = new StringBuilder();
        for (String cmd : cmds) {
            sb.append(cmd).append(' ');
        }
        // 69 tags standard output lines, 68 tags error output lines
        sc.shellOut(Constants.ShellTypeInfo, sb.toString());

        Process process = builder.start();
        // Each stream is drained on its own thread, because an unread pipe can fill and stall the
        // child. ffmpeg writes its media description and progress to stderr.
        StreamGobbler errorGobbler = new StreamGobbler(process
                .getErrorStream(), Constants.ShellTypeError, sc);
        StreamGobbler outputGobbler = new StreamGobbler(process
                .getInputStream(), Constants.ShellTypeInfo, sc);

        errorGobbler.start();
        outputGobbler.start();


        // Gives the caller the running Process before this method blocks waiting for it.
        sc.onProcessStarted(process);

        // Blocks until ffmpeg exits and its last output lines have been forwarded.
        int processResult = process.waitFor();
        errorGobbler.join();
        outputGobbler.join();
        sc.processComplete(processResult);
    }


    /**
     * With an input but no output, ffmpeg prints the input's description and then the message that
     * an output file must be specified. That message marks the end of the useful output.
     */
    public MediaMetaData probeMedia(String path) throws IOException, InterruptedException {
        List<String> cmds = new ArrayList<>();
        cmds.add(binaryPath);
        cmds.add("-i");
        cmds.add(path);

        MediaMetaData probeData = new MediaMetaData();
        probeData.CreationTime = "";
        // A LinkedBlockingQueue and a one-element flag array are used because shellOut is called
        // from the two reader threads, while this method drains the results afterwards.
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final boolean[] stopReading = {false};
        runCommandInBinaryDir(cmds, new ShellCallback() {
            @Override
            public void shellOut(int typeId, String message) {
                if(message.startsWith("At least") && message.contains("output file must be specified"))
                    stopReading[0] = true;

                lines.add(message);
            }

            @Override
            public void processComplete(int exitValue) {

            }

            @Override
            public void processNotStartedCheck(boolean started) {

            }

            @Override
            public void onProcessStarted(Process process) {

            }
        });

        // Wait up to three seconds for ffmpeg to finish printing the input info
        Date start = new Date();
        // By the time this runs, the child has exited and both readers are joined. The loop
        // therefore ends at once if the marker was seen; otherwise it ends after about 3000 ms of
        // 500 ms sleeps.
        while (!stopReading[0]){
            Thread.sleep(500);

            Date end = new Date();
            long diff = end.getTime() - start.getTime();
            if(diff >= 3000)
                break;
        }
        // Each field is taken from the first line that sets it: Duration, creation_time, rotate,
        // the first video Stream line and the first audio Stream line. Later matching lines are
        // ignored.
        while (!lines.isEmpty()) {
            String line = lines.take();
            if(line.trim().startsWith("Duration:")) {
                if(probeData.VideoDuration == 0)
                    probeData.setVideoDuration(line);
            }
            else if(probeData.CreationTime.length() == 0 && line.trim().contains("creation_time")){
                try {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Takes the text after the first colon, parses it as an ISO time in UTC and
                    // formats it back with the same pattern. A line that fails to parse leaves
                    // CreationTime empty, so a later creation_time line can still fill it.
                    Date utc = df.parse(line.split(":", 2)[1].trim());
                    probeData.CreationTime = df.format(utc);
                } catch (Exception ignored) {
                }
            }
            else if(line.trim().startsWith("rotate")){
                try {
                    if(probeData.Rotation == 0)
                        probeData.setVideoRotation(line);
                } catch (Exception ignored) {

                }
            }
            else if(line.trim().startsWith("Stream")) {
                if(line.contains("Video:")) {
                    if(probeData.VideoResolution == null) {
                        probeData.setVideoBitrate(line);
                        probeData.setVideoResolutionSARAndDAR(line);
                        probeData.setVideoCodecAndDecodedFormat(line);
                    }
                }
                else if(line.contains("Audio:")){
                    if(probeData.AudioCodec == null || probeData.AudioCodec.length() == 0) {
                        probeData.setAudioBitrate(line);
                        probeData.setAudioCodec(line);
                    }
                }
            }
        }
        return probeData;
    }

    /**
     * The binary path is inserted at the front of the caller's own list, so passing the same list
     * a second time would put the path in twice.
     */
    public void execute(ArrayList<String> options, ShellCallback shellCallback) throws IOException, InterruptedException {
        options.add(0, binaryPath);
        runCommandInBinaryDir(options, shellCallback);
    }


    /**
     * Reads one stream line by line until the process closes it and passes each line to the
     * callback, tagged with the stream type. A read error is printed and ends the thread.
     */
    private class StreamGobbler extends Thread {
        InputStream stream;
        int streamType;
        ShellCallback callback;

        StreamGobbler(InputStream stream, int streamType, ShellCallback sc) {
            this.stream = stream;
            this.streamType = streamType;
            this.callback = sc;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (callback != null) {
                        callback.shellOut(streamType, line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }
}
