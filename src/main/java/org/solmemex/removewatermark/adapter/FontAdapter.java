/*
 * Feeds a list of font names to a list view and draws each row's name in its own typeface, fetched
 * from the FontProvider. Rows use the platform simple list item layout. Each inflated row keeps a
 * holder in its tag, so recycled rows skip the view lookup.
 */
package org.solmemex.removewatermark.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.solmemex.removewatermark.util.FontProvider;

import java.util.List;

public class FontAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final FontProvider fontProvider;

    public FontAdapter(Context context, List<String> fonts, FontProvider fontProvider) {
        super(context, 0, fonts);
        inflater = LayoutInflater.from(context);
        this.fontProvider = fontProvider;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        FontViewHolder fontViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            fontViewHolder = new FontViewHolder(convertView);
            convertView.setTag(fontViewHolder);
        }
        else {
            fontViewHolder = (FontViewHolder) convertView.getTag();
        }

        String item = getItem(position);
        // The typeface is set on every bind because a recycled row still carries the previous
        // row's font.
        fontViewHolder.label.setTypeface(fontProvider.getTypeface(item));
        fontViewHolder.label.setText(item);
        return convertView;
    }


    /**
     * Caches the row's only TextView, android.R.id.text1 from the simple list layout.
     */
    private static class FontViewHolder
    {
        TextView label;
        FontViewHolder(View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
