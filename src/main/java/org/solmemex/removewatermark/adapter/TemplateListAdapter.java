/*
 * Lists saved templates by name in a RecyclerView, with a single placeholder row when there are
 * none, and forwards taps and long presses to a TemplateClickListener. getItemCount and
 * getItemViewType both treat a null or empty list as one placeholder row, so the empty layout
 * appears without any data item behind it. The adapter holds the caller's list itself rather than
 * a copy, and removeTemplate edits that same list and sends the matching change notifications.
 */
package org.solmemex.removewatermark.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.model.LOGOSTemplates;

public class TemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<LOGOSTemplates> templates;

    private TemplateClickListener listener;
    public TemplateListAdapter(ArrayList<LOGOSTemplates> templates, TemplateClickListener listener){
        this.templates = templates;
        this.listener = listener;
    }
    /**
     * These two numbers only need to differ from each other. The view type depends only on whether
     * the list is empty, never on the position.
     */
    private int emptyViewType = 34, templateViewType = 35;
    @Override
    public  int getItemViewType(int position){
        return templates == null || templates.size() == 0 ? emptyViewType : templateViewType;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // The placeholder uses the shared empty-gallery layout, while every other row uses the
        // template item layout.
        if(type == emptyViewType)
            return new EmptyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_gallery_empty_view, viewGroup,false));
        return new TemplateViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.template_list_item, viewGroup,false));
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Placeholder rows need no binding, so only template rows are filled in here.
        if (viewHolder instanceof TemplateViewHolder) {
            String name = templates.get(position).Name;
            TemplateViewHolder holder = (TemplateViewHolder) viewHolder;
            holder.nameText.setText(name);

            // The position tag is refreshed on every bind, which is why removeTemplate asks for
            // the shifted rows to be rebound after a removal.
            holder.root.setTag(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null)
                        return;

                    listener.onTemplateClick(templates.get((Integer)v.getTag()));
                }
            });
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener == null)
                        return false;
                    listener.onTemplateLongClick(templates.get((Integer)v.getTag()));
                    // Consumed, so the normal click listener does not also fire when the finger
                    // lifts.
                    return true;
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return templates == null || templates.size() == 0 ? 1 : templates.size();
    }

    /**
     * Matches by Id, not by object identity, scanning from the end and stopping at the first
     * match. For example, removing index 2 of five templates removes that row and then issues a
     * range change starting at 2 with count 4. That rebinds the rows that moved up, so their click
     * tags point at their new positions.
     */
    public void removeTemplate(LOGOSTemplates template){
        for (int i = templates.size() -1 ; i >=0 ; i--) {
            if(templates.get(i).Id == template.Id) {
                templates.remove(i);
                // The last template gives way to the placeholder row, so the count stays 1.
                if (templates.isEmpty())
                    notifyItemChanged(0);
                else
                    notifyItemRemoved(i);
                notifyItemRangeChanged(i, templates.size());
                break;
            }
        }
    }

    /**
     * Holds the name text view and the row root that carries the position tag and both listeners.
     */
    private class TemplateViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View root;
        TemplateViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_template);
            root = itemView;
        }
    }
    /**
     * Needs no fields, because the placeholder row shows a fixed layout.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder{
        EmptyViewHolder(View view){
            super(view);
        }
    }

    /**
     * Both callbacks receive the model found in the list at the row's tagged position.
     */
    public interface TemplateClickListener {
        void onTemplateClick(LOGOSTemplates template);
        void onTemplateLongClick(LOGOSTemplates template);
    }
}
