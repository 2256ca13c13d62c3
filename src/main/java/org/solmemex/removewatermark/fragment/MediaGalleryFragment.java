/*
 * Lists the device's images or videos, newest first and leaving out the app's own output folder,
 * and lets the user open, share, rename, delete or play an item. The media type comes from the
 * arguments in onCreate and drives the query, the share MIME type and the output folder lookup. A
 * tap hands the item to whichever tablet edit activity hosts the fragment. A long press builds a
 * menu whose actions change the file, the MediaStore and the adapter together. The attached
 * context is kept in a field and cleared on detach.
 */
package org.solmemex.removewatermark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solmemex.removewatermark.R;

import java.io.File;
import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.activity.EditMediaActivityAddWaterMarkTablets;
import org.solmemex.removewatermark.activity.EditMediaActivityRemoveWaterMarkTablets;
import org.solmemex.removewatermark.adapter.GalleryAdapter;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaSelectionColumns;
import org.solmemex.removewatermark.model.ParameterizedRunnable;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.util.GalleryUtils;

public class MediaGalleryFragment extends BaseFragment
{
    /**
     * One of the Constants media types, read from the arguments; it stays 0 when no arguments were
     * set.
     */
    private int mediaType;
    /**
     * Set in onAttach and cleared in onDetach; openMedia checks it for null before use.
     */
    private Context context;
    private GalleryAdapter adapter;

    public static MediaGalleryFragment newInstance(int mediaType)
    {
        MediaGalleryFragment fragment=new MediaGalleryFragment();
        Bundle args=new Bundle();
        args.putInt("IntentData Remove WaterMark",mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments()!=null)
            mediaType= getArguments().getInt("IntentData Remove WaterMark");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context=context;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Below API 23 the context is also taken from the activity callback.
        if(Build.VERSION.SDK_INT<23)
            this.context=activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // With the context cleared, openMedia taps do nothing until the fragment is attached
        // again.
        this.context=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView=inflater.inflate(R.layout.fragment_media_gallery,container,false);
        setupGallery(rootView);

        return rootView;
    }

