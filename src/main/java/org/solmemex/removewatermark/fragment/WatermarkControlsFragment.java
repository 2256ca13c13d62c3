/*
 * Hosts the watermark editing controls: a main area with add-text and add-image buttons, separate
 * edit panels for text and image entities, and an opacity slider. User actions are not handled
 * here; each is forwarded to the hosting EditMediaActivityAddWaterMark through onFilterAction with
 * a filter constant. updateEditPanels is called from outside with a filter type and the selected
 * object, switches which panel is visible and loads that object's opacity into the slider. Panel
 * buttons get listeners only when their panel is shown, so buttons in a panel that was never shown
 * do not respond.
 */
package org.solmemex.removewatermark.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMark;
import org.solmemex.removewatermark.components.widget.entity.ImageEntity;
import org.solmemex.removewatermark.components.widget.entity.TextEntity;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;

/**
 * Controls for adding text or image watermarks and editing the selected one.
 */
public class WatermarkControlsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * This is the only place the arguments are set, and the panel methods read them without a null
	 * check, so the fragment must be created here. The flag decides whether the duration buttons
	 * are wired or hidden.
	 */
	public static WatermarkControlsFragment newInstance(boolean showDurationSpecifier) {
		WatermarkControlsFragment fragment = new WatermarkControlsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("showDurationSpecifier", showDurationSpecifier);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflated = inflater.inflate(R.layout.fragment_watermark_controls, container, false);
		// Only the main-area buttons and the slider are wired here; edit-panel buttons get their
		// listeners when their panel is shown.
		initListeners(inflated);
		return inflated;
	}

	private void initListeners(View inflated) {
		inflated.findViewById(R.id.txt_add_image).setOnClickListener(this);
		inflated.findViewById(R.id.txt_add_text).setOnClickListener(this);
		final SeekBar opacitySeekBar = (SeekBar) inflated.findViewById(R.id.sk_opacity);
		opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// fromUser is ignored, so when updateEditPanels changes the progress with setProgress,
			// an opacity action carrying the value just loaded is also sent to the activity.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeOpacity, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	/**
	 * Show the main, image or text edit panel depending on the given filter type
	 *
	 * @param filterType  - filter type telling which panel to show
	 * @param object      - the selected entity or gallery item, may be null
	 */
	public void updateEditPanels(int filterType, Object object) {
		// Does nothing while the fragment has no view.
		if (getView() == null)
			return;
		if (filterType == Constants.FilterTypeShowMainArea) {
			getView().findViewById(R.id.ll_text_entity_edit_panel).setVisibility(View.GONE);
			getView().findViewById(R.id.ll_image_entity_edit_panel).setVisibility(View.GONE);
			// The opacity row is made INVISIBLE rather than GONE, so it keeps its space in the
			// layout while the main area shows.
			getView().findViewById(R.id.ll_opacity).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
		} else if (filterType == Constants.FilterTypeShowImageArea) {
			// This makes the opacity row visible, and the object checks below may hide it again.
			// With a null object the row stays visible and the slider keeps its old value.
			showImageEditPanel(getView());
			if(object!=null){
				if (object instanceof ImageEntity) {
					ImageEntity imageEntity = (ImageEntity) object;
					// GIF logos get no opacity control; other images show the row with the slider
					// set to the entity's opacity.
					if (imageEntity.getContentModel().IsGifLOGO)
						getView().findViewById(R.id.ll_opacity).setVisibility(View.INVISIBLE);
					else {
						getView().findViewById(R.id.ll_opacity).setVisibility(View.VISIBLE);
						((SeekBar) getView().findViewById(R.id.sk_opacity)).setProgress(imageEntity.getOpacity());
					}
				} else if (object instanceof GalleryContentModel) {
					// For a gallery item the row is toggled by the same GIF rule, but the slider
					// is not updated.
					GalleryContentModel contentModel = (GalleryContentModel) object;
					if (contentModel.IsGifLOGO)
						getView().findViewById(R.id.ll_opacity).setVisibility(View.INVISIBLE);
					else
						getView().findViewById(R.id.ll_opacity).setVisibility(View.VISIBLE);
				}
			}
		} else if (filterType == Constants.FilterTypeShowTextArea) {
			showTextEditPanel(getView());
			// Text opacity is read from the layer's font; any other object type leaves the slider
			// as it was.
			if(object!=null && object instanceof TextEntity){
				((SeekBar) getView().findViewById(R.id.sk_opacity)).setProgress(((TextEntity) object).getTextLayer().getFont().getOpacity());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every action goes to the activity, so clicks are dropped when the fragment is attached
		// to any other activity or to none.
		if (getActivity() == null || !(getActivity() instanceof EditMediaActivityAddWaterMark))
			return;
		// Each branch maps one or two button ids to one filter constant with a null payload; only
		// add-text and the two delete buttons also change panel visibility here.
		if (v.getId() == R.id.txt_add_text) {
			// The panel is switched before the activity is told, using the clicked button, whose
			// root view reaches the whole window.
			showTextEditPanel(v);
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeText, null);

		} else if (v.getId() == R.id.txt_add_image) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeImage, null);

		} else if (v.getId() == R.id.text_entity_delete) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeDeleted, null);
			// After a delete, the panel is hidden and the main area restored directly rather than
			// through updateEditPanels, so the opacity row keeps its current visibility.
			v.getRootView().findViewById(R.id.ll_text_entity_edit_panel).setVisibility(View.GONE);
			v.getRootView().findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.remove_image_entity) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeDeleted, null);
			v.getRootView().findViewById(R.id.ll_image_entity_edit_panel).setVisibility(View.GONE);
			v.getRootView().findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.image_entity_duration || v.getId() == R.id.text_entity_duration) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeDuration, null);
		} else if (v.getId() == R.id.text_entity_font_size_increase) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeTextIncreaseSize, null);
		} else if (v.getId() == R.id.text_entity_font_size_decrease) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeTextDecreaseSize, null);
		} else if (v.getId() == R.id.text_entity_font_change) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeTextFontSelected, null);
		} else if (v.getId() == R.id.text_entity_color_change) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeTextColorSelected, null);
		} else if (v.getId() == R.id.text_entity_shadow) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeTextShadowSelected, null);
		} else if (v.getId() == R.id.rotate_text_entity || v.getId() == R.id.rotate_image_entity) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeFlip, null);
		} else if (v.getId() == R.id.reset_text_entity_rotation || v.getId() == R.id.reset_image_entity_rotation) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeBringToFront, null);
		} else if (v.getId() == R.id.flip_image_entity || v.getId() == R.id.flip_text_entity) {
			((EditMediaActivityAddWaterMark) getActivity()).onFilterAction(Constants.FilterTypeClone, null);
		}
	}


	/**
	 * Switches to the text panel and attaches listeners to its buttons again on each call; because
	 * lookups go through the root view, v may be any view in the window.
	 */
	private void showTextEditPanel(View v) {
		v.getRootView().findViewById(R.id.ll_main).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.ll_opacity).setVisibility(View.VISIBLE);
		v.getRootView().findViewById(R.id.ll_text_entity_edit_panel).setVisibility(View.VISIBLE);
		v.getRootView().findViewById(R.id.ll_image_entity_edit_panel).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.text_entity_font_size_increase).setOnClickListener(this);
		v.getRootView().findViewById(R.id.text_entity_font_size_decrease).setOnClickListener(this);
		v.getRootView().findViewById(R.id.text_entity_color_change).setOnClickListener(this);
		v.getRootView().findViewById(R.id.text_entity_font_change).setOnClickListener(this);
		v.getRootView().findViewById(R.id.text_entity_delete).setOnClickListener(this);
		v.getRootView().findViewById(R.id.rotate_text_entity).setOnClickListener(this);
		// Relies on non-null arguments, which newInstance guarantees; with the flag off, the
		// duration button is hidden and never gets a listener.
		if (getArguments().getBoolean("showDurationSpecifier", false)) {
			v.getRootView().findViewById(R.id.text_entity_duration).setOnClickListener(this);
		} else v.getRootView().findViewById(R.id.text_entity_duration).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.reset_text_entity_rotation).setOnClickListener(this);
		v.getRootView().findViewById(R.id.flip_text_entity).setOnClickListener(this);
		// The shadow button's own label is also drawn with a shadow, set again on each call.
		v.getRootView().findViewById(R.id.text_entity_shadow).setOnClickListener(this);
		((TextView) v.getRootView().findViewById(R.id.text_entity_shadow)).setShadowLayer(1.3f, 4, 4, Color.parseColor("#3A8080"));
	}

	/**
	 * Works like showTextEditPanel for image entities, with the same duration-flag rule, but has
	 * no font, colour or shadow buttons.
	 */
	private void showImageEditPanel(View v) {
		v.getRootView().findViewById(R.id.ll_main).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.ll_opacity).setVisibility(View.VISIBLE);
		v.getRootView().findViewById(R.id.ll_text_entity_edit_panel).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.ll_image_entity_edit_panel).setVisibility(View.VISIBLE);
		v.getRootView().findViewById(R.id.remove_image_entity).setOnClickListener(this);
		v.getRootView().findViewById(R.id.reset_image_entity_rotation).setOnClickListener(this);
		v.getRootView().findViewById(R.id.rotate_image_entity).setOnClickListener(this);
		if (getArguments().getBoolean("showDurationSpecifier", false)) {
			v.getRootView().findViewById(R.id.image_entity_duration).setOnClickListener(this);
		} else v.getRootView().findViewById(R.id.image_entity_duration).setVisibility(View.GONE);
		v.getRootView().findViewById(R.id.flip_image_entity).setOnClickListener(this);
	}
}
