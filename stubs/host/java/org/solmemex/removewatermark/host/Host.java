package org.solmemex.removewatermark.host;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: the parts of a device that Robolectric lacks, played for the start command and
 * the tests. The media provider, media metadata and player info come from the real files, read
 * with Debian's ffprobe; started services are run as the system runs them; PendingIntent results
 * are delivered by HostShadowActivity and HostShadowPendingIntent.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the media provider under the authority "media", as a device has it.
     */
    public static void installMediaProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    /**
     * Makes the file's metadata known to MediaMetadataRetriever and MediaPlayer, as a device's
     * media framework would read it.
     */
    public static void addMediaInfo(File file) {
        String path = file.getAbsolutePath();
        Map<String, String> info = probe(file);
        if (info.containsKey("width")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.get("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.get("height"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                    info.containsKey("TAG:rotate") ? info.get("TAG:rotate") : "0");
        }
        int duration = durationMillis(info);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(duration, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), mediaInfo);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), android.net.Uri.fromFile(file)), mediaInfo);
    }

    /**
     * Runs each service that was started, as the system runs an IntentService: created, then
     * handed its intent on a worker thread. Returns the worker threads.
     */
    @SuppressWarnings("unchecked")
    public static List<Thread> runStartedServices() throws Exception {
        List<Thread> workers = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            final Intent intent = started;
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            final IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            final Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onHandleIntent.invoke(service, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            worker.start();
            workers.add(worker);
        }
        return workers;
    }

    /**
     * Runs the main looper until the condition holds, or fails after the timeout.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the host");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The media type a device's scanner gives the file by its extension, or null for other files.
     */
    static String mimeType(File file) {
        String name = file.getName().toLowerCase();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.matches("mp4|3gp|mkv|webm|mov")) return "video/" + (extension.equals("mov") ? "quicktime" : extension);
        if (extension.matches("jpe?g")) return "image/jpeg";
        return extension.matches("png|gif|webp|bmp") ? "image/" + extension : null;
    }

    static long mediaId(File file) {
        return file.getAbsolutePath().hashCode() & 0x7fffffffL;
    }

    static int durationMillis(Map<String, String> info) {
        try {
            return (int) (Double.parseDouble(info.get("duration")) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first video stream's width, height and rotation, and the duration, as Debian's ffprobe
     * reads them.
     */
    public static Map<String, String> probe(File file) {
        Map<String, String> info = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:stream_tags=rotate:format=duration",
                    "-of", "default=noprint_wrappers=1", file.getAbsolutePath()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                int split = line.indexOf('=');
                if (split > 0 && !line.endsWith("=N/A") && !info.containsKey(line.substring(0, split))) {
                    info.put(line.substring(0, split), line.substring(split + 1));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            throw new IllegalStateException("ffprobe failed on " + file, e);
        }
        return info;
    }
}
