/*
 * Runs the watermark-removal editor for one image or video: it builds a model from the launching
 * intent, or restores it after recreation, then adds a preview fragment and waits for it to report
 * the media loaded. On that callback (onMediaLoaded) it adds a crop-overlay fragment and sizes
 * that fragment's container to the preview's on-screen rectangle. The zoom, delogo and crop
 * buttons switch modes by bringing a container to the front, showing or hiding the save and
 * duration rows, and setting the model's filter type and time range. Saving converts the overlay
 * rectangles, using the preview's transform matrix, into model areas and returns the whole model
 * as the activity result. A flag saved in the instance state defers adding the crop fragment to
 * onResume when a commit fails.
 */
package org.solmemex.removewatermark.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solmemex.removewatermark.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.solmemex.removewatermark.dialogs.VideoSettingsDialog;
import org.solmemex.removewatermark.fragment.CropFilterFragment;
import org.solmemex.removewatermark.fragment.MediaPreviewFragment;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.components.VideoTimelineView;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.IMediaEditor;
import org.solmemex.removewatermark.model.IMediaSettings;
import org.solmemex.removewatermark.model.LOGOSTemplates;
import org.solmemex.removewatermark.model.SerializableRect;

public class EditMediaRemoveWaterMarkActivity extends AppCompatActivity implements IMediaEditor, IMediaSettings {

    /**
     * Shared editing state. It is passed to the preview fragment, changed by the timeline and tool
     * buttons, saved across recreation and returned in the result intent.
     */
    protected EditMediaModel editMediaModel = null;
    protected MediaPreviewFragment previewFragment;
    protected CropFilterFragment filterFragment;
    /**
     * Set when adding the crop fragment throws IllegalStateException. onResume clears it and
     * retries, and it is saved so a recreated activity also retries.
     */
    private boolean bindCropFragmentOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_editor_remove_logo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A fresh launch builds the model from intent extras; a missing media-type extra defaults
        // to video.
        if (savedInstanceState==null){
            editMediaModel=new EditMediaModel();
            editMediaModel.MediaType=getIntent().getIntExtra("IntentDataMediaType", Constants.MediaTypeVideo);
            editMediaModel.EditingMedia=(GalleryContentModel)getIntent().getSerializableExtra("IntentData Remove WaterMark");
            editMediaModel.WatermarkArea=new ArrayList<>();
            // Only videos are probed here; images with a zero size are probed later in initViews.
            // If probing throws, the intent's unprobed item stays in the model and the editor
            // opens anyway.
            try {
                if (editMediaModel.MediaType==Constants.MediaTypeVideo && editMediaModel.EditingMedia!=null ){
                    // A null result means the file is not a readable video, so the alert below is
                    // shown instead of the editor.
                    editMediaModel.EditingMedia=AppUtils.loadVideoInfo(this, editMediaModel.EditingMedia);
                    if (editMediaModel.EditingMedia==null){
                        //finish as file is not valid video
                        DialogHelper.showAlertWithAction(this, getString(R.string.error_title_media_error), getString(R.string.error_message_invalid_media), getString(R.string.all_ok), new Runnable() {
                            @Override
                            public void run() {
                                EditMediaRemoveWaterMarkActivity.this.finish();
                            }
                        });
                        // Returning skips initViews, so no views are wired while the alert waits
                        // to close the activity.
                        return;
                    }
                }
            } catch (Exception ex){
            }
        } else {
            // The model comes back whole from onSaveInstanceState, so the intent's item is not read
            // again after recreation.
            editMediaModel=(EditMediaModel)savedInstanceState.getSerializable("editMediaModel");
            bindCropFragmentOnResume=savedInstanceState.getBoolean("bindCropFragmentOnResume");
            // Media given but unreadable leaves no item, and its alert went with the old window, so
            // the activity closes as the alert's OK would.
            if (editMediaModel.EditingMedia==null && getIntent().hasExtra("IntentData Remove WaterMark")){
                finish();
                return;
            }
        }
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model is serializable, so the full edit state, including any timeline times already
        // chosen, survives recreation.
        outState.putSerializable("editMediaModel", editMediaModel);
        outState.putBoolean("bindCropFragmentOnResume", bindCropFragmentOnResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the timeline's resources while paused. onResume reloads the video path if the
        // timeline is still showing.
        if (findViewById(R.id.v_timeline)!=null) ((VideoTimelineView) findViewById(R.id.v_timeline)).release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timeline is only reloaded when it is visible, which happens after the user opens the
        // custom-duration control.
        if (findViewById(R.id.v_timeline)!=null && findViewById(R.id.v_timeline).getVisibility() == View.VISIBLE) {
            if (editMediaModel!=null && editMediaModel.EditingMedia!=null) {
                if (editMediaModel.EditingMedia.ContentPath != null && editMediaModel.EditingMedia.ContentPath.length() > 0)
                    ((VideoTimelineView) findViewById(R.id.v_timeline)).setVideoPath(editMediaModel.EditingMedia.ContentPath);
            }
        }
        // Retries the crop-fragment add that failed earlier. The flag is cleared first so a second
        // failure sets it again rather than looping.
        if (bindCropFragmentOnResume){
            bindCropFragmentOnResume=false;
            showFilterFragment();
        }
    }

