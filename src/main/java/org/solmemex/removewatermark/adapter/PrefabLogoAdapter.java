/*
 * Shows a fixed set of ten bundled logo images in a RecyclerView and reports which one the user
 * taps. The constructor builds the list once. Each entry's Title is both its key and the base name
 * of a PNG under the app's prefab_logos assets folder, and Width and Height record that image's
 * pixel size for whoever receives the click. onBindViewHolder decodes the asset into the row's
 * ImageView and wires the row so that a tap hands the whole model to the LogoClickListener.
 */
package org.solmemex.removewatermark.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmemex.removewatermark.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.solmemex.removewatermark.model.GalleryContentModel;

public class PrefabLogoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Filled only by the constructor and not changed afterwards, so positions stay stable and
     * getItemCount returns ten.
     */
    private ArrayList<GalleryContentModel> items = new ArrayList<>();
    private LogoClickListener listener;
    private Context context;

    public PrefabLogoAdapter(Context context, LogoClickListener listener){
        // One variable is reused for every entry, so each entry must start as a fresh
        // GalleryContentModel before its fields are set, or an item already in the list would be
        // overwritten.
        GalleryContentModel logo = new GalleryContentModel();
        logo.Title = "prefab_subscribe_black";
        logo.Width = 512;
        logo.Height = 302;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_subscribe_red";
        logo.Width = 504;
        logo.Height = 138;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_allrightsreserved_black";
        logo.Width = 1050;
        logo.Height = 450;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_allrightsreserved_white";
        logo.Width = 1050;
        logo.Height = 450;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_copyright_black";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_copyright_white";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_registered_black";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_registered_white";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_tm_black";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);
        logo = new GalleryContentModel();
        logo.Title = "prefab_logo_tm_white";
        logo.Width = 365;
        logo.Height = 365;
        items.add(logo);

        // Context is kept for reading assets during binding. The listener may be null, in which
        // case taps are ignored.
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        return new LogoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefab_logo_list_item, viewGroup,false));
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final String logoTitle = items.get(position).Title;
        LogoViewHolder holder = (LogoViewHolder) viewHolder;
        InputStream ims;
        try {
            // The asset path is built from the Title, so prefab_subscribe_red becomes
            // prefab_logos/prefab_subscribe_red.png. If opening fails, the IOException is
            // swallowed and the ImageView keeps the drawable it already had.
            ims = context.getAssets().open("prefab_logos/"+logoTitle+".png");
            Drawable d = Drawable.createFromStream(ims, null);
            holder.image.setImageDrawable(d);
            ims.close();
        } catch (IOException ignored) {
        }

        // The bind-time position is stored on the row itself, so the click handler looks the model
        // up from the view's tag instead of from a captured variable.
        holder.root.setTag(position);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener == null)
                    return;
                listener.onLogoClick(items.get((Integer)v.getTag()));
            }
        });
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Holds the logo image view and the row root; the root is the view whose tag and click
     * listener are set in onBindViewHolder.
     */
    private class LogoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View root;
        LogoViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_logo);
            root = itemView;
        }
    }
    /**
     * The listener receives the tapped model, carrying its Title and its recorded pixel size.
     */
    public interface LogoClickListener{
        void onLogoClick(GalleryContentModel data);
    }
}
