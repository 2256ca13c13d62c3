/*
 * Tablet screen for adding a watermark, with a gallery pane beside the editor so the media being
 * edited can be replaced in place. onCreate runs the parent setup and then puts a leaderboard
 * banner into fl_ad. setupViews wires the back, settings and save buttons, shows or hides the
 * watermark controls depending on whether the media has a content path, adds the gallery fragment
 * if it is not already present, and checks that the media has a known resolution. loadMedia takes
 * a gallery item and media type, builds a fresh mediaModel and runs setupViews again, so
 * setupViews must tolerate repeated calls.
 */
package org.solmemex.removewatermark.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import org.solmemex.removewatermark.dialogs.VideoSettingsDialog;
import org.solmemex.removewatermark.fragment.MediaGalleryFragment;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.Template;

public class EditMediaActivityAddWaterMarkTablets extends EditMediaActivityAddWaterMark {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner is added after super.onCreate because showAdBanner looks up and casts the
        // fl_ad container, which must already be in the content view at that point.
        showAdBanner();
    }

    @Override
    protected void setupViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null media, a null path or an empty path all count as nothing to edit; settings and
        // save are hidden, and the controls are INVISIBLE rather than GONE, so they keep their
        // layout space.
        if(mediaModel.EditingMedia == null ||
                mediaModel.EditingMedia.ContentPath == null ||
                mediaModel.EditingMedia.ContentPath.length() == 0) {
            findViewById(R.id.btn_settings).setVisibility(View.GONE);
            findViewById(R.id.tv_save).setVisibility(View.GONE);
            findViewById(R.id.fl_watermark_controls_container).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.fl_watermark_controls_container).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a filter fragment the dialog still opens, but it gets no templates
                    // and a 0 by 0 canvas.
                    int width = 0, height = 0;
                    ArrayList<Template> templates = null;
                    if(filterFragment != null) {
                        templates = filterFragment.getTemplates();
                        width = filterFragment.getCanvasWidth();
                        height = filterFragment.getCanvasHeight();
                    }

                    DialogFragment fragment = VideoSettingsDialog.newTemplatesInstance(mediaModel.MediaType, templates, width, height);
                    fragment.show(getSupportFragmentManager(), VideoSettingsDialog.class.getName());

                }
            });
            findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAndFinish();
                }
            });

            attachWatermarkControls(fragmentManager);
            // When the preview fragment already exists, it receives the model directly.
            boolean previewAvailable = addPreviewFragment(fragmentManager);
            if(!previewAvailable) {
                mediaPreviewFragment.setMedia(mediaModel);
            }
        }
        // The tag lookup keeps the gallery from being added twice, either when loadMedia calls
        // setupViews again or when the fragment manager has already restored it.
        Fragment existingFragment = fragmentManager.findFragmentByTag(MediaGalleryFragment.class.getName());
        if(existingFragment == null) {
            MediaGalleryFragment fragment = MediaGalleryFragment.newInstance(mediaModel.MediaType);
                fragmentManager.beginTransaction()
                        .add(R.id.fl_gallery_fragment_container, fragment, MediaGalleryFragment.class.getName())
                        .commit();
            }

        // This check runs only when the media is present but its width or height is 0; only images
        // get a second attempt through loadImageInfo, and any other media type goes straight to
        // the recheck below.
        if(mediaModel != null && mediaModel.EditingMedia != null &&
                (mediaModel.EditingMedia.Height == 0 || mediaModel.EditingMedia.Width == 0)) {
            Crashlytics.log("Unable to determine resolution of image trying ffmpeg");
            if (mediaModel.MediaType == Constants.MediaTypeImage) {
                mediaModel.EditingMedia = AppUtils.loadImageInfo(this, mediaModel.EditingMedia);
            }
            // If loadImageInfo returned null, width becomes 0, and the || short-circuits before
            // Height is read, so the alert is shown instead of a null dereference.
            int width = mediaModel.EditingMedia != null ? mediaModel.EditingMedia.Width : 0;
            if( width == 0 || mediaModel.EditingMedia.Height == 0) {
                Crashlytics.log("Unable to determine resolution of image with ffmpeg");
                // Dismissing the alert finishes the activity, because no editing is possible
                // without a resolution.
                DialogHelper.showAlertWithAction(EditMediaActivityAddWaterMarkTablets.this, "",
                        "Unable to determine resolution of image, please try again.", "OK",
                        new Runnable() {
                            @Override
                            public void run() {
                                EditMediaActivityAddWaterMarkTablets.this.finish();
                            }
                        });
            }
        }
    }

    @Override
    protected void showAdBanner() {
        // removeAllViews before addView keeps the container at one banner even if this method runs
        // more than once.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.LEADERBOARD);
        adView.setAdUnitId("YOUR_ADD_WATERMARK_AD_UNIT_ID");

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
    public void loadMedia(GalleryContentModel model, int mediaType) {
        // Nothing happens when the item equals the media already being edited, so tapping the same
        // gallery item twice does not reset the editor.
        if(mediaModel == null || mediaModel.EditingMedia == null || !(mediaModel.EditingMedia.equals(model))) {
            findViewById(R.id.txt_tablet_instruction).setVisibility(View.GONE);
            findViewById(R.id.tv_save).setVisibility(View.VISIBLE);

            // setupViews does not change btn_settings visibility when media is present, so the
            // choice made here stays in effect: it is hidden for images and shown for every other
            // type.
            if (mediaType == Constants.MediaTypeImage) {
                findViewById(R.id.btn_settings).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
            }

            // A new model is created instead of reusing the old one, so any watermark areas and
            // other settings from the previous media are dropped.
            mediaModel = new EditMediaModel();
            mediaModel.EditingMedia = model;
            mediaModel.WatermarkArea = new ArrayList<>();
            mediaModel.MediaType = mediaType;
            // Video metadata such as size is loaded here; this call may return null, which the
            // check below turns into a warning toast instead of setting up views.
            if(mediaModel.MediaType == Constants.MediaTypeVideo) {
                mediaModel.EditingMedia = AppUtils.loadVideoInfo(this, mediaModel.EditingMedia);
            }

            // The filter fragment is reset before setupViews so that templates from the previous
            // media are not carried over to the new canvas.
            if(filterFragment != null) {
                filterFragment.reset();
            }
            if (mediaModel.EditingMedia != null) {
                setupViews();
            } else {
                RemoveLogoApplication.getInstance().showToast("Invalid media file",
                        Constants.ToastTypeWarning, Toast.LENGTH_LONG);
            }
        }
    }
}