    /**
     * Wires the back and save buttons and the tool buttons, then attaches the preview. After that
     * it checks whether the media reported a zero width or height.
     */
    protected void initViews(){
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditMediaRemoveWaterMarkActivity.this.finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();

        setupToolButtons();
        attachPreviewFragment(fragmentManager);

        // A zero dimension triggers a second probe, but only images are re-read; a video with zero
        // size goes straight to the alert.
        if (editMediaModel!=null && (editMediaModel.EditingMedia.Height==0 || editMediaModel.EditingMedia.Width==0)){
            Crashlytics.log("Unable to determine resolution of image trying ffmpeg:" + (editMediaModel.EditingMedia.ContentPath==null?"N/A":editMediaModel.EditingMedia.ContentPath) + " Media Type:" + editMediaModel.MediaType);

            try {
                //load info using ffmpeg first
                if (editMediaModel.MediaType==Constants.MediaTypeImage) {
                    editMediaModel.EditingMedia = AppUtils.loadImageInfo(EditMediaRemoveWaterMarkActivity.this, editMediaModel.EditingMedia);
                }
                // A null result counts as width 0, and the || stops there before Height is read.
                if ((editMediaModel.EditingMedia != null ? editMediaModel.EditingMedia.Width : 0) == 0 || editMediaModel.EditingMedia.Height == 0) {
                    Crashlytics.logException(new Exception("Unable to determine resolution of image with ffmpeg,stopping edit meida activity"));
                    // The editor stays visible behind the alert until OK finishes the activity.
                    DialogHelper.showAlertWithAction(this, "", "Unable to determine resolution of image, please try again.", "OK", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });

                }
            }catch (Exception ex){
                // A failed probe is only logged, and the editor stays open with the sizes it
                // already has.
                Crashlytics.logException(ex);
            }
        }

    }

    /**
     * After recreation the fragment manager has already restored the preview under its class-name
     * tag, so that instance is reused instead of adding a second one. Returns true only when a new
     * fragment was created.
     */
    protected boolean attachPreviewFragment(FragmentManager fragmentManager){
        boolean isFirstTime = false;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(MediaPreviewFragment.class.getName()) == null) {
            isFirstTime = true;
            previewFragment = MediaPreviewFragment.newInstance(editMediaModel);
            transaction.add(R.id.fl_media_preview_container, previewFragment, MediaPreviewFragment.class.getName());

        } else {
            previewFragment = (MediaPreviewFragment) fragmentManager.findFragmentByTag(MediaPreviewFragment.class.getName());
        }
        transaction.commit();

        return isFirstTime;
    }

    /**
     * Sets the listeners for the tool row. For images it hides the settings button and the
     * duration row, because they only apply to video.
     */
    protected void setupToolButtons(){
        //general commands
        findViewById(R.id.btn_remove_filter).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clearing the custom duration hides the timeline, shows the prompt again and
                // zeroes both times.
                findViewById(R.id.ll_timeline).setVisibility(View.GONE);
                findViewById(R.id.txt_custom_duration).setVisibility(View.VISIBLE);
                editMediaModel.StartTime=0;
                editMediaModel.EndTime=0;
            }
        });
        if (editMediaModel.MediaType==Constants.MediaTypeImage) {
            findViewById(R.id.btn_settings).setVisibility(View.GONE);
            findViewById(R.id.fl_duration).setVisibility(View.GONE);

        } else {
            findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoSettingsDialog.newLogoSettingsInstance(true).show(getSupportFragmentManager(), VideoSettingsDialog.class.getName());
                }
            });

            // The timeline needs a known length to convert handle positions to milliseconds. With
            // no duration, the duration row is hidden and the case is logged.
            if (editMediaModel.EditingMedia.DurationInMillis > 0) {
                //set custom duration timeline
                findViewById(R.id.txt_custom_duration).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        findViewById(R.id.txt_custom_duration).setVisibility(View.GONE);
                        findViewById(R.id.ll_timeline).setVisibility(View.VISIBLE);
                        ((VideoTimelineView) findViewById(R.id.v_timeline)).setVideoPath(editMediaModel.EditingMedia.ContentPath);
                        ((VideoTimelineView) findViewById(R.id.v_timeline)).setDelegate(new VideoTimelineView.TimelineDelegate() {
                            @Override
                            public void onStartProgressChanged(float v) {
                                // The handle position is a fraction of the clip, for example 0.25
                                // of a 60000 ms video gives StartTime 15000. The preview seeks
                                // there so the user sees that frame.
                                editMediaModel.StartTime = Math.round(editMediaModel.EditingMedia.DurationInMillis * v);
                                if (previewFragment != null)
                                    previewFragment.seekTo(editMediaModel.StartTime);
                            }

                            @Override
                            public void onEndProgressChanged(float v) {
                                // Same conversion for the end handle: 0.9 of 60000 ms gives
                                // EndTime 54000.
                                editMediaModel.EndTime = Math.round(editMediaModel.EditingMedia.DurationInMillis * v);
                                if (previewFragment != null)
                                    previewFragment.seekTo(editMediaModel.EndTime);
                            }
                        });
                    }
                });
            } else {
                //Not able to find video duration hide timeline
                findViewById(R.id.fl_duration).setVisibility(View.GONE);
                Crashlytics.logException(new Exception("Video duration is 0, Not showing custom duration of delogo filter"));
            }
        }


        // Zoom mode puts the preview container in front so it receives touches. Save and the
        // duration row are hidden while zooming.
        findViewById(R.id.img_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.ic_ellipse_green);

                //remove selected background from other icons
                int[] attrs = new int[]{android.support.design.R.attr.selectableItemBackgroundBorderless};
                // Looks up the theme's borderless selectable background so the other two icons
                // lose their green selection mark. The array is recycled once the id is read.
                TypedArray ta = obtainStyledAttributes(attrs);
                int selectableItemBackground = ta.getResourceId(0,0);

                findViewById(R.id.img_crop).setBackgroundResource(selectableItemBackground);
                findViewById(R.id.img_delogo).setBackgroundResource(selectableItemBackground);
                ta.recycle();

                findViewById(R.id.tv_save).setVisibility(View.INVISIBLE);
                if (editMediaModel.MediaType!=Constants.MediaTypeImage){
                    findViewById(R.id.fl_duration).setVisibility(View.INVISIBLE);
                }

                AppUtils.bringToFrontCompat(findViewById(R.id.fl_media_preview_container));
            }
        });
        // Delogo mode puts the overlay container in front, shows save and the duration row, and
        // marks the model as the delogo filter.
        findViewById(R.id.img_delogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.bringToFrontCompat(findViewById(R.id.fl_outer_media_filter_container));
                v.setBackgroundResource(R.drawable.ic_ellipse_green);
                //remove selected background from other icons
                int[] attrs = new int[]{android.support.design.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = obtainStyledAttributes(attrs);
                int selectableItemBackground = ta.getResourceId(0,0);

                findViewById(R.id.img_crop).setBackgroundResource(selectableItemBackground);
                findViewById(R.id.img_zoom).setBackgroundResource(selectableItemBackground);
                ta.recycle();

                findViewById(R.id.tv_save).setVisibility(View.VISIBLE);
                if (editMediaModel.MediaType!=Constants.MediaTypeImage){
                    findViewById(R.id.fl_duration).setVisibility(View.VISIBLE);
                }
                //show overlay layouts required for cropping intersting areas
                editMediaModel.RemoveLOGOFilterType=Constants.RemoveLOGOFilterDeLOGO;
                // The crop fragment exists only after the media has loaded. Before that, only the
                // model's filter type changes, and the overlay gets its label and enabled state
                // when the user taps again.
                if (filterFragment!=null){
                    filterFragment.setOverlayLabel("#B0000000");
                    filterFragment.setOverlayEnabled(true);
                }
            }
        });

        // Crop mode disables the overlay, hides the duration row and resets both times to 0, so a
        // range chosen in delogo mode is dropped.
        findViewById(R.id.img_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                AppUtils.bringToFrontCompat(findViewById(R.id.fl_outer_media_filter_container));
                v.setBackgroundResource(R.drawable.ic_ellipse_green);
                //remove selected background from other icons
                int[] attrs = new int[]{android.support.design.R.attr.selectableItemBackgroundBorderless};
                TypedArray ta = obtainStyledAttributes(attrs);
                int selectableItemBackground = ta.getResourceId(0,0);

                findViewById(R.id.img_delogo).setBackgroundResource(selectableItemBackground);
                findViewById(R.id.img_zoom).setBackgroundResource(selectableItemBackground);
                ta.recycle();

                findViewById(R.id.tv_save).setVisibility(View.VISIBLE);
                if (editMediaModel.MediaType!=Constants.MediaTypeImage){
                    findViewById(R.id.fl_duration).setVisibility(View.INVISIBLE);
                }
                //update crop filter overlay
                if (filterFragment!=null){
                    filterFragment.setOverlayLabel("#000000");
                    filterFragment.setOverlayEnabled(false);
                }

                editMediaModel.RemoveLOGOFilterType=Constants.RemoveLOGOFilterCrop;
                editMediaModel.StartTime=0;
                editMediaModel.EndTime=0;
            }
        });

    }
    /**
     * Adds the crop fragment once, found by its class-name tag; later calls reuse it and only
     * refresh its overlay. If the commit is refused after the state was saved, the add waits for
     * onResume.
     */
    private void showFilterFragment(){
        try {
            if (getSupportFragmentManager().findFragmentByTag(CropFilterFragment.class.getName()) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                filterFragment = CropFilterFragment.newInstance(editMediaModel.EditingMedia);
                transaction.add(R.id.fl_outer_media_filter_container, filterFragment, CropFilterFragment.class.getName());
                transaction.commit();

            } else {
                filterFragment = (CropFilterFragment) getSupportFragmentManager().findFragmentByTag(CropFilterFragment.class.getName());
                filterFragment.refreshOverlay();
            }
        } catch (IllegalStateException ex){
            //postpone till later
            bindCropFragmentOnResume=true;
        }
    }
    /**
     * Builds the result and closes the activity. New rectangles are appended to any areas already
     * in the model.
     */
    protected void finishWithResult(){
        Intent returnIntent = new Intent();
        if (editMediaModel.WatermarkArea==null) editMediaModel.WatermarkArea=new ArrayList<>();
        //get preview transform matrix
        Matrix matrix =  previewFragment.getPreviewTransformMatrix();
        // The crop fragment is added once the media has loaded; before that no area is drawn.
        ArrayList<RectF>rectFs=filterFragment==null ? null : filterFragment.mapBoundingRects(editMediaModel.EditingMedia, matrix, false);
        // Each rectangle from the overlay is wrapped in SerializableRect so it can travel inside
        // the serialized model. With no crop fragment or no rectangles, the model is returned
        // without new areas.
        if (rectFs!=null && rectFs.size()>0){
            if (editMediaModel.WatermarkArea==null) editMediaModel.WatermarkArea=new ArrayList<>();
            for (RectF rectF:rectFs){
                editMediaModel.WatermarkArea.add(new SerializableRect(rectF));
            }

        }

        // The result uses the same extra key that the intent supplied the media under.
        returnIntent.putExtra("IntentData Remove WaterMark",editMediaModel);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onMediaLoaded(GalleryContentModel galleryContentModel) {
        if (editMediaModel.WatermarkArea==null) editMediaModel.WatermarkArea=new ArrayList<>();
        showFilterFragment();
        layoutPreviewArea();
    }

    /**
     * Sizes the overlay container to the preview's rectangle. For example, a rectangle with left
     * 0, top 200, right 1080 and bottom 800 gives a 1080×600 container with topMargin 200,
     * bottomMargin 800 and start margin 0.
     */
    private void layoutPreviewArea() {
        Rect videoRect = previewFragment.getRotatedRect(0);
        if (videoRect != null){
            FrameLayout.LayoutParams filterLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.fl_outer_media_filter_container).getLayoutParams();
            filterLayoutParams.width = videoRect.width();
            filterLayoutParams.height = videoRect.height();
            filterLayoutParams.topMargin = videoRect.top;
            filterLayoutParams.bottomMargin = videoRect.bottom;
            AppUtils.setMarginStart(this, filterLayoutParams, videoRect.left);
            findViewById(R.id.fl_outer_media_filter_container).requestLayout();
            // A banner is shown only if the layout has an ad slot and more than 55 dp of space
            // sits above the preview.
            if (findViewById(R.id.fl_ad)!=null &&  AppUtils.pxToDp(filterLayoutParams.topMargin, EditMediaRemoveWaterMarkActivity.this)> 55) {
                showAdBanner();
            }
        }
    }

    /**
     * Interface callback with no effect in this editor.
     */
    @Override
    public void onPrefabLogoSelected(GalleryContentModel prefabLOGO) {
        //nothing to do here
    }

    @Override
    public void onLogoTemplateSelected(LOGOSTemplates logoTemplate) {
        //nothing to do here
    }

    /**
     * Playback progress is not tracked by this editor.
     */
    @Override
    public void onVideoPlaying(long progressTimeInMilliseconds) {

    }

    /**
     * Picks the ad unit by media type. The slot is emptied before adding, so repeated media loads
     * leave a single banner.
     */
    protected void showAdBanner(){
        final AdView mAdBanner = new AdView(EditMediaRemoveWaterMarkActivity.this);
        mAdBanner.setAdSize(AdSize.BANNER);
        if (editMediaModel.MediaType==Constants.MediaTypeImage)  mAdBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        else  mAdBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdBanner.loadAd(adRequest);
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout)findViewById(R.id.fl_ad)).removeAllViews();
        ((FrameLayout)findViewById(R.id.fl_ad)).addView(mAdBanner, adParams);
    }

    /**
     * Delegates to the preview fragment, which must already be attached; initViews sets it during
     * onCreate.
     */
    public Rect getPreviewBounds(boolean includeRotation){
        return previewFragment.getVideoRect(includeRotation);
    }


}
