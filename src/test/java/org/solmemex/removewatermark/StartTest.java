/*
 * Starts MainActivity on the default phone configuration and on a tablet qualifier. It checks that
 * all six home buttons are visible, then writes a PNG of the drawn window into target. Native
 * graphics mode lets the decor view draw real pixels into the bitmap.
 */
package org.solmemex.removewatermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.util.AppUtils;

import com.solmemex.removewatermark.R;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, and the README's start command: the launcher opens the home screen on a phone and on a
 * tablet, each written to target/home-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void phoneHomeScreen() throws Exception {
        MainActivity activity = start("phone");
        assertTrue(RuntimeEnvironment.getApplication() instanceof RemoveLogoApplication);
        // The default configuration must not count as a tablet, while sw600dp-w960dp-h600dp below
        // must.
        assertTrue(!AppUtils.isTablet(activity));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletHomeScreen() throws Exception {
        assertTrue(AppUtils.isTablet(start("tablet")));
    }

    private MainActivity start(String name) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.btn_remove_from_video, R.id.btn_remove_from_photo, R.id.btn_add_to_video,
                R.id.btn_add_to_photo, R.id.btn_my_gallery, R.id.btn_rate_app}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image matches the configured
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws. The file is
        // home-phone.png or home-tablet.png.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}
