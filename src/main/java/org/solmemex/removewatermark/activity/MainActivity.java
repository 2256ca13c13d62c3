/*
 * Holds the user's pending choice in editMode and mediaType and routes each activity result by its
 * request code. Entry buttons start a picker, or go straight to the editor on tablets. The
 * editor's model then gets an output path and goes to processing. Both fields are saved and
 * restored across recreation, because onActivityResult needs them: editMode to recognise the
 * editor's result, and mediaType to build a content model from a picker URI. The reprocess branch
 * resets mediaType from the returned model before reopening the editor.
 */
package org.solmemex.removewatermark.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solmemex.removewatermark.R;

import java.io.File;

import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.GalleryUtils;

/**
 * The home screen. Each entry picks a photo or video, hands it to the matching editor and sends
 * the edited model on to MediaProcessingActivity. A reprocess result opens the editor again on
 * the processed file.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for MediaProcessingActivity. The editor is started with editMode as its request
     * code and pickers with the selection-mode constants, so onActivityResult tells the three
     * apart by value.
     */
    private static final int ProcessMediaRequestCode = 128;

    /**
     * AddWatermarkMode or RemoveWatermarkMode, and the media type (70 or 71) being edited.
     */
    private int editMode;
    private int mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the pending choice so that a result delivered after the activity was recreated
        // still matches editMode and uses the right media type.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getInt("editMode");
            mediaType = savedInstanceState.getInt("mediaType");
        }
        // The four edit entries differ only in the mode and media type they record before picking.
        setEntry(R.id.btn_remove_from_video, Constants.RemoveWatermarkMode, Constants.MediaTypeVideo);
        setEntry(R.id.btn_remove_from_photo, Constants.RemoveWatermarkMode, Constants.MediaTypeImage);
        setEntry(R.id.btn_add_to_video, Constants.AddWatermarkMode, Constants.MediaTypeVideo);
        setEntry(R.id.btn_add_to_photo, Constants.AddWatermarkMode, Constants.MediaTypeImage);
        findViewById(R.id.btn_my_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MediaGalleryActivity.class);
                intent.putExtra(Constants.IntentDataSelectMediaInDirectoryOnly, AppUtils.getExportDirectory(MainActivity.this));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_rate_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ReviewAppActivity.class));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("editMode", editMode);
        outState.putInt("mediaType", mediaType);
    }

    private void setEntry(int buttonId, final int mode, final int type) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded before any picker or editor starts, since openEditor and
                // onActivityResult read these fields later instead of getting them from the
                // result.
                editMode = mode;
                mediaType = type;
                // The tablet editors pick from their own side gallery.
                if (AppUtils.isTablet(MainActivity.this)) {
                    openEditor(null);
                } else {
                    selectMedia();
                }
            }
        });
    }

    private void selectMedia() {
        // The MIME filter and the request code both follow mediaType; the request code is how
        // onActivityResult recognises a pick.
        String type = mediaType == Constants.MediaTypeImage ? "image/*" : "video/*";
        int requestCode = mediaType == Constants.MediaTypeImage ? Constants.MediaSelectionModeImage : Constants.MediaSelectionModeVideo;
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType(type);
        // baseIntent serves twice: its extras go into the chooser, and if no external app handles
        // the pick it becomes the explicit intent for the in-app gallery.
        Intent baseIntent = new Intent();
        baseIntent.putExtra(Constants.IntentDataMediaType, mediaType);
        baseIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            // When an app can handle GET_CONTENT the chooser takes over and the method returns;
            // with no handler, or an ActivityNotFoundException, control falls through to the
            // in-app gallery.
            if (AppUtils.canHandleIntent(this, galleryIntent)) {
                AppUtils.startActivityChooser(this, Intent.ACTION_GET_CONTENT, null, type, getString(mediaType == Constants.MediaTypeImage ? R.string.message_select_photo : R.string.message_select_video), requestCode, null, getString(R.string.error_message_select_image_app_error), baseIntent);
                return;
            }
        } catch (ActivityNotFoundException ignored) {
        }
        baseIntent.setClass(this, MediaGalleryActivity.class);
        startActivityForResult(baseIntent, requestCode);
    }

    /**
     * Chooses among four editors by edit mode and device class; media is null on the tablet path,
     * where the editor picks its own.
     */
    private void openEditor(GalleryContentModel media) {
        Class<?> editor;
        boolean tablet = AppUtils.isTablet(this);
        if (editMode == Constants.AddWatermarkMode) {
            editor = tablet ? EditMediaActivityAddWaterMarkTablets.class : EditMediaActivityAddWaterMark.class;
        } else {
            editor = tablet ? EditMediaActivityRemoveWaterMarkTablets.class : EditMediaRemoveWaterMarkActivity.class;
        }
        Intent intent = new Intent(this, editor);
        intent.putExtra(Constants.IntentDataMediaType, mediaType);
        if (media != null) {
            // Only a picked or reprocessed media is attached; the tablet path sends just the type.
            intent.putExtra(Constants.IntentData, media);
        }
        // Using editMode as the request code is what lets onActivityResult match the editor's
        // result.
        startActivityForResult(intent, editMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads data, so a result that comes back without an Intent, such as
        // many cancellations, is ignored.
        if (data == null) {
            return;
        }
        if (requestCode == Constants.MediaSelectionModeImage || requestCode == Constants.MediaSelectionModeVideo) {
            if (resultCode == RESULT_OK) {
                // The in-app gallery returns a serialized GalleryContentModel, while an external
                // picker returns a content URI that GalleryUtils turns into one using the recorded
                // mediaType.
                GalleryContentModel media = data.hasExtra(Constants.IntentData)
                        ? (GalleryContentModel) data.getSerializableExtra(Constants.IntentData)
                        : GalleryUtils.getContentModel(this, data.getData(), mediaType);
                // If no model could be built from the result, no editor opens.
                if (media != null) {
                    openEditor(media);
                }
            }
        } else if (requestCode == editMode && resultCode == RESULT_OK) {
            // The output goes into the directory for the model's media type under the source
            // file's name, e.g. a source at .../DCIM/clip.mp4 gives <media directory>/clip.mp4.
            EditMediaModel editMediaModel = (EditMediaModel) data.getSerializableExtra(Constants.IntentData);
            // MediaProcessingActivity adds its prefix to this name itself.
            editMediaModel.OutputPath = new File(AppUtils.getMediaDirectory(editMediaModel.MediaType, this),
                    new File(editMediaModel.EditingMedia.ContentPath).getName()).getAbsolutePath();
            Intent intent = new Intent(this, MediaProcessingActivity.class);
            // All extras returned by the editor are forwarded first, then IntentData is
            // overwritten with the model carrying the output path; the reverse order would send
            // the model without it.
            intent.putExtras(data);
            intent.putExtra(Constants.IntentData, editMediaModel);
            startActivityForResult(intent, ProcessMediaRequestCode);
        } else if (requestCode == ProcessMediaRequestCode && resultCode == Constants.RESULT_REPROCESS) {
            EditMediaModel editMediaModel = (EditMediaModel) data.getSerializableExtra(Constants.IntentData);
            // Taken from the model so the reopened editor gets the processed media's type even if
            // another entry was pressed since.
            mediaType = editMediaModel.MediaType;
            openEditor(editMediaModel.EditingMedia);
        }
    }
}
