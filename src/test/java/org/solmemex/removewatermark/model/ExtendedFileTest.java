/*
 * Checks ExtendedFile's naming against literal paths. For unique names it checks against files
 * created in a JUnit temporary folder, which is removed after each test.
 */
package org.solmemex.removewatermark.model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmemex.removewatermark.util.AppUtils;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Names of processed files: the app's prefix added once, and a free name found for a new copy.
 */
public class ExtendedFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void prefixIsAddedOnceAndStrippedForTitles() {
        File plain = new ExtendedFile("/m/Videos/clip.mp4").getAbsolutePathWithPrefix();
        // The prefix com.solmemex.removewatermark_ goes straight before the file name, in the same
        // folder.
        assertEquals("/m/Videos/com.solmemex.removewatermark_clip.mp4", plain.getPath());
        // A name that already has the prefix comes back unchanged, so a processed file is not
        // prefixed twice.
        assertEquals(plain, new ExtendedFile(plain.getPath()).getAbsolutePathWithPrefix());
        assertEquals("clip", new ExtendedFile(plain.getPath()).getFilenameWithoutExtensionAndSuffix());
        // A processed file changing container keeps its name up to the extension's dot.
        assertEquals("/m/Videos/com.solmemex.removewatermark_clip.mp4", AppUtils.replaceExtension(plain.getPath().replace(".mp4", ".avi"), "mp4"));
    }

    @Test
    public void uniqueNameCountsOnPastTakenNames() throws Exception {
        File dir = folder.getRoot();
        new File(dir, "com.solmemex.removewatermark_clip1.mp4").createNewFile();
        // Only clip1 is taken and the plain name is free, yet the answer is clip2: the number goes
        // one past the highest taken.
        assertEquals(new File(dir, "com.solmemex.removewatermark_clip2.mp4").getPath(),
                new ExtendedFile(new File(dir, "com.solmemex.removewatermark_clip.mp4").getPath()).getUniqueFileName(dir.getPath()));
        new File(dir, "com.solmemex.removewatermark_clip9.mp4").createNewFile();
        // The input's own trailing 8 is dropped and the prefix added. With clip9 present, the
        // count moves to two digits, 10.
        assertEquals(new File(dir, "com.solmemex.removewatermark_clip10.mp4").getPath(),
                new ExtendedFile(new File(dir, "clip8.mp4").getPath()).getUniqueFileName(dir.getPath()));
    }
}
