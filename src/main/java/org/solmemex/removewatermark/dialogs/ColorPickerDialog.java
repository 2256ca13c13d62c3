/*
 * Shows a dialog anchored to the bottom of the screen with a horizontal row of fixed colour
 * swatches, and reports the tapped colour through a listener that the caller assigns. A factory
 * stores the current colour in the arguments, and can also store a shadow flag. onCreateView
 * builds the swatch list, marks the swatch whose code equals that colour, and styles the window;
 * onStart then widens the window. When the shadow key is present the dialog works in shadow mode:
 * the title changes, a checkbox appears that gates swatch clicks, and taps go to
 * onShadowColorSelected instead of onColorSelected.
 */
package org.solmemex.removewatermark.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.adapter.FontColorAdapter;
import org.solmemex.removewatermark.model.FontColorModel;

/**
 * Dialog to pick a text colour, or a shadow colour when a shadow flag is passed
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Created in setupColorList; the checkbox callback uses it to turn swatch clicks on or off.
     */
    private FontColorAdapter colorAdapter;
    /**
     * Assigned by the caller after construction; while it is null, swatch taps and checkbox
     * changes are not reported.
     */
    public ColorSelectionListener listener;

    /**
     * Text-colour mode: no shadowApplied key is stored, so taps go to onColorSelected.
     */
    public static ColorPickerDialog newInstance(String selectedColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("selectedColor", selectedColor);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Shadow mode is chosen by whether the shadowApplied key is present, not by its value, so
     * passing false still opens shadow mode, with swatch clicks disabled until the box is checked.
     */
    public static ColorPickerDialog newInstanceWithShadow(boolean isShadowChecked, String selectedColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("shadowApplied", isShadowChecked);
        bundle.putString("selectedColor", selectedColor);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is created, so it belongs in onCreate rather
        // than onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.fragment_select_colour, container, false);
        setupColorList(inflated);
        configureWindow();
        return inflated;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart has shown the dialog, so the full-width, content-height layout
        // is applied to the live window each time the fragment starts.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Does nothing when there is no dialog or no window.
     */
    private void configureWindow() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // With bottom gravity, y is an offset from the bottom edge, so the window sits 300
            // pixels above the screen bottom instead of touching it.
            params.y = 300;
            getDialog().getWindow().setAttributes(params);

        }
    }

    private void setupColorList(View inflated) {
        // The order in which swatches are added is the adapter's position order, so the index
        // found below is a position in this 49-entry list.
        ArrayList<FontColorModel> colors = new ArrayList<>();
        //Grey series
        colors.add(new FontColorModel("#FFFFFF"));
        colors.add(new FontColorModel("#BBBBBB"));
        colors.add(new FontColorModel("#4E4E4E"));
        colors.add(new FontColorModel("#212121"));
        colors.add(new FontColorModel("#000000"));
        //Red series
        colors.add(new FontColorModel("#FAD8CE"));
        colors.add(new FontColorModel("#FCAA9f"));
        colors.add(new FontColorModel("#BF3246"));
        colors.add(new FontColorModel("#C01B26"));
        //Yellow series
        colors.add(new FontColorModel("#FCF4CA"));
        colors.add(new FontColorModel("#F7E974"));
        colors.add(new FontColorModel("#E9B35C"));
        colors.add(new FontColorModel("#EF8242"));
        colors.add(new FontColorModel("#DE421D"));
        //Pink series
        colors.add(new FontColorModel("#FDF1F1"));
        colors.add(new FontColorModel("#FBE1E4"));
        colors.add(new FontColorModel("#F5A3BA"));
        colors.add(new FontColorModel("#F263A0"));
        colors.add(new FontColorModel("#EC257A"));
        //Violet series
        colors.add(new FontColorModel("#E5D4E7"));
        colors.add(new FontColorModel("#CFA3D8"));
        colors.add(new FontColorModel("#B360AF"));
        colors.add(new FontColorModel("#9D318E"));
        colors.add(new FontColorModel("#63038C"));
        //Blue series
        colors.add(new FontColorModel("#A5CFF8"));
        colors.add(new FontColorModel("#8CA8EA"));
        colors.add(new FontColorModel("#3D5AA9"));
        colors.add(new FontColorModel("#231F89"));
        colors.add(new FontColorModel("#240082"));
        //Cyan series
        colors.add(new FontColorModel("#B1E6F5"));
        colors.add(new FontColorModel("#93E1FE"));
        colors.add(new FontColorModel("#4AAECF"));
        colors.add(new FontColorModel("#3E87BF"));
        colors.add(new FontColorModel("#223E7E"));
        //Green series
        colors.add(new FontColorModel("#E0EEE9"));
        colors.add(new FontColorModel("#B7D1C5"));
        colors.add(new FontColorModel("#61B09C"));
        colors.add(new FontColorModel("#3C887B"));
        colors.add(new FontColorModel("#27674E"));
        //light green series
        colors.add(new FontColorModel("#D3E8A6"));
        colors.add(new FontColorModel("#ADD187"));
        colors.add(new FontColorModel("#A2B339"));
        colors.add(new FontColorModel("#6E852B"));
        colors.add(new FontColorModel("#3C6331"));
        //Brown series
        colors.add(new FontColorModel("#E2DAC0"));
        colors.add(new FontColorModel("#D2C593"));
        colors.add(new FontColorModel("#9E835B"));
        colors.add(new FontColorModel("#6D4730"));
        colors.add(new FontColorModel("#3C3129"));
        // This default is used only when the key is absent; a key that is present with a null
        // value yields null, which matches no swatch.
        String selectedColor = "#000000";
        // Stays -1 when nothing matches, and is passed to the adapter as is.
        int selectedPosition = -1;
        if (getArguments() != null && getArguments().containsKey("selectedColor"))
            selectedColor = getArguments().getString("selectedColor");

        for (int i = 0; i < colors.size(); i++) {
            FontColorModel model = colors.get(i);
            // The match is exact and case-sensitive, so "#ffffff" would not select the "#FFFFFF"
            // swatch. If several swatches matched, all would be flagged, but the position would be
            // the last one.
            if (model.ColorHexCode.equals(selectedColor)) {
                model.Selected = true;
                selectedPosition = i;
            }
        }
        colorAdapter = new FontColorAdapter(colors, selectedPosition, new FontColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String colorHexCode) {
                if (listener != null) {
                    // The mode is read again from the arguments at tap time, using the same
                    // key-presence rule as the shadow setup below.
                    if (getArguments() != null && getArguments().containsKey("shadowApplied"))
                        listener.onShadowColorSelected(colorHexCode);
                    else
                        listener.onColorSelected(colorHexCode);
                }
            }
        });
        RecyclerView colorList = (RecyclerView) inflated.findViewById(R.id.rv_colors);
        colorList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorList.setAdapter(colorAdapter);
        // Shadow-mode setup: retitle the dialog, show the checkbox seeded from the stored value,
        // and allow swatch clicks only while it is checked.
        if (getArguments() != null && getArguments().containsKey("shadowApplied")) {
            boolean isShadowChecked = getArguments().getBoolean("shadowApplied");
            ((TextView) inflated.findViewById(R.id.txt_title)).setText(getString(R.string.all_shadow));
            inflated.findViewById(R.id.chk_apply_shadow).setVisibility(View.VISIBLE);
            ((CheckBox) inflated.findViewById(R.id.chk_apply_shadow)).setChecked(isShadowChecked);
            colorAdapter.setClickEnabled(isShadowChecked);
            ((CheckBox) inflated.findViewById(R.id.chk_apply_shadow)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The list is found through the root view because only the checkbox is at hand
                    // in this callback; the adapter's click gate is updated separately below.
                    buttonView.getRootView().findViewById(R.id.rv_colors).setEnabled(isChecked);
                    if (listener != null) {
                        listener.onShadowChecked(isChecked);
                        colorAdapter.setClickEnabled(isChecked);
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host; onColorSelected fires in text mode, and the two shadow methods fire
     * only in shadow mode.
     */
    public interface ColorSelectionListener {

        void onColorSelected(@NonNull String colorhexcode);

        void onShadowChecked(@NonNull boolean isChecked);

        void onShadowColorSelected(@NonNull String colorhexcode);
    }


}
