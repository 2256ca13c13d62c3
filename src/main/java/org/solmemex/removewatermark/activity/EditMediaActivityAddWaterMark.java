/*
 * Lets the user place text and image watermark layers over a photo or video preview, then returns
 * them as the activity result. onCreate builds an EditMediaModel from the intent, or restores it
 * from saved state, and setupViews attaches the controls and preview fragments. When the
 * IMediaEditor callback onMediaLoaded fires, the AddWatermarkFragment overlay is attached and
 * sized over the preview's rectangle. Actions from the controls arrive in onFilterAction and are
 * routed to the overlay or back to the controls. Picked images are applied at once, or held in
 * pendingMedia until the overlay reports it is ready. saveAndFinish returns the model, the layer
 * models and the container size.
 */
package org.solmemex.removewatermark.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.fragment.AddWatermarkFragment;
import org.solmemex.removewatermark.fragment.MediaPreviewFragment;
import org.solmemex.removewatermark.fragment.WatermarkControlsFragment;
import org.solmemex.removewatermark.dialogs.DurationSettingsDialog;
import org.solmemex.removewatermark.dialogs.VideoSettingsDialog;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.BitmapUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.util.GalleryUtils;
import org.solmemex.removewatermark.util.ObjectSerializer;
import org.solmemex.removewatermark.model.AddWatermarkModel;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.Font;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.IFragmentLoader;
import org.solmemex.removewatermark.model.IMediaEditor;
import org.solmemex.removewatermark.model.IMediaSettings;
import org.solmemex.removewatermark.model.IOnDurationSettingsDefined;
import org.solmemex.removewatermark.model.LOGOSTemplates;
import org.solmemex.removewatermark.model.SerializablePoint;
import org.solmemex.removewatermark.model.Template;
import org.solmemex.removewatermark.model.TextLayer;

