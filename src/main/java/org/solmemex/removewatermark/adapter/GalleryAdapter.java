/*
 * Lists gallery media in a RecyclerView that mixes section header rows and media rows, and shows
 * one placeholder row when the list is null or empty. Each media row shows the title, a formatted
 * size, resolution and date line, a duration for videos and a MediaStore micro thumbnail. Taps and
 * long taps pass the tapped model to the listener. removeItem and updatePath change the shared
 * list in place, matching by GalleryItemId, and notify the RecyclerView so the affected rows
 * rebind. The mediaType given at construction decides the media row type, the duration label and
 * which thumbnail store is queried.
 */
package org.solmemex.removewatermark.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.ExtendedFile;
import org.solmemex.removewatermark.model.GalleryContentModel;

public class GalleryAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller; removeItem and updatePath edit it directly.
     */
    ArrayList<GalleryContentModel> items;
    Context context;
    OnGalleryItemListener listener;
    /**
     * dd/MM/yyyy in the device locale, used for each row's modified date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Compared against Constants.MediaTypeVideo and MediaTypeImage below, and returned as the view
     * type of every media row.
     */
    int mediaType;

    public GalleryAdapter(Context context, ArrayList<GalleryContentModel> items, OnGalleryItemListener listener, int mediaType)
    {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    @Override
    public int getItemViewType(int position)
    {
        // 72 marks the placeholder and 5 a section header; every other row uses mediaType, so a
        // media type must differ from both values.
        return (items == null || items.size() == 0 ) ? 72 : items.get(position).IsSection ? 5 : mediaType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Any view type other than the two special ones builds a media row.
        if(viewType == 72)
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_empty_view, parent, false));
        else if(viewType == 5)
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_section_header, parent, false));
        else
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // The placeholder row matches neither branch, so nothing is bound to it.
        if(holder instanceof SectionViewHolder)
        {
            GalleryContentModel item = items.get(position);
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            viewHolder.sectionTitle.setText(item.Title);
        }
        else if (holder instanceof MediaViewHolder) {

            GalleryContentModel item = items.get(position);
            MediaViewHolder viewHolder = (MediaViewHolder) holder;

            if(mediaType == Constants.MediaTypeVideo)
            {
                viewHolder.duration.setVisibility(View.VISIBLE);
                viewHolder.duration.setText(item.Duration);
            }
            else if(mediaType == Constants.MediaTypeImage)
            {
                // INVISIBLE rather than GONE keeps the label's space, so image rows keep the same
                // layout as video rows.
                viewHolder.duration.setVisibility(View.INVISIBLE);
            }


            // Removes the package-name prefix in the literal wherever it appears in the title; a
            // null title shows as empty text.
            String mediaName = item.Title != null ? item.Title.replace("com.solmemex.removewatermark_", "") : "";
            viewHolder.nameText.setText(mediaName);

            // DateModified is in seconds and is multiplied by 1000 into milliseconds; the L suffix
            // keeps the product from overflowing int. Example: 86400 becomes 86,400,000 ms.
            String details = String.format(context.getString(R.string.gallery_list_item_info_text), item.FileSize, item.Resolution, dateFormat.format(new Date(item.DateModified * 1000L)));
            viewHolder.detailsText.setText(details);
            // The thumbnail query runs during bind, on the main thread.
            viewHolder.thumbnail.setImageBitmap(loadThumbnail(item.GalleryItemId, context));

            // The tag holds the bound position, and the listeners read it back to fetch whatever
            // model sits at that index at tap time.
            viewHolder.rootView.setTag(position);
            viewHolder.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final int pos = (int) v.getTag();

                    GalleryContentModel item = items.get(pos);
                    if(listener != null)
                        listener.onItemClicked(item);
                }
            });

            viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    final int pos = (int) v.getTag();

                    GalleryContentModel item = items.get(pos);
                    if(listener != null)
                        listener.onItemLongClicked(item);
                    // The long tap is consumed only when a listener exists.
                    return listener != null;
                }
            });

        }
    }

    private Bitmap loadThumbnail(long itemId, Context context) {

        if(mediaType == Constants.MediaTypeVideo)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 1 asks for the thumbnail without any downsampling.
            options.inSampleSize = 1;
            // GalleryItemId is passed as the MediaStore id, so it must be the media store row id
            // for this media type.
            return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), itemId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
        }
        else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), itemId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one row so the placeholder can show.
        return  ( items == null || items.size() == 0 ) ?1: items.size();
    }

    private class MediaViewHolder extends RecyclerView.ViewHolder
    {
        TextView duration, nameText, detailsText;
        ImageView thumbnail;
        View rootView;

        MediaViewHolder(View view)
        {
            super(view);
            rootView = view;
            thumbnail =  (ImageView) view.findViewById(R.id.img_thumbnail);
            duration = (TextView) view.findViewById(R.id.txt_duration);
            nameText = (TextView) view.findViewById(R.id.txt_mediaName);
            detailsText = (TextView) view.findViewById(R.id.txt_details);
        }
    }


    private class SectionViewHolder extends RecyclerView.ViewHolder
    {
        TextView sectionTitle;

        SectionViewHolder(View view)
        {
            super(view);
            sectionTitle =  (TextView) view.findViewById(R.id.txt_section_header);
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        EmptyViewHolder(View view)
        {
            super(view);
        }
    }


    public interface OnGalleryItemListener
    {
        void onItemClicked(GalleryContentModel itemClicked);
        void onItemLongClicked(GalleryContentModel itemClicked);
    }

    public void removeItem(GalleryContentModel model)
    {
        // Scans from the end and stops at the first match, so only the last item with that id is
        // removed.
        for (int i = (items.size() - 1); i >= 0; i--)
        {
            if(items.get(i).GalleryItemId == model.GalleryItemId)
            {
                items.remove(i);
                // The last row gives way to the placeholder row, so the count stays 1.
                if (items.isEmpty())
                    notifyItemChanged(0);
                else
                    notifyItemRemoved(i);
                // The rows after the removed one are rebound so their stored position tags move
                // down by one.
                notifyItemRangeChanged(i,items.size());
                break;
            }
        }
    }

    /**
     * Points the model with the matching id at the edited file: its path becomes the file's
     * absolute path and its title the file name without extension, and then that row is rebound.
     */
    public void updatePath(GalleryContentModel recentModel, String editedFilePath)
    {
        for (int i = 0; i < items.size(); i++) {
            GalleryContentModel origModel = items.get(i);
            if(origModel.GalleryItemId == recentModel.GalleryItemId)
            {
                ExtendedFile extendedFile = new ExtendedFile(editedFilePath);
                origModel.ContentPath = extendedFile.getFile().getAbsolutePath();
                origModel.Title = extendedFile.getFilenameWithoutExtension();
                // The same object is set back, because the model was already changed in place.
                items.set(i, origModel);
                notifyItemChanged(i);
                break;
            }
        }
    }
}
