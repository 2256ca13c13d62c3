/*
 * Lists the device's photos or videos from the media library and lets the user pick one, view it
 * or manage it, starting from a folder screen that switches between the two kinds. onCreate checks
 * storage and the write permission, then loadGallery rebuilds the header, the list and the ads for
 * the current mediaType. The back button and the two selection handlers change mediaType and call
 * loadGallery again. An intent extra decides whether a tap returns the item to the caller or opens
 * it in another app, and whether the query keeps only the app's export subfolder or excludes it.
 * Rename and delete set mediaChanged, which onDestroy reads, and returns from the viewer and share
 * choosers feed stored counters that decide when a full-screen ad is shown.
 */
package org.solmemex.removewatermark.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmemex.removewatermark.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.adapter.GalleryAdapter;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.util.GalleryUtils;
import org.solmemex.removewatermark.util.PreferenceHelper;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaSelectionColumns;
import org.solmemex.removewatermark.model.ParameterizedRunnable;

/**
 * One screen serves every mode, and loadGallery is the only method that redraws it, so any mode
 * change must set mediaType first and then call loadGallery.
 */
public class MediaGalleryActivity extends Activity {
    // Media types: 70 = videos, 71 = photos, 72 = folder selection
    private int mediaType;
    /**
     * Set only after a successful rename or delete, and read only in onDestroy.
     */
    private boolean mediaChanged;
    /**
     * Built on each non-folder load. The rename and delete callbacks update it in place instead of
     * running the query again.
     */
    private GalleryAdapter galleryAdapter;
    /**
     * Replaced by a fresh ad on each loadGallery call, and shown only once that ad has finished
     * loading.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);

        // Without mounted external storage the gallery cannot be read, so the user only gets an
        // alert whose OK button closes the activity.
        if (AppUtils.isExternalStorageMounted()) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (AppUtils.hasPermissions(this, permission)) {
                // When the extra is missing the folder screen opens; the back button later checks
                // whether this same extra is present.
                mediaType = getIntent().getIntExtra("IntentDataMediaType", Constants.MediaTypeFolder);

                //Set the initial screen
                loadGallery();
            } else {
                String permissionsToRequest[] = {permission};
                // This request code must equal the one checked in onRequestPermissionsResult, or
                // the grant never reaches loadGallery.
                ActivityCompat.requestPermissions(this, permissionsToRequest, 1445);
            }
        } else {
            DialogHelper.showAlertWithAction(this, getString(R.string.error_title_media_error),
                    getString(R.string.error_message_media_error), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1445) {
            // An empty results array, which the platform returns when the request is interrupted,
            // is handled like a denial: the screen stays without a loaded gallery.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mediaType = getIntent().getIntExtra("IntentDataMediaType", Constants.MediaTypeFolder);

                //Set the initial screen
                loadGallery();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the header button so both follow the same
        // finish-or-return-to-folders rule. Before loadGallery has run, the button has no
        // listener and the key closes the screen.
        if (!findViewById(R.id.btn_back).performClick()) super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //If media gallery contents are changed, send a broadcast to force mediaScan
        if (mediaChanged) {
            // On newer versions this method does nothing, and the per-file scans in rename and
            // delete are the only library updates this screen makes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                try {
                    // Any failure is ignored because the activity is already being torn down and
                    // could not report it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both counters are kept in preferences, so they last across sessions and count every
        // return from the chooser, whatever the user did in the other app.
        if (requestCode == Constants.WatchMediaRequestCode) {
            //User selected to open a file
            int count = (Integer) PreferenceHelper.getPreference("PreferenceMediaWatchedWithOutAD", 0);
            PreferenceHelper.putPreference("PreferenceMediaWatchedWithOutAD", count + 1);
            // The count is read before the increment, so with a fresh counter the fifth return
            // (read value 4) is the first that tries to show an ad. The counter keeps growing
            // until an ad is actually shown.
            if (count >= 4) {
                showInterstitialAd("PreferenceMediaWatchedWithOutAD");
            }
        } else if (requestCode == Constants.ShareMediaRequestCode) {
            //User selected to share a file
            int count = (Integer) PreferenceHelper.getPreference("PreferenceMediaSharedWithoutAd", 0);
            PreferenceHelper.putPreference("PreferenceMediaSharedWithoutAd", count + 1);
            // Uses a strict comparison, so the share counter first triggers on the sixth return,
            // when the read value is 5.
            if (count > 4) {
                showInterstitialAd("PreferenceMediaSharedWithoutAd");
            }
        }
    }

    /**
     * Resets the given counter only when the ad is really shown. If the ad has not loaded yet, or
     * the activity is finishing, the count stays and the next return tries again.
     */
    private void showInterstitialAd(String preference) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (!isFinishing()) {
                //Show the Ad
                PreferenceHelper.putPreference(preference, 0);
                interstitialAd.show();
            }
        }
    }

    private void loadGallery() {
        //Assign listeners
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the caller chose the media type through the extra there is no folder screen
                // to return to, so back closes, as it also does in folder mode. If the user picked
                // videos or photos from the folder screen, back goes to that screen again.
                if (mediaType == Constants.MediaTypeFolder || getIntent().hasExtra("IntentDataMediaType")) {
                    finish();
                } else {
                    mediaType = Constants.MediaTypeFolder;
                    loadGallery();
                }
            }
        });

        //Reset UI
        findViewById(R.id.txt_instructions).setVisibility(View.GONE);
        // All three areas are hidden first, so each mode turns on only its own areas, whatever the
        // previous mode left visible.
        findViewById(R.id.rv_media_gallery).setVisibility(View.GONE);
        findViewById(R.id.ll_folder_selection).setVisibility(View.GONE);

        if (mediaType == Constants.MediaTypeFolder) {
            findViewById(R.id.ll_folder_selection).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvHeader)).setText(getString(R.string.message_my_gallery));
        } else {
            findViewById(R.id.txt_instructions).setVisibility(View.VISIBLE);
            findViewById(R.id.rv_media_gallery).setVisibility(View.VISIBLE);
            if (mediaType == Constants.MediaTypeImage) {
                ((TextView) findViewById(R.id.tvHeader)).setText(getString(R.string.message_select_photo));
            } else {
                ((TextView) findViewById(R.id.tvHeader)).setText(getString(R.string.message_select_video));
            }

            //Load gallery contents
            final ArrayList<GalleryContentModel> galleryContents = queryGalleryContent(mediaType);
            // When nothing is found the instructions are hidden too, and only the empty list
            // remains.
            if (galleryContents.size() == 0) {
                findViewById(R.id.txt_instructions).setVisibility(View.GONE);
            }

            //Set up the list adapter
            galleryAdapter = new GalleryAdapter(this, galleryContents, new GalleryAdapter.OnGalleryItemListener() {
                @Override
                public void onItemClicked(GalleryContentModel item) {
                    // In directory-only mode the screen browses the app's own output, so a tap
                    // opens the file in a viewer instead of returning it to the caller.
                    if (getIntent().hasExtra("IntentDataSelectMediaInDirectoryOnly")) {
                        Uri mediaURI;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File file = new File(item.ContentPath);
                            mediaURI = FileProvider.getUriForFile(MediaGalleryActivity.this,
                                    "com.solmemex.removewatermark.provider", file);
                        } else {
                            mediaURI = GalleryUtils.getMediaUri(MediaGalleryActivity.this, new File(item.ContentPath), mediaType);
                        }

                        if (mediaType == Constants.MediaTypeVideo) {
                            try {
                                // The request code routes the return through onActivityResult,
                                // where it counts toward the viewing ad threshold.
                                AppUtils.startActivityChooser(MediaGalleryActivity.this, Intent.ACTION_VIEW, mediaURI,
                                        "video/*", getString(R.string.message_play_video_using),
                                        Constants.WatchMediaRequestCode, null, getString(R.string.error_message_play_video_app_error), null);
                            } catch (ActivityNotFoundException e) {
                                DialogHelper.showAlert(MediaGalleryActivity.this, "",
                                        getString(R.string.error_message_video_play_not_available), null);
                            }
                        } else if (mediaType == Constants.MediaTypeImage) {
                            try {
                                AppUtils.startActivityChooser(MediaGalleryActivity.this, Intent.ACTION_VIEW, mediaURI,
                                        "image/*", getString(R.string.message_view_image_using),
                                        Constants.WatchMediaRequestCode, null, getString(R.string.error_message_view_image_app_error), null);
                            } catch (ActivityNotFoundException e) {
                                DialogHelper.showAlert(MediaGalleryActivity.this, "",
                                        getString(R.string.error_message_image_view_app_not_available), null);
                            }
                        }
                    } else {
                        //User selected an item, return it as result
                        Intent data = new Intent();
                        // The caller must read the same key from the result. The model object
                        // itself is returned, not just its path.
                        data.putExtra("IntentData Remove WaterMark", item);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }

                @Override
                public void onItemLongClicked(final GalleryContentModel content) {
                    String[] options;
                    // Filled in the same order as options, so the entry at position i is the
                    // action for label i. A new label needs its runnable added at the same index.
                    final ArrayList<Runnable> actions = new ArrayList<>();
                    final File file = new File(content.ContentPath);

                    Runnable delete = new Runnable() {
                        @Override
                        public void run() {
                            deleteContent(content);
                        }
                    };

                    //Set the options
                    if (file.exists()) {
                        // Only an existing file can be shared, renamed or opened in another app.
                        options = new String[]{getString(R.string.all_delete),
                                getString(R.string.all_share),
                                getString(R.string.all_rename),
                                getString(R.string.all_more_options)};

                        Runnable share = new Runnable() {
                            @Override
                            public void run() {
                                shareFile(file);
                            }
                        };
                        Runnable rename = new Runnable() {
                            @Override
                            public void run() {
                                renameContent(content);
                            }
                        };
                        // Hands the other app the absolute file path rather than a URI.
                        Runnable openInVideoApp = new Runnable() {
                            @Override
                            public void run() {
                                openInVideoApp(file);
                            }
                        };

                        actions.add(delete);
                        actions.add(share);
                        actions.add(rename);
                        actions.add(openInVideoApp);
                    } else {
                        // Delete is still offered here, but deleteContent shows its confirmation
                        // only when the file exists.
                        options = new String[]{getString(R.string.all_delete)};
                        actions.add(delete);
                    }

                    //Show option dialog
                    DialogHelper.showItemsDialog(MediaGalleryActivity.this, "", true,
                            options, actions);
                }
            }, mediaType);
            RecyclerView list = (RecyclerView) findViewById(R.id.rv_media_gallery);
            // A vertical, non-reversed layout that shows one item per row.
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            list.setAdapter(galleryAdapter);
        }

        // Runs in every mode, the folder screen included, so each redraw also replaces the banner
        // request and the interstitial.
        loadBannerAd();
    }

    private void loadBannerAd() {
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_root);

        Activity self = this;
        // Index 1 is where the banner sits, right under the root's first child. A banner left from
        // an earlier load is removed so that reloads do not stack ads.
        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof AdView) {
            container.removeViewAt(1);
        }

        AdView adView;
        // True when a child that is not an ad sits at index 1. A new banner is then built and
        // inserted at that index, which moves that child down one place.
        boolean addNewAdView = container.getChildCount() > 1 && !(container.getChildAt(1) instanceof AdView);
        if (!addNewAdView) {
            adView = (AdView) container.getChildAt(1);
        } else {
            adView = new AdView(self);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Add adView to container
        if (addNewAdView) {
            //Add the ad to container at position 1
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float, and the cast truncates it, so 7.5 becomes 7.
            params.bottomMargin = (int) getResources().getDimension(R.dimen.spacing_tiny); //Set margin

            //Insert new AdView
            container.addView(adView, 1, params);
        }

        //Load interstitial ad too
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        // Each call makes a new instance and drops any ad loaded earlier, so the counters can only
        // trigger an ad requested after the latest redraw.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private ArrayList<GalleryContentModel> queryGalleryContent(int mediaType) {
        MediaSelectionColumns mediaSelectionColumns = new MediaSelectionColumns(mediaType);
        // Only the last name segment of this directory is used in the patterns below, so any path
        // that contains that segment matches, not just this exact directory.
        File temp = new File(AppUtils.getExportDirectory(this));
        String selection, selectionArgs[];

        if (getIntent().hasExtra("IntentDataSelectMediaInDirectoryOnly")) {
            File parentDir = new File(AppUtils.getMediaDirectory(this.mediaType, this));
            selection = mediaSelectionColumns.getDataColumn() + " like ?";
            // With an export folder named Out and a media folder named Vid, the pattern is
            // %/Out/Vid/%, which matches files anywhere below that pair of folders.
            selectionArgs = new String[]{"%" + File.separator + temp.getName() + File.separator +
                    parentDir.getName() + File.separator + "%"};
        } else {
            //Exclude contents in save directory from result
            selection = mediaSelectionColumns.getDataColumn() + " not like ? ";
            // Does the same segment test, negated: with an export folder named Out, any path that
            // contains /Out/ is left out.
            selectionArgs = new String[]{"%" + File.separator + temp.getName() + File.separator + "%"};
        }
        // Sorts by modification time, newest first.
        String sort = mediaSelectionColumns.getDateModifiedColumn() + " DESC";

        return GalleryUtils.queryGalleryList(this, mediaSelectionColumns.getExternalContentURI(),
                mediaType, selection, selectionArgs, sort, false);
    }

    private void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri contentUri;
        // Uses the same Android N boundary as the tap handler; earlier versions share a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this,
                    "com.solmemex.removewatermark.provider", file);
        } else {
            contentUri = Uri.fromFile(file);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        if (mediaType == Constants.MediaTypeVideo) {
            shareIntent.setType("video/*");
        } else if (mediaType == Constants.MediaTypeImage) {
            shareIntent.setType("image/*");
        }
        // This request code makes the return count toward the share ad threshold in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.all_share_using)), Constants.ShareMediaRequestCode);
    }

    private void renameContent(final GalleryContentModel content) {
        String title = getString(R.string.all_rename);
        String message = getString(R.string.message_enter_video_new_name);
        String buttonCancel = getString(R.string.all_cancel);
        String buttonOK = getString(R.string.all_ok);
        String hint = null;

        DialogHelper.showInputDialog(this, title, message, buttonCancel, buttonOK, null,
                new ParameterizedRunnable() {
                    @Override
                    public void run() {
                        // parameter holds the input field and parameter2 holds the dialog, as the
                        // casts here assume.
                        EditText input = (EditText) parameter;
                        File fileToRename = new File(content.ContentPath);

                        // The trimmed name is placed in the same folder, and no extension is
                        // added. An empty entry resolves to the folder itself, because File drops
                        // the trailing separator; that folder exists, so it is reported as a
                        // duplicate.
                        File newFile = new File(fileToRename.getParent() + File.separator + input.getText().toString().trim());
                        if (newFile.exists()) {
                            // The dialog stays open showing the error, so the user can change the
                            // name.
                            input.setError(getString(R.string.message_duplicate_file_name));
                        } else {
                            // renameTo returns false on failure instead of throwing, and a false
                            // result leads to the toast branch below.
                            if (fileToRename.renameTo(newFile)) {
                                //Rename successful
                                mediaChanged = true;
                                // Clears an error left from an earlier duplicate attempt before
                                // the dialog closes.
                                input.setError(null);

                                //Update adapter list
                                galleryAdapter.updatePath(content, newFile.getAbsolutePath());

                                //Update media library
                                AppUtils.scanMediaFiles(getApplicationContext(), new String[]{fileToRename.getAbsolutePath(),
                                        newFile.getAbsolutePath()});
                                ((AlertDialog) parameter2).dismiss();
                            } else {
                                //Rename failed
                                RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again),
                                        Constants.ToastTypeWarning, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
    }

    private void deleteContent(final GalleryContentModel content) {
        final File file = new File(content.ContentPath);

        //Confirm delete
        if (file.exists()) {
            // The prefix is removed only from the name shown in the confirmation text; the file
            // keeps it.
            String title = content.Title;

            if (title != null) {
                title = title.replace("com.solmemex.removewatermark_", "");
            }
            String message = String.format(getString(R.string.message_delete_video_confirmation), title);
            String yes = getString(R.string.all_yes);
            String no = getString(R.string.all_no);
            String ignore = "";

            DialogHelper.showOptionsAlert(this, getString(R.string.all_delete), message, yes, no,
                    ignore, new ParameterizedRunnable() {
                        @Override
                        public void run() {
                            MediaSelectionColumns mediaSelectionColumns = new MediaSelectionColumns(mediaType);

                            // The file is deleted first. Its library row is then found by
                            // comparing the stored path with the file's absolute path, and removed
                            // by its id.
                            if (file.delete()) {
                                //Delete the media entry
                                try {
                                    String[] projection = new String[]{mediaSelectionColumns.getIDColumn()};
                                    String[] selectionArgs = {file.getAbsolutePath()};
                                    Uri files = mediaSelectionColumns.getExternalContentURI();

                                    Cursor cursor = getContentResolver().query(files, projection,
                                            MediaStore.MediaColumns.DATA + " = ?", selectionArgs, null);
                                    // When no row matches, only the file is removed, and the
                                    // library entry is left to the scan below.
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndexOrThrow(mediaSelectionColumns.getIDColumn());
                                        long id = cursor.getLong(columnIndex);
                                        Uri deleteUri = ContentUris.withAppendedId(mediaSelectionColumns.getExternalContentURI(), id);

                                        //delete the media entry
                                        getContentResolver().delete(deleteUri, null, null);
                                    }

                                    // Closes the cursor whether or not a row was found. Errors in
                                    // the lookup are swallowed, so the list still drops the item.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception ignored) {
                                }

                                //Remove deleted file from list
                                mediaChanged = true;
                                // Runs even if the library row could not be deleted, because the
                                // file itself is already gone.
                                galleryAdapter.removeItem(content);

                                //Update media library
                                AppUtils.scanMediaFiles(MediaGalleryActivity.this, new String[]{content.ContentPath});
                            } else {
                                RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again),
                                        Constants.ToastTypeWarning, Toast.LENGTH_LONG);
                            }
                        }
                    }, null, null, false);
        }
    }

    private void openInVideoApp(File file) {
        try {
            String packageName = "com.solmemex.videosalon";
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                //Open PlayStore
                intent = new Intent(Intent.ACTION_VIEW);
                // Without that app, its store page is opened through the market: scheme. If
                // nothing handles that URI, startActivity throws and the catch shows a toast.
                intent.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                // The path extra is attached only when the installed app is launched.
                intent.putExtra("IntentData Remove WaterMark", file.getAbsolutePath());
            }
            // NEW_TASK starts the target in its own task rather than on top of this gallery.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            RemoveLogoApplication.getInstance().showToast("Play store is not installed",
                    Constants.ToastTypeError, Toast.LENGTH_LONG);
        }
    }

    /**
     * Public with one View parameter, the signature an android:onClick layout attribute needs. It
     * switches from the folder screen to the video list.
     */
    public void onSelectVideos(View view) {
        mediaType = Constants.MediaTypeVideo;

        //Reload UI
        loadGallery();
    }

    /**
     * Works like onSelectVideos, for photos.
     */
    public void onSelectImages(View view) {
        mediaType = Constants.MediaTypeImage;

        loadGallery();
    }

}