public class EditMediaActivityAddWaterMark extends AppCompatActivity implements IFragmentLoader, IMediaEditor,
		IMediaSettings,
		IOnDurationSettingsDefined
                               {
	/**
	 * Request code shared by the chooser launched in onFilterAction and the gallery fallback in
	 * onActivityResult, so both kinds of pick come back through the same branch.
	 */
	private int REQUEST_CODE_PICK_IMAGE = 6299;


	/**
	 * Overlay that holds the text and image layers. It stays null until attachFilterFragment runs
	 * after the media has loaded, which is why every use checks for null.
	 */
	protected AddWatermarkFragment filterFragment;
	protected WatermarkControlsFragment watermarkControlsFragment;

	/**
	 * Assigned in addPreviewFragment; positionPreview dereferences it without a check, so the
	 * preview fragment must be attached first, as setupViews does.
	 */
	protected MediaPreviewFragment mediaPreviewFragment;

	/**
	 * Holds the media type, the media being edited and the WatermarkArea list; it is written to
	 * and read back from the instance state bundle.
	 */
	protected EditMediaModel mediaModel = null;
	/**
	 * Set when attaching the overlay throws IllegalArgumentException, so that onResume retries the
	 * attach. It is saved with the instance state so the retry survives recreation.
	 */
	private boolean bindOnResume;

	/**
	 * Image waiting for the overlay to become ready; applyImage stores it here and clears it once
	 * the layer has been added.
	 */
	private GalleryContentModel pendingMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_editor_add_logo);
		// Keeps the display on while the user edits, so playback and editing are not cut off by
		// screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (savedInstanceState == null) {
			this.mediaModel = new EditMediaModel();
			// Falls back to video when the caller gives no media type, which also means the video
			// info loading below runs by default.
			this.mediaModel.MediaType = getIntent().getIntExtra("IntentDataMediaType", Constants.MediaTypeVideo);
			this.mediaModel.EditingMedia = (GalleryContentModel) getIntent().getSerializableExtra("IntentData Remove WaterMark");
			this.mediaModel.WatermarkArea = new ArrayList<>();
			try {
				// Only videos are re-read here. A null result marks the media as invalid: the
				// alert's action finishes the activity, and the return skips setupViews, so no
				// fragments are attached. Any exception during loading is swallowed and
				// EditingMedia keeps its earlier value.
				if (this.mediaModel.MediaType == Constants.MediaTypeVideo && this.mediaModel.EditingMedia != null) {
					this.mediaModel.EditingMedia = AppUtils.loadVideoInfo(this, this.mediaModel.EditingMedia);
					if (this.mediaModel.EditingMedia == null) {
						DialogHelper.showAlertWithAction(this, getString(R.string.error_title_media_error), getString(R.string.error_message_invalid_media), getString(R.string.all_ok), new Runnable() {
							@Override
							public void run() {
								EditMediaActivityAddWaterMark.this.finish();
							}
						});
						return;
					}
				}
			} catch (Exception e) {

			}
		}else {
			// The keys must match those written in onSaveInstanceState. Restoring bindOnResume
			// lets a deferred overlay attach be retried after recreation.
			this.mediaModel = (EditMediaModel) savedInstanceState.getSerializable("editMediaModel");
			this.bindOnResume = savedInstanceState.getBoolean("bindWatermarkFragmentOnResume");
		}

		setupViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable("editMediaModel", mediaModel);
		outState.putBoolean("bindWatermarkFragmentOnResume", bindOnResume);
	}

	protected void setupViews(){
		// The settings dialog receives the overlay's current templates and canvas size. When the
		// overlay is not attached yet, it receives null templates and zero dimensions.
		findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<Template> templates = null;
				int templateCanvasWidth = 0;
				int templateCanvasHeight = 0;
				if(filterFragment != null){
					templates = filterFragment.getTemplates();
					templateCanvasWidth = filterFragment.getCanvasWidth();
					templateCanvasHeight = filterFragment.getCanvasHeight();
				}
				VideoSettingsDialog.newTemplatesInstance(mediaModel.MediaType, templates, templateCanvasWidth, templateCanvasHeight).show(getSupportFragmentManager(), VideoSettingsDialog.class.getName());
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		// The controls are attached before the preview. Both helpers reuse existing fragments by
		// tag, so calling them again after recreation does not add duplicates.
		FragmentManager fragmentManager = getSupportFragmentManager();
		attachWatermarkControls(fragmentManager);
		addPreviewFragment(fragmentManager);
		// A zero width or height means the resolution is unknown. For images the info is re-read
		// from the file, while videos were already re-read in onCreate. If either value is still
		// zero, an alert is shown whose OK button finishes the activity.
		if(mediaModel != null && (mediaModel.EditingMedia.Height == 0 || mediaModel.EditingMedia.Width == 0)){

			Crashlytics.log("Unable to determine resolution of image trying ffmpeg:"+ (mediaModel.EditingMedia.ContentPath == null? "N/A": mediaModel.EditingMedia.ContentPath) + " Media Type:"+mediaModel.MediaType);
			try{
				if(mediaModel.MediaType  == Constants.MediaTypeImage){
					mediaModel.EditingMedia = AppUtils.loadImageInfo(this, mediaModel.EditingMedia);
				}
				// A null model from loadImageInfo is treated as width 0, so it reaches the same
				// alert instead of dereferencing null.
				int width = mediaModel.EditingMedia != null? mediaModel.EditingMedia.Width: 0;
				if(width == 0 || mediaModel.EditingMedia.Height == 0){
					Crashlytics.log("Unable to determine resolution of image with ffmpeg");
					DialogHelper.showAlertWithAction(this, "", "Unable to determine resolution of image, please try again.", "OK", new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}catch(Exception ex){
				Crashlytics.logException(ex);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picks for this activity's request code are handled; cancelled picks and
		// other codes are ignored.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
			GalleryContentModel media;
			// The extra is present when the in-app gallery returns a ready model. Otherwise the
			// content Uri from a system picker is resolved into a model as an image.
			if(!data.hasExtra("IntentData Remove WaterMark")) {
				media = GalleryUtils.getContentModel(this,  data.getData(), Constants.MediaTypeImage);
			}else{
				media = (GalleryContentModel) data.getSerializableExtra("IntentData Remove WaterMark");
			}

			// When no usable path can be resolved, the in-app image gallery is opened instead. It
			// excludes the export directory and uses the same request code, so its result loops
			// back into this method.
			if(media == null || media.ContentPath == null || media.ContentPath.length() == 0){
				Intent imageSelectionIntent = new Intent(this, MediaGalleryActivity.class);
				imageSelectionIntent.putExtra("IntentDataMediaType", Constants.MediaTypeImage);
				imageSelectionIntent.putExtra("IntentDataDoNotSelectMediaInDirectory", AppUtils.getExportDirectory(this));
				imageSelectionIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // Disable Online Gallery

				startActivityForResult(imageSelectionIntent, REQUEST_CODE_PICK_IMAGE);

			}else{
				// A missing size is read from the file before the media is judged unusable.
				if(media.Width == 0 || media.Height == 0){
					media = AppUtils.loadImageInfo(this, media);
				}
				// If the media is still unusable, the controls are reset to the main panel and an
				// alert names the app. appName is the part of the application's message before the
				// first colon, e.g. "Photos:x" gives "'Photos' "; with an empty message it is
				// "This ".
				if(media == null || media.ContentPath == null || media.ContentPath.length() == 0 || media.Width == 0 || media.Height == 0){
					if(watermarkControlsFragment != null){
						watermarkControlsFragment.updateEditPanels(Constants.FilterTypeShowMainArea, null);
					}
					String appName = "This ";
					if(RemoveLogoApplication.getInstance().message.length() > 0) {
						appName = "'" + RemoveLogoApplication.getInstance().message.split(":")[0] + "' ";
					}

					DialogHelper.showAlert(this, getString(R.string.image_selection_message)
							, String.format(AppUtils.getLocaleUS(), getString(R.string.image_selection_app_error), appName)
							, getString(R.string.all_ok));
				}else{
					// GIFs are detected by file extension, ignoring case, so "LOGO.GIF" also sets
					// IsGifLOGO.
					if(media.ContentPath.toLowerCase().endsWith(".gif")){
						media.IsGifLOGO = true;
					}
					applyImage(media);
				}
			}

		}
	}

	/**
	 * Returns true when a new preview fragment was added and false when an existing one was found
	 * by tag. The transaction is committed in both cases, even when it is empty.
	 */
	protected boolean addPreviewFragment(FragmentManager fragmentManager) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		boolean newFragment = true;
		if (fragmentManager.findFragmentByTag(MediaPreviewFragment.class.getName()) == null) {
			mediaPreviewFragment = MediaPreviewFragment.newInstance(this.mediaModel);
			transaction.add(R.id.fl_media_preview_container, mediaPreviewFragment, MediaPreviewFragment.class.getName());
		}  else {
			newFragment = false;
			mediaPreviewFragment = (MediaPreviewFragment) fragmentManager.findFragmentByTag(MediaPreviewFragment.class.getName());
		}
		transaction.commit();
		return newFragment;
	}

  /**
   * Attaches the overlay into fl_outer_media_filter_container, or reuses an existing one found by
   * tag. If the attach throws IllegalArgumentException, it is deferred to onResume.
   */
  private void attachFilterFragment(FragmentManager fragmentManager){
	  try {
		  if (fragmentManager.findFragmentByTag(AddWatermarkFragment.class.getName()) == null) {
			  FragmentTransaction transaction = fragmentManager.beginTransaction();
			  filterFragment = new AddWatermarkFragment();
			  transaction.add(R.id.fl_outer_media_filter_container, filterFragment, AddWatermarkFragment.class.getName());
			  transaction.commit();
		  } else {
			  filterFragment = (AddWatermarkFragment) fragmentManager.findFragmentByTag(AddWatermarkFragment.class.getName());
		  }
	  }catch(IllegalArgumentException e){
		  // fragment not yet active
		  bindOnResume = true;
	  }

  }


	/**
	 * Dispatcher for control actions. Layer edits go to filterFragment and panel switches go to
	 * watermarkControlsFragment. An action is silently dropped when its target is null, and
	 * unknown types do nothing.
	 */
	public void onFilterAction(int filterType, Object selectedView){
		if(filterType == Constants.FilterTypeText) {
			if (filterFragment != null) {
				filterFragment.addTextLayer();
			}
		}else if(filterType == Constants.FilterTypeTextColorSelected) {
			if (filterFragment != null) {
				filterFragment.showColorPicker();
			}
		}else if(filterType == Constants.FilterTypeTextShadowSelected) {
			if (filterFragment != null) {
				filterFragment.showShadowPicker();
			}
		}else if(filterType == Constants.FilterTypeTextDecreaseSize){
			if (filterFragment != null) {
				filterFragment.decreaseSelectedTextSize();
			}
		}else if(filterType == Constants.FilterTypeTextIncreaseSize){
			if (filterFragment != null) {
				filterFragment.increaseSelectedTextSize();
			}
		}else if(filterType == Constants.FilterTypeTextFontSelected) {
			if (filterFragment != null) {
				filterFragment.showFontPicker();
			}
		}else if(filterType == Constants.FilterTypeTextSelected){
			if (filterFragment != null) {
				filterFragment.showTextInputDialog();
			}
		}else if(filterType == Constants.FilterTypeDeleted){
			if (filterFragment != null) {
				filterFragment.deleteSelectedEntity();
			}
		}else if(filterType == Constants.FilterTypeDuration){
			if (filterFragment != null) {
				// The duration dialog opens only when an entity is selected. It is bounded by the
				// media's total duration and reports back through onDurationSettingsDefined on
				// this activity.
				DurationSettings durationSettings = filterFragment.getSelectedEntity();
				if(durationSettings != null){
					DurationSettingsDialog.newInstance(mediaModel.EditingMedia.DurationInMillis, durationSettings, this)
							.show(getSupportFragmentManager(), VideoSettingsDialog.class.getName());
				}
			}
		}else if(filterType == Constants.FilterTypeOpacity){
			if (filterFragment != null) {
				// For this action, selectedView carries the opacity as an Integer rather than a
				// view; any other payload type would fail the cast.
				filterFragment.setSelectedOpacity(((Integer) selectedView).intValue());
			}
		}else if(filterType == Constants.FilterTypeShowMainArea){
			if (watermarkControlsFragment != null) {
				watermarkControlsFragment.updateEditPanels(Constants.FilterTypeShowMainArea, null);
			}
		}
		else if(filterType == Constants.FilterTypeShowTextArea){
			if (watermarkControlsFragment != null) {
				watermarkControlsFragment.updateEditPanels(Constants.FilterTypeShowTextArea, selectedView);
			}
		}
		else if(filterType == Constants.FilterTypeShowImageArea){
			if (watermarkControlsFragment != null) {
				watermarkControlsFragment.updateEditPanels(Constants.FilterTypeShowImageArea, selectedView);
			}
		}
		else if(filterType == Constants.FilterTypeFlip){
			if (filterFragment != null) {
				filterFragment.flipSelectedEntity();
			}
		}else if(filterType == Constants.FilterTypeBringToFront){
			if (filterFragment != null) {
				filterFragment.bringSelectedToFront();
			}
		}else if(filterType == Constants.FilterTypeClone){
			if (filterFragment != null) {
				filterFragment.cloneSelectedEntity();
			}
		}
		else if(filterType == Constants.FilterTypeImage){
			// Opens a chooser for images, with extras for the in-app gallery. The picked image
			// comes back to onActivityResult under REQUEST_CODE_PICK_IMAGE.
			Intent imageSelectionIntent = new Intent();
			imageSelectionIntent.putExtra("playButtonActionText", getString(R.string.message_select));
			imageSelectionIntent.putExtra("IntentDataMediaType", Constants.MediaTypeImage);
			imageSelectionIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // Disable Online Gallery

			AppUtils.startActivityChooser(this, Intent.ACTION_GET_CONTENT, null,"image/*"
					,getString(R.string.message_select_image_using)
					, REQUEST_CODE_PICK_IMAGE
					, null
					, getString(R.string.error_message_select_image_app_error)
					, imageSelectionIntent);
		}
	}


	protected void attachWatermarkControls(FragmentManager fragmentManager){
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentByTag(WatermarkControlsFragment.class.getName()) == null) {
			// Tells the controls whether the media is a video, so the panels can be built for that
			// media type.
			watermarkControlsFragment = WatermarkControlsFragment.newInstance(this.mediaModel.MediaType == Constants.MediaTypeVideo);
			transaction.add(R.id.fl_watermark_controls_container, watermarkControlsFragment, WatermarkControlsFragment.class.getName());
		}  else {
			watermarkControlsFragment = (WatermarkControlsFragment) fragmentManager.findFragmentByTag(WatermarkControlsFragment.class.getName());
		}
		transaction.commit();
	}


	/**
	 * Returns the edited model and, when the overlay exists, its layer models.
	 */
	protected  void saveAndFinish(){
		Intent data = new Intent();
		data.putExtra("IntentData Remove WaterMark", this.mediaModel);
		ArrayList<AddWatermarkModel> watermarkModels = null;
		if(filterFragment != null){
			watermarkModels = filterFragment.getWatermarkModels();
			data.putExtra("IntentDataEntitiesData", watermarkModels);
		}

     // Saving needs at least one layer; otherwise a warning is shown and the activity stays open.
     // The result also carries the size of the container in which the layers were laid out.
     if(watermarkModels != null && watermarkModels.size() > 0){
		 int availableWidth = findViewById(R.id.fl_outer_media_filter_container).getWidth();
		 int availableHeight = findViewById(R.id.fl_outer_media_filter_container).getHeight();
		 data.putExtra("displayWidth", availableWidth);
		 data.putExtra("displayHeight", availableHeight);
		 setResult(RESULT_OK, data);
		 finish();

	 }else{
		 DialogHelper.showAlert(this, getString(R.string.message_add_logo)
				 , getString(R.string.save_add_logo_warning)
				 , getString(R.string.all_ok));
	 }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries a deferred overlay attach once. The flag is cleared first, so a second failure
		// sets it again for the next resume.
		if(bindOnResume){
			bindOnResume = false;
			attachFilterFragment(getSupportFragmentManager());
		}
	}

	@Override
	public void onMediaLoaded(GalleryContentModel media) {

		// Guards against a model whose WatermarkArea list is null, such as one restored from saved
		// state.
		if(this.mediaModel.WatermarkArea == null){
			this.mediaModel.WatermarkArea = new ArrayList<>();
		}
		// Attaches the overlay and aligns its container with the preview. A tap on the preview
		// clears the current selection. A pending image is then applied; if the overlay is still
		// not ready, applyImage keeps it pending and onFragmentLoaded picks it up later.
		attachFilterFragment(getSupportFragmentManager());

		positionPreview();
		findViewById(R.id.fl_media_preview_container).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {if(filterFragment != null) { filterFragment.resetSelectedEntity(); } } });
		if(pendingMedia != null){
			applyImage(pendingMedia);
		}
  }

	@Override
	public void onVideoPlaying(long currentPosition) {
		// On each playback position, the overlay shows or hides entities according to their
		// timing.
		if(filterFragment != null) {
			filterFragment.updateEntityVisibility(currentPosition);
		}

	}
	/**
	 * Sizes and places the overlay container to match the preview's rectangle at rotation 0, so
	 * layers line up with the displayed media.
	 */
	private void positionPreview(){
		Rect rect = this.mediaPreviewFragment.getRotatedRect(0);
		if(rect != null){
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) findViewById(R.id.fl_outer_media_filter_container).getLayoutParams();
			layoutParams.width  = rect.width();
			layoutParams.height = rect.height();
			layoutParams.topMargin = rect.top;
			layoutParams.bottomMargin =  rect.bottom;
			AppUtils.setMarginStart(this, layoutParams, rect.left);

			findViewById(R.id.fl_outer_media_filter_container).requestLayout();
			if(findViewById(R.id.fl_ad) != null){
				// A banner is shown only when the top margin, converted by AppUtils.pxToDp,
				// exceeds 55, meaning there is room above the media.
				float adAreaHeight = AppUtils.pxToDp(layoutParams.topMargin, this);
				if(adAreaHeight > 55){
					showAdBanner();
				}

			}
		}
	}

	/**
	 * The ad unit depends on whether the media is an image or a video. Old views are removed from
	 * fl_ad first, so repeated calls do not stack banners.
	 */
	protected void showAdBanner(){
		com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
		adView.setAdSize(AdSize.BANNER);
		if(this.mediaModel.MediaType == Constants.MediaTypeImage) {
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		}else {
			adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		}
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
		FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		((FrameLayout)findViewById(R.id.fl_ad)).removeAllViews();
		((FrameLayout)findViewById(R.id.fl_ad)).addView(adView, adViewParams);
	}




	/**
	 * Fits the image inside the overlay container while keeping its aspect ratio. For example, a
	 * 1080x720 container and a 2000x1000 image give scaleX 0.54 and scaleY 0.72, so scale is 0.54
	 * and the decode bound is 1080x540. After the attempt, the controls switch to the image panel
	 * and the pending image is cleared, even when decoding failed.
	 */
	private void applyImage(GalleryContentModel media){
		if(filterFragment != null && filterFragment.isMotionViewReady()) {
			int availableWidth = findViewById(R.id.fl_outer_media_filter_container).getWidth();
			int availableHeight = findViewById(R.id.fl_outer_media_filter_container).getHeight();
			Crashlytics.log("availableWidth:"+availableWidth + " availableHeight:"+availableHeight);

			int imageWidth = media.Width;
			int imageHeight = media.Height;
			Crashlytics.log("imageWidth:"+imageWidth + " imageHeight:"+imageHeight);

			float scaleX = availableWidth/(float)imageWidth;
			float scaleY = availableHeight/(float)imageHeight;
			float scale = Math.min(scaleX, scaleY);
			Crashlytics.log("scale:"+scale);

			int maxWidth = (int)(imageWidth*scale);
			int maxHeight = (int)(imageHeight*scale);
			try {
				Bitmap bitmap = BitmapUtils.decodeScaled(Uri.fromFile(new File(media.ContentPath)), this, maxHeight, maxWidth);
				if(bitmap != null){
					// The decoded bitmap and its source model are passed together, so the layer
					// keeps a reference to the media it came from.
					filterFragment.addImageLayer(bitmap, media);
				}else{
					DialogHelper.showAlert(this, getString(R.string.image_selection_message)
							, getString(R.string.image_selection_error_message)
							, getString(R.string.all_ok));
				}
			} catch (IOException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}

			onFilterAction(Constants.FilterTypeShowImageArea, media);
			pendingMedia = null;
		}else{
			// keep the image until the watermark fragment is ready
			this.pendingMedia = media;
		}
	}

	@Override
	public void onPrefabLogoSelected(GalleryContentModel media){
		// Prefab logos take the same path as picked images, including the deferral while the
		// overlay is not ready.
		applyImage(media);
	}

	@Override
	public void onFragmentLoaded(String fragmentName) {
		// Reacts only to the overlay's own load notification, and only when it reports that its
		// motion view is ready.
		if(pendingMedia != null){
			if(fragmentName.equals(AddWatermarkFragment.class.getName())){
				if(filterFragment != null && filterFragment.isMotionViewReady()){
					applyImage(pendingMedia);
					pendingMedia = null;
				}
			}
		}
	}

	/**
	 * Template positions were stored against the template's canvas and are rescaled by the
	 * current/template canvas ratio. For example, 540 / 1080 gives 0.5, so a center x of 200
	 * becomes 100. A deserialization failure stops the loop, but entities already added stay.
	 */
	@Override
	public void onLogoTemplateSelected(LOGOSTemplates template){
		try {
			ArrayList<Template> templates = (ArrayList<Template>) ObjectSerializer.deserializeFromString(template.Templates);
			for(Template motionEntityTemplate : templates){
				// The ratios are recomputed for each entity from the live overlay canvas and the
				// template's stored canvas.
				float templateXRatio = filterFragment.getCanvasWidth()*1.0f/template.CanvasWidth;
				float templateYRatio = filterFragment.getCanvasHeight()*1.0f/template.CanvasHeight;
				SerializablePoint scaledPosition = new SerializablePoint();
				scaledPosition.x = (int)(templateXRatio*motionEntityTemplate.CenterPosition.x);
				scaledPosition.y = (int)(templateYRatio*motionEntityTemplate.CenterPosition.y);
				motionEntityTemplate.CenterPosition = scaledPosition;
				// An entity becomes an image layer only when it has a media model and the file
				// still exists; otherwise it is rebuilt as a text layer.
				if(motionEntityTemplate.GalleryContentModel != null && new File(motionEntityTemplate.GalleryContentModel.ContentPath).exists()){
					applyTemplateImage(motionEntityTemplate);
				}else{
					applyTemplateText(motionEntityTemplate);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDurationSettingsDefined(DurationSettings durationSettings) {
		if(filterFragment != null) {
			// Applies the timing chosen in the duration dialog through the overlay; nothing
			// happens when the overlay is absent.
			filterFragment.updateEntityTiming(durationSettings);
		}

	}

	/**
	 * Uses the same fit-inside scaling as applyImage but with no pending deferral; it does nothing
	 * while the overlay is absent.
	 */
	private void applyTemplateImage(Template template){
		if(filterFragment != null) {
			int availableWidth = findViewById(R.id.fl_outer_media_filter_container).getWidth();
			int availableHeight = findViewById(R.id.fl_outer_media_filter_container).getHeight();

			int imageWidth = template.GalleryContentModel.Width;
			int imageHeight = template.GalleryContentModel.Height;
			float scaleX = availableWidth/(float)imageWidth;
			float scaleY = availableHeight/(float)imageHeight;
			float scale = Math.min(scaleX, scaleY);
			int maxWidth = (int)(imageWidth*scale);
			int maxHeight = (int)(imageHeight*scale);

			try {
				Bitmap bitmap = BitmapUtils.decodeScaled(Uri.fromFile(new File(template.GalleryContentModel.ContentPath)), this, maxHeight, maxWidth);
				if(bitmap != null){
					filterFragment.addImageLayerFromTemplate(bitmap, template);
				}else{
					DialogHelper.showAlert(this, getString(R.string.image_selection_message)
							, getString(R.string.image_selection_error_message)
							, getString(R.string.all_ok));
				}
			} catch (IOException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	}


	private void applyTemplateText(Template template){
		if(filterFragment != null) {
			// Copies color, size, typeface and opacity into a new Font, so the new layer does not
			// share the template's font object.
			TextLayer textLayer = new TextLayer();
			Font textFont = new Font();
			textFont.setColor(template.Font.getColor());
			textFont.setSize(template.Font.getSize());
			textFont.setTypeface(template.Font.getTypeface());
			textFont.setOpacity(template.Font.getOpacity());
			textLayer.setFont(textFont);
			textLayer.setFlipped(template.Flipped);
			textLayer.setText(template.Text);
			filterFragment.addTextLayerFromTemplate(textLayer, template);
		}
	}

}
