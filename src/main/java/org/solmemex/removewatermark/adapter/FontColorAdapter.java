/*
 * Shows a row of color swatches and tracks one selected color. Each swatch is filled from its
 * model's hex code, and the selected one drops its top margin so it sits raised above the rest. A
 * tap moves the Selected flag from the old index to the tapped one, reports the hex code to the
 * listener and rebinds both rows. setClickEnabled turns tapping off or on and rebinds everything;
 * while tapping is off, the selected swatch is drawn lowered like the others.
 */
package org.solmemex.removewatermark.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.model.FontColorModel;

public class FontColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FontColorModel> colors;
    /**
     * Index of the selected color, or -1 when nothing is selected yet; it should match the model
     * whose Selected flag is true.
     */
    private int selectedIndex;
    private OnColorSelectedListener listener;
    private boolean clickEnabled = true;

    public FontColorAdapter(ArrayList<FontColorModel> colors, int selectedIndex, OnColorSelectedListener listener)
    {
        this.colors = colors;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.font_color_list_item, parent, false));
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        FontColorModel item = colors.get(position);
        ColorViewHolder viewHolder = (ColorViewHolder) holder;
        // Color.parseColor throws on a malformed hex code, so each model needs a string such as
        // #RRGGBB.
        viewHolder.colorText.setBackgroundColor(Color.parseColor(item.ColorHexCode));
        // The position is stored in the tag because the click listener reads it at tap time.
        viewHolder.colorText.setTag(position);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.colorText.getLayoutParams();

        // The selected color is raised by dropping its top margin
        if(item.Selected && clickEnabled)
        {
            params.topMargin = 0;
        }
        else {
            params.topMargin = (int) viewHolder.colorText.getContext().getResources().getDimension(R.dimen.font_color_list_item_margin_top);
        }

        viewHolder.colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickEnabled) {
                    int previousIndex = selectedIndex;
                    // Example: with swatch 2 selected, tapping swatch 5 clears Selected on 2, sets
                    // it on 5, reports swatch 5's hex and rebinds rows 2 and 5.
                    selectedIndex = ((int) v.getTag());
                    // -1 means nothing was selected, so there is no old flag to clear.
                    if (previousIndex != -1)
                        colors.get(previousIndex).Selected = false;
                    colors.get(selectedIndex).Selected = true;
                    if (listener != null)
                        listener.onColorSelected(colors.get(selectedIndex).ColorHexCode);
                    notifyItemChanged(previousIndex);
                    notifyItemChanged(selectedIndex);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return colors.size();
    }

    public void setClickEnabled(boolean enabled)
    {
        this.clickEnabled = enabled;
        // Every row is rebound because the raised look depends on clickEnabled.
        this.notifyDataSetChanged();
    }


    private class ColorViewHolder extends  RecyclerView.ViewHolder
    {
        View rootView;
        TextView colorText;

        ColorViewHolder(View view)
        {
            super(view);
            colorText = (TextView) view.findViewById(R.id.txt_color);
            rootView = view;
        }
    }


    public interface OnColorSelectedListener
    {
        void onColorSelected(String colorHex);
    }
}