    private void setupGallery(View rootView)
    {
        // Without mounted external storage no adapter is built, and the alert's only button
        // finishes the host activity.
        if(!AppUtils.isExternalStorageMounted())
        {
            DialogHelper.showAlertWithAction(rootView.getContext(),
                    getString(R.string.error_title_media_error),
                    getString(R.string.error_message_media_error),
                    getString(R.string.all_ok),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getActivity().finish();
                        }
                    });
        }
        else
        {
            ArrayList<GalleryContentModel> mediaItems=queryMedia(mediaType);
            // No items hides the instructions text, but the empty list is still attached to the
            // adapter.
            if(mediaItems.size()==0)
                rootView.findViewById(R.id.txt_instructions).setVisibility(View.GONE);

            adapter=new GalleryAdapter(context, mediaItems, new GalleryAdapter.OnGalleryItemListener()
            {
                @Override
                public void onItemClicked(GalleryContentModel mediaItem)
                {
                    openMedia(mediaItem);
                }

                @Override
                public void onItemLongClicked(final GalleryContentModel mediaItem)
                {
                    //Setup options
                    final ArrayList<Runnable> actions=new ArrayList<>();
                    // Labels and actions are filled in the same order, so delete comes first in
                    // both cases. A file that no longer exists on disk offers only delete, which
                    // then just drops the stale entry.
                    final String[]optionList;

                    final File file=new File(mediaItem.ContentPath);

                    final Runnable deleteAction=new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deleteMedia(mediaItem);
                        }
                    };

                    if(file.exists())
                    {
                        optionList=new String[]
                        {
                            getString(R.string.all_delete),
                            getString(R.string.all_share),
                            getString(R.string.all_rename),
                            getString(R.string.all_more_options)
                        };

                        // Share and player actions capture the File built from ContentPath when
                        // the menu opened. The last label, more options, runs openInPlayer.
                        final Runnable shareAction=new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                shareFile(file);
                            }
                        };

                        final Runnable renameAction=new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                renameMedia(mediaItem);
                            }
                        };

                        final Runnable openInPlayerAction=new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                openInPlayer(file);
                            }
                        };

                        actions.add(deleteAction);
                        actions.add(shareAction);
                        actions.add(renameAction);
                        actions.add(openInPlayerAction);
                    }
                    else
                    {
                        optionList=new String[]{getString(R.string.all_delete)};
                        actions.add(deleteAction);
                    }

                    DialogHelper.showItemsDialog(context,
                            "",
                            true,
                            optionList,
                            actions);
                }
            },mediaType);

            RecyclerView mediaRecyclerView=(RecyclerView)rootView.findViewById(R.id.rv_media_gallery);
            mediaRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL,false));

            mediaRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Excludes rows whose data path contains the media directory's name as a folder. For a
     * directory named Out the argument is %/Out/%, so NOT LIKE drops any path containing /Out/.
     * Rows come back newest modified first.
     */
    private ArrayList<GalleryContentModel> queryMedia(int mediaType)
    {
        MediaSelectionColumns selectionColumns=new MediaSelectionColumns(mediaType);
        File directory=new File(AppUtils.getMediaDirectory(this.mediaType,this.context));
        String selection=selectionColumns.getDataColumn()+ " not like ? ";
        String[]selectionArgs=new String[]{"%"+ File.separator+directory.getName()+File.separator+"%"};
        String sortOrder=selectionColumns.getDateModifiedColumn() + " DESC";

        ArrayList<GalleryContentModel> mediaItems=GalleryUtils.queryGalleryList(context,
                selectionColumns.getExternalContentURI(),
                mediaType,
                selection,
                selectionArgs,
                sortOrder,
                false);

        return mediaItems;
    }

    /**
     * Only the two tablet edit activities can load media; with any other host, or a detached
     * fragment, a tap does nothing.
     */
    private void openMedia(GalleryContentModel mediaItem)
    {
        if(context!=null && context instanceof EditMediaActivityAddWaterMarkTablets)
            ((EditMediaActivityAddWaterMarkTablets)context).loadMedia(mediaItem,mediaType);
        else if(context!=null && context instanceof EditMediaActivityRemoveWaterMarkTablets)
            ((EditMediaActivityRemoveWaterMarkTablets)context).loadMedia(mediaItem,mediaType);
    }

    private void shareFile(File file)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // From Android N, a file URI in an intent throws FileUriExposedException for apps
        // targeting N or later. The file is therefore sent as a FileProvider content URI under the
        // app's provider authority, and older versions use a plain file URI.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
        {
            Uri fileUri= FileProvider.getUriForFile(context,
                    "com.solmemex.removewatermark.provider",
                    file);

            shareIntent.putExtra(Intent.EXTRA_STREAM,fileUri);
        }
        else
            shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));

        // Media types other than video or image leave the intent without a MIME type.
        if(mediaType==Constants.MediaTypeVideo)
            shareIntent.setType("video/*");
        else if(mediaType==Constants.MediaTypeImage)
            shareIntent.setType("image/*");

        startActivityForResult(Intent.createChooser(shareIntent,getString(R.string.all_share_using)),
                Constants.ShareMediaRequestCode);
    }

    private void renameMedia(final GalleryContentModel mediaItem)
    {
        DialogHelper.showInputDialog(context,
                getString(R.string.all_rename),
                getString(R.string.message_enter_video_new_name),
                getString(R.string.all_cancel),
                getString(R.string.all_ok),
                null,
                new ParameterizedRunnable()
                {
                    @Override
                    public void run()
                    {
                        // parameter is the dialog's EditText and parameter2 its AlertDialog. The
                        // trimmed text becomes the whole new file name in the same folder and no
                        // extension is added, so typing clip.mp4 for a file in /a/b gives
                        // /a/b/clip.mp4.
                        EditText nameInput=(EditText)parameter;
                        File sourceFile=new File(mediaItem.ContentPath);
                        File destinationFile=new File(sourceFile.getParent()+File.separator + nameInput.getText().toString().trim());

                        // A name that is already taken shows an error on the field and leaves the
                        // dialog open. A failed rename only shows a toast, and the dialog stays
                        // open.
                        if(destinationFile.exists())
                            nameInput.setError(getString(R.string.message_duplicate_file_name));
                        else
                        {
                            //Rename file
                            if(sourceFile.renameTo(destinationFile))
                            {
                                nameInput.setError(null);

                                // The adapter takes the new path first. Both paths are then
                                // scanned so the media index drops the old entry and adds the new
                                // one, and only then is the dialog dismissed.
                                adapter.updatePath(mediaItem,destinationFile.getAbsolutePath());

                                //Scan source and destination files to notify file deletion and creation
                                AppUtils.scanMediaFiles(context,
                                        new String[]{sourceFile.getAbsolutePath(),
                                                destinationFile.getAbsolutePath()});

                                ((AlertDialog)parameter2).dismiss();
                            }
                            else
                                RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again),
                                        Constants.ToastTypeWarning,
                                        Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    private void deleteMedia(final GalleryContentModel mediaItem)
    {
        File sourceFile=new File(mediaItem.ContentPath);

        // If the file is already gone there is nothing to confirm: its stale entry is rescanned
        // away and the item leaves the list.
        if(!sourceFile.exists())
        {
            adapter.removeItem(mediaItem);
            AppUtils.scanMediaFiles(context,new String[] {mediaItem.ContentPath});
        }
        else
        {
            // The path is copied before the dialog opens, and the package prefix is stripped from
            // the title shown in the confirmation message.
            final String path=mediaItem.ContentPath;
            String title=mediaItem.Title;
            if(title!=null)
                title=title.replace("com.solmemex.removewatermark_","");

            DialogHelper.showOptionsAlert(context,
                    getString(R.string.all_delete),
                    String.format(getString(R.string.message_delete_video_confirmation),title),
                    getString(R.string.all_yes),
                    getString(R.string.all_no),
                    "",
                    new ParameterizedRunnable()
                    {
                        @Override
                        public void run()
                        {
                            File file=new File(path);
                            // Deleting the file leaves its MediaStore row behind, so the video
                            // table is searched for a row with this exact path and that row is
                            // deleted by id. Any exception there is swallowed so the list update
                            // and rescan still run. A failed file delete only shows a toast.
                            if(file.delete())
                            {
                                //Update Media Store
                                try
                                {
                                    String[] projection = {MediaStore.Video.Media._ID};

                                    // Match on the file path
                                    String selection = MediaStore.Video.Media.DATA + " = ?";
                                    String[] selectionArgs = new String[]{file.getAbsolutePath()};

                                    // Query for the ID of the media matching the file path
                                    Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    ContentResolver contentResolver = context.getContentResolver();
                                    Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                                    // Only the first matching row is removed.
                                    if (c != null && c.moveToFirst())
                                    {
                                        // We found the ID, remove its media store entry
                                        long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                                        Uri deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                        context.getContentResolver().delete(deleteUri, null, null);
                                    }
                                    if(c!=null)
                                        c.close();
                                }
                                catch (Exception ignored){}

                                //Remove the item from list
                                adapter.removeItem(mediaItem);

                                //Scan file
                                AppUtils.scanMediaFiles(context,new String[] {mediaItem.ContentPath});
                            }
                            else
                                RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again),
                                        Constants.ToastTypeWarning,
                                        Toast.LENGTH_LONG);
                        }
                    },
                    null,
                    null,
                    false);
        }
    }

    /**
     * Opens the file in the app whose package is video_view, passing the absolute path under the
     * same extra key the fragment uses for its arguments. If that app is not installed, a market
     * URI for it is opened instead, and NEW_TASK is added in both cases. Any exception, such as no
     * activity handling the intent, ends in an error toast.
     */
    private void openInPlayer(File file)
    {
        try
        {
            PackageManager packageManager=getActivity().getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("video_view");

            if(launchIntent==null)
            {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse("market://details?id=video_view"));
            }
            else
                launchIntent.putExtra("IntentData Remove WaterMark",file.getAbsolutePath());

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(launchIntent);
        }
        catch (Exception e)
        {
            RemoveLogoApplication.getInstance().showToast("Play store is not installed",
                    Constants.ToastTypeError,
                    Toast.LENGTH_LONG);
        }
    }
}
