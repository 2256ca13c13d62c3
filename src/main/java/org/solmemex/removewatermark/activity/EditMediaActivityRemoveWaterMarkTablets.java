/*
 * Tablet screen for removing a watermark, with a gallery pane next to the editor so that other
 * media can be loaded without leaving the activity. onCreate runs the parent setup and then adds a
 * leaderboard banner. initViews wires the back and save buttons, attaches the preview and tool
 * controls when the media has a path, adds the gallery fragment if it is not already present, and
 * checks that width and height are known. loadMedia resets the shared editMediaModel for a new
 * item and calls initViews again; for video it also restarts the timeline and overlay.
 */
package org.solmemex.removewatermark.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solmemex.removewatermark.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.fragment.MediaGalleryFragment;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.components.VideoTimelineView;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.GalleryContentModel;

public class EditMediaActivityRemoveWaterMarkTablets extends EditMediaRemoveWaterMarkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAdBanner();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Media with no path leaves settings and save hidden; fl_controls is not touched here, so
        // it keeps whatever visibility it already had.
        if (editMediaModel.EditingMedia == null ||
                editMediaModel.EditingMedia.ContentPath == null ||
                editMediaModel.EditingMedia.ContentPath.length() == 0) {
            findViewById(R.id.btn_settings).setVisibility(View.GONE);
            findViewById(R.id.tv_save).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fl_controls).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult();
                }
            });

            setupToolButtons();
            // When the preview fragment is newly attached it is not given the model here; only an
            // existing one receives editMediaModel through setMedia.
            boolean previewAvailable = attachPreviewFragment(fragmentManager);
            if (!previewAvailable) {
                previewFragment.setMedia(editMediaModel);
            }
        }
        // The tag lookup adds the gallery once, so calling initViews again from loadMedia does not
        // stack duplicate galleries.
        Fragment activeFragment = fragmentManager.findFragmentByTag(MediaGalleryFragment.class.getName());
        if (activeFragment == null) {
            MediaGalleryFragment fragment = MediaGalleryFragment.newInstance(editMediaModel.MediaType);
            fragmentManager.beginTransaction()
                    .add(R.id.fl_gallery_fragment_container, fragment, MediaGalleryFragment.class.getName())
                    .commit();
        }

        if (editMediaModel != null && editMediaModel.EditingMedia != null &&
                (editMediaModel.EditingMedia.Height == 0 || editMediaModel.EditingMedia.Width == 0)) {
            Crashlytics.log("Unable to determine resolution of image trying ffmpeg");
            // Unlike the add-watermark screen, the retry always goes through loadVideoInfo,
            // whatever the media type.
            editMediaModel.EditingMedia = AppUtils.loadVideoInfo(this, editMediaModel.EditingMedia);
            // A null result gives width 0, and the || then skips reading Height, so the alert
            // shows instead of a null dereference; closing it finishes the activity.
            int width = editMediaModel.EditingMedia != null ? editMediaModel.EditingMedia.Width : 0;
            if (width == 0 || editMediaModel.EditingMedia.Height == 0) {
                Crashlytics.log("Unable to determine resolution of image with ffmpeg");
                DialogHelper.showAlertWithAction(EditMediaActivityRemoveWaterMarkTablets.this, "",
                        "Unable to determine resolution of image, please try again.", "OK",
                        new Runnable() {
                            @Override
                            public void run() {
                                EditMediaActivityRemoveWaterMarkTablets.this.finish();
                            }
                        });
            }
        }
    }

    @Override
    protected void showAdBanner() {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.LEADERBOARD);
        adView.setAdUnitId("YOUR_REMOVE_WATERMARK_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

// Start loading the ad in the background.
        adView.loadAd(adRequest);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        ((FrameLayout) findViewById(R.id.fl_ad)).removeAllViews();
        ((FrameLayout) findViewById(R.id.fl_ad)).addView(adView,
                layoutParams);
    }

    public void loadMedia(GalleryContentModel media, int mediaType) {
        // Loading is skipped when the item equals the current media, so selecting it again keeps
        // the user's marked areas and time range.
        if (editMediaModel == null || editMediaModel.EditingMedia == null ||
                !(editMediaModel.EditingMedia.equals(media))) {
            findViewById(R.id.txt_tablet_instruction).setVisibility(View.GONE);
            findViewById(R.id.tv_save).setVisibility(View.VISIBLE);
            // The existing model object is reused, so every field set below must be reset
            // explicitly, otherwise values from the previous media would leak into the new one.
            if (editMediaModel == null)
                editMediaModel = new EditMediaModel();
            if (mediaType == Constants.MediaTypeImage) {
                findViewById(R.id.btn_settings).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
            }
            editMediaModel.EditingMedia = media;
            editMediaModel.WatermarkArea = new ArrayList<>();
            editMediaModel.MediaType = mediaType;
            // Start and end are set to 0 because the trim range belongs to the previous video.
            editMediaModel.StartTime = 0;
            editMediaModel.EndTime = 0;
            if (editMediaModel.MediaType == Constants.MediaTypeVideo) {
                editMediaModel.EditingMedia = AppUtils.loadVideoInfo(this, editMediaModel.EditingMedia);
            }
            if (editMediaModel.EditingMedia != null) {
                initViews();
                if (editMediaModel.MediaType == Constants.MediaTypeVideo) {
                    // The timeline is refreshed only for a video with a positive duration whose
                    // timeline view is currently visible; otherwise it is left as it is.
                    if (editMediaModel.EditingMedia.DurationInMillis > 0 && findViewById(R.id.v_timeline).getVisibility() == View.VISIBLE) {
                        ((VideoTimelineView) findViewById(R.id.v_timeline)).reset();
                        ((VideoTimelineView) findViewById(R.id.v_timeline)).setVideoPath(editMediaModel.EditingMedia.ContentPath);
                    }
                    // resetOverlay runs before refreshOverlay so that the redraw starts from a
                    // cleared overlay rather than the previous media's one.
                    if (filterFragment != null) {
                        filterFragment.resetOverlay();
                        filterFragment.refreshOverlay();
                    }
                }
            } else {
                // A null result from loadVideoInfo ends here with a warning toast, and initViews
                // is not called.
                RemoveLogoApplication.getInstance().showToast("Invalid media file",
                        Constants.ToastTypeWarning, Toast.LENGTH_LONG);
            }
        }
    }
}
