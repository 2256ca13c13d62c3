/*
 * Static helpers for an Android app that edits images and videos. They convert between dp and px,
 * read media sizes with platform decoders and fall back to an FFmpeg probe, build export folders
 * under external storage, and keep values in the default SharedPreferences. The app chooser and
 * the recent-media list read and write those preferences through savePreference, loadPreference
 * and PreferenceHelper. The chooser also writes the chosen component into the application
 * singleton's message field before it launches anything. Nothing here keeps its own state.
 */
package org.solmemex.removewatermark.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmemex.removewatermark.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.activity.MainActivity;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaMetaData;

public class AppUtils {

    /**
     * Divides by the density scale, which is densityDpi over 160. For example, at 480 dpi the
     * scale is 3, so 30 px gives 10 dp.
     */
    public static float pxToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Asks the media scanner to index the given paths. No MIME types are passed, so the scanner
     * works them out itself.
     */
    public static void scanMediaFiles(final Context context, final String[] paths) {
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                    }

                    // A null uri means the scanner did not index the path. In that case a legacy
                    // scan broadcast is sent for it instead, and any error from that broadcast is
                    // swallowed.
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri == null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.parse(path));
                                context.sendBroadcast(intent);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
        );
    }

    /**
     * Opens an activity that can handle action, type and uri. If the user has remembered a package
     * for the key "action,type", that package is launched at once with no dialog. Otherwise a list
     * of matching apps is shown with a "use same application" check box. A requestCode of -1 uses
     * startActivity. Any other value needs context to be an Activity, because it is cast for
     * startActivityForResult. The callback runs just before each launch. If baseIntent is given,
     * it is reused and changed in place.
     */
    public static void startActivityChooser(final Context context, final String action, final Uri uri, final String type, String title, final int requestCode, final Runnable callback, final String errorMessage, final Intent baseIntent) {

        // The remembered value is a package name stored by the dialog below. Only the part before
        // the first comma is compared.
        String choosenPackageName = loadPreference(action + "," + type, "").toString();
        Intent intent = new Intent(action);
        if (type.length() > 0) {
            intent.setType(type);
        }
        if (uri != null) {
            intent.setData(uri);
        }
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // No matching activity at all is reported to the caller as an exception, and no dialog
        // opens.
        if (list.size() <= 0) {
            throw new ActivityNotFoundException();
        }

        ArrayList<ResolvedActivity> items = new ArrayList<>();
        for (final ResolveInfo resolveInfo : list) {
            // The remembered package is launched directly. If that launch succeeds, the method
            // returns. If it fails, an alert offers to clear the memory, and the loop goes on to
            // build the normal chooser list.
            if (choosenPackageName.length() > 0 && resolveInfo.activityInfo.packageName.equalsIgnoreCase(choosenPackageName.split(",")[0])) {
                Intent startIntent = baseIntent == null ? new Intent() : baseIntent;
                startIntent.setAction(action);
                if (type.length() > 0) {
                    startIntent.setType(type);
                }
                if (uri != null) {
                    startIntent.setData(uri);
                }
                startIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                // setFlags replaces every flag on a reused base intent with read-URI permission
                // alone, so the target app can read the uri.
                startIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Records the launched target as "package:class" on the application object so
                // other code can see which app was opened.
                RemoveLogoApplication.getInstance().message = resolveInfo.activityInfo.packageName + ":" + resolveInfo.activityInfo.name;
                if (callback != null) {
                    callback.run();
                }
                try {
                    if (requestCode == -1) {
                        context.startActivity(startIntent);
                    } else {
                        ((Activity) context).startActivityForResult(startIntent, requestCode);
                    }
                    // Returning here skips the dialog. It is reached only when the remembered app
                    // actually started.
                    return;
                } catch (final ActivityNotFoundException ignored) {
                    if (errorMessage.length() > 0)
                        DialogHelper.showAlertWithAction(context, "", String.format(errorMessage, resolveInfo.loadLabel(packageManager)), context.getString(R.string.all_ok), new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the stored package means the next call shows the
                                // chooser again.
                                savePreference(action + "," + type, "");
                            }
                        });
                }
            }
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            CharSequence label;
            // The app's own package gets a fixed label. Other "com.solmemex" packages are
            // dropped unless they are the only match.
            if (packageName.equals("com.solmemex.removewatermark"))
                label = context.getString(R.string.all_media_selector_name);
            else if (list.size() <= 1 || !packageName.startsWith("com.solmemex"))
                label = resolveInfo.loadLabel(packageManager);
            else continue;
            Drawable icon = resolveInfo.loadIcon(packageManager);
            items.add(new ResolvedActivity(label.toString(), icon, packageName, className));
        }
        final ResolvedActivity[] choices = items.toArray(new ResolvedActivity[items.size()]);
        // Each row shows the app label from ResolvedActivity.toString with the app icon on its
        // left.
        ArrayAdapter<ResolvedActivity> adapter = new ArrayAdapter<ResolvedActivity>(context, android.R.layout.select_dialog_item, android.R.id.text1, choices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // The icon is 25 dp square, that is 50 × density × 0.5. At density 2 this is 50
                // px. The padding below works out to 2.5 dp, or 5 px at density 2.
                int textViewHeight = (int) (50 * context.getResources().getDisplayMetrics().density * 0.5f);

                choices[position].icon.setBounds(0, 0, textViewHeight, textViewHeight);
                textView.setCompoundDrawables(choices[position].icon, null, null, null);
                textView.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density * 0.5f));
                return view;
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        final CheckBox box = new CheckBox(context);
        box.setText(R.string.message_use_same_application);

        // The check box is the dialog's custom view, so it appears along with the adapter list.
        alert.setView(box);

        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is saved under the same "action,type" key that is read at the top. A
                // later call then skips the dialog.
                if (box.isChecked()) {
                    savePreference(action + "," + type, choices[which].packageName);
                }
                dialog.dismiss();
                Intent startIntent = baseIntent == null ? new Intent() : baseIntent;
                startIntent.setAction(action);
                if (type.length() > 0) {
                    startIntent.setType(type);
                }
                if (uri != null) {
                    startIntent.setData(uri);
                }
                startIntent.setClassName(choices[which].packageName, choices[which].className);
                startIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                RemoveLogoApplication.getInstance().message = choices[which].packageName + ":" + choices[which].className;
                if (callback != null) {
                    callback.run();
                }
                // Unlike the direct path, a failure here only shows the alert. No other choice is
                // tried.
                try {
                    if (requestCode == -1) {
                        context.startActivity(startIntent);
                    } else {
                        ((Activity) context).startActivityForResult(startIntent, requestCode);
                    }
                } catch (final ActivityNotFoundException ignored) {
                    if (errorMessage.length() > 0)
                        DialogHelper.showAlertWithAction(context, "", String.format(errorMessage, choices[which].label), context.getString(R.string.all_ok), new Runnable() {
                            @Override
                            public void run() {
                                savePreference(action + "," + type, "");
                            }
                        });
                }
            }
        });
        alert.create().show();
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true. It also returns
     * true for a null context, a null array or an empty one. Otherwise it is false as soon as one
     * permission is missing.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * A fixed locale keeps digits in formatted numbers ASCII on every device language.
     */
    public static Locale getLocaleUS() {
        return Locale.US;
    }

    /**
     * Hides the soft keyboard for the window that owns the view. The view must be attached to get
     * a token.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(int dp) {
        // This scales by densityDpi over 160, as pxToDp does, and rounds. For example, at 320 dpi,
        // 10 dp gives 20 px.
        float px = dp * (RemoveLogoApplication.getInstance().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Fills in resolution, orientation and rotation from the video's metadata and returns the same
     * model. If any step throws, such as a missing rotation making parseInt fail, the FFmpeg probe
     * is tried instead. That probe sets resolution and duration but not rotation. When the
     * metadata has no width or height and nothing throws, the method returns null without probing.
     */
    public static GalleryContentModel loadVideoInfo(final Context context, final GalleryContentModel galleryContentModel) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(galleryContentModel.ContentPath);
            String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (widthString != null && heightString != null) {
                // Resolution is stored as "WIDTHxHEIGHT", for example "1920x1080". setIsPortrait
                // then parses that same string.
                galleryContentModel.Resolution = String.format("%sx%s", widthString, heightString);
                galleryContentModel.setIsPortrait(galleryContentModel.Resolution);
                galleryContentModel.Rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                retriever.release();
                return galleryContentModel;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            try {
                MediaMetaData mediaMetaData = new FFmpegRunner(context).probeMedia(galleryContentModel.ContentPath);
                galleryContentModel.Resolution = String.format("%sx%s", mediaMetaData.VideoResolution.x, mediaMetaData.VideoResolution.y);
                galleryContentModel.setIsPortrait(galleryContentModel.Resolution);
                // The probe reports the duration in seconds, so 12.5 becomes 12500 ms.
                galleryContentModel.DurationInMillis = (long) (1000 * mediaMetaData.VideoDuration);
                return galleryContentModel;
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
        return null;
    }

    // Reads the image dimensions without decoding its pixels
    public static GalleryContentModel loadImageInfo(final Context context, final GalleryContentModel galleryContentModel) {
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // With bounds-only decoding, decodeFile returns no bitmap and just fills outWidth and
            // outHeight.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(galleryContentModel.ContentPath, bitmapOptions);
            int imageWidth = bitmapOptions.outWidth;
            int imageHeight = bitmapOptions.outHeight;
            // The decoder sets -1 when it cannot read the file. In that case the method returns
            // null without the FFmpeg fallback, which runs only on an exception.
            if (imageWidth != -1 && imageHeight != -1) {
                galleryContentModel.Resolution = String.format("%sx%s", imageWidth, imageHeight);
                galleryContentModel.setIsPortrait(galleryContentModel.Resolution);
                return galleryContentModel;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            try {
                MediaMetaData mediaMetaData = new FFmpegRunner(context).probeMedia(galleryContentModel.ContentPath);
                galleryContentModel.Resolution = String.format("%sx%s", mediaMetaData.VideoResolution.x, mediaMetaData.VideoResolution.y);
                galleryContentModel.setIsPortrait(galleryContentModel.Resolution);
                return galleryContentModel;
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
        return null;
    }

    /**
     * Writes with apply, so the write is asynchronous. Only String, Integer, Float and Boolean
     * values are stored. For any other type the editor is applied with nothing written.
     */
    public static void savePreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RemoveLogoApplication.getInstance()).edit();
        if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.apply();
    }

    /**
     * The type of defaultValue decides which getter is used, so it must match the type that was
     * stored. Any other default type, including null, returns an empty string.
     */
    public static Object loadPreference(String key, Object defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RemoveLogoApplication.getInstance());

        if (defaultValue instanceof String) {
            return pref.getString(key, defaultValue.toString());
        } else if (defaultValue instanceof Integer) {
            return pref.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return pref.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return pref.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return pref.getLong(key, (Long) defaultValue);
        } else {
            return "";
        }
    }

    /**
     * The export root is a folder named by a string resource under the external storage root. It
     * is created on demand and the mkdirs result is not checked. Every subfolder getter below goes
     * through this, so the root exists first.
     */
    public static String getExportDirectory(final Context context) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.all_export_directory_name));
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Any media type other than the image constant maps to the Videos folder.
     */
    public static String getMediaDirectory(final int mediaType, final Context context) {
        if (mediaType == Constants.MediaTypeImage)
            return getImagesDirectory(context);
        else
            return getVideosDirectory(context);
    }

    public static String getImagesDirectory(final Context context) {

        File file = new File(getExportDirectory(context) + File.separator + "Images");
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }
    public static String getTrashDirectory(final Context context) {

        File file = new File(getExportDirectory(context) + File.separator + "Trash");
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    public static String getPrefabDirectory(final Context context) {
        File file = new File(getExportDirectory(context), "PrefabLOGOS");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getVideosDirectory(final Context context) {
        File file = new File(getExportDirectory(context) + File.separator + "Videos");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * True only when the trimmed text parses as an int. Values outside the int range, or with a
     * decimal point, give false. str must not be null.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str.trim());
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Replaces everything after the last dot in the whole path. For example, "/a/clip.mp4" with
     * "gif" gives "/a/clip.gif". A path with no dot is returned unchanged.
     */
    public static String replaceExtension(String filepath, String newExtension) {
        int extensionIndex = filepath.lastIndexOf(".");
        if (extensionIndex == -1)
            return filepath;
        else
            return String.format("%s.%s", filepath.substring(0, extensionIndex), newExtension);
    }

    /**
     * True when at least one activity resolves the intent, so startActivity will not fail for lack
     * of a handler.
     */
    public static boolean canHandleIntent(MainActivity mainActivity, Intent galleryIntent) {
        PackageManager packageManager = mainActivity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;
        return isIntentSafe;
    }

    /**
     * Sets the start-side margin by hand. In a right-to-left layout the start side is the right,
     * and before API 17 there is no layout direction, so left is used.
     */
    public static void setMarginStart(Context context, ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                marginLayoutParams.rightMargin = margin;
            } else {
                marginLayoutParams.leftMargin = margin;
            }
        } else {
            marginLayoutParams.leftMargin = margin;
        }
    }

    /**
     * Keeps a most-recent-first list of at most three items in preferences. Images use one key;
     * every other media type uses the GIF key. An item already in the list is moved to the front
     * instead of being added twice.
     */
    public static <T extends GalleryContentModel> void updateRecentMediaList(int mediaType, T galleryContentModel) {
        if (galleryContentModel == null || galleryContentModel.ContentPath == null || galleryContentModel.ContentPath.length() == 0) {
            Crashlytics.logException(new Exception("updateRecentMediaList galleryContentModel is null"));
            return;
        }

        ArrayList<GalleryContentModel> recentLOGOs;
        boolean isAddedToList = false;
        String preferenceKey = mediaType == Constants.MediaTypeImage ? Constants.PreferenceRecentImageLOGOS : Constants.PreferenceRecentGIFLOGOS;
        recentLOGOs = PreferenceHelper.getList(preferenceKey);


        if (recentLOGOs != null) {

            int index = -1;

            for (int i = 0; i < recentLOGOs.size(); i++) {
                try {
                    // If a stored entry throws here, for example because of a null path, the
                    // search stops. The new item is then added as if it were not found.
                    if (recentLOGOs.get(i).ContentPath.equals(galleryContentModel.ContentPath)) {
                        index = i;
                        break;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    break;
                }
            }

            if (index > -1) {
                // An entry found at index 0 is already first and is left untouched, including its
                // GalleryItemId. An entry further down is moved to the front and takes the new
                // item's GalleryItemId.
                if (index > 0) {
                    GalleryContentModel current = recentLOGOs.get(index);
                    recentLOGOs.remove(index);
                    current.GalleryItemId = galleryContentModel.GalleryItemId;
                    recentLOGOs.add(0, current);
                }
                isAddedToList = true;
            }
        } else {
            recentLOGOs = new ArrayList<>();
        }
        if (!isAddedToList) {
            recentLOGOs.add(0, galleryContentModel);
        }

        // Only one element is dropped, which is enough because at most one is added per call. For
        // example, [A,B,C] plus D becomes [D,A,B,C] and then [D,A,B].
        if (recentLOGOs.size() > 3) {
            recentLOGOs.remove(recentLOGOs.size() - 1);
        }

        PreferenceHelper.putList(preferenceKey, recentLOGOs);
    }

    /**
     * Returns a new array without the first element equal to element, keeping the runtime
     * component type. Elements must not be null, since equals is called on each one. If there is
     * no match, or the array is empty, the same array instance is returned.
     */
    public static <T> T[] removeElement(T[] arr, Object element) {

        if (arr.length > 0) {
            int elementIndex = -1;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].equals(element)) {
                    elementIndex = i;
                    break;
                }
            }
            if (elementIndex >= 0) {
                //noinspection unchecked
                T[] newArr = (T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length - 1);
                if (newArr.length > 0) {
                    System.arraycopy(arr, 0, newArr, 0, elementIndex);
                    // For [a,b,c] removing b: the first copy takes 1 element, a. The second copies
                    // 2 − 1 = 1 element from index 2, giving [a,c].
                    System.arraycopy(arr, elementIndex + 1, newArr, elementIndex, newArr.length - elementIndex);
                }
                return newArr;
            }
        }
        return arr;
    }

    public static void bringToFrontCompat(View view) {
        view.bringToFront();
        // On API 19 and lower, changing the child order alone does not trigger a new layout and
        // redraw, so both are requested explicitly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Splits the value into whole hours, minutes and seconds and drops the leftover milliseconds.
     * For example, 3,725,000 ms gives "01:02:05" and 65,000 ms gives "01:05". A negative value is
     * logged and gives "00".
     */
    public static String formatDuration(long millis) {
        if (millis < 0) {
            Crashlytics.logException(new Exception(" getDurationBreakdown millis:" + millis));
            return "00";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        String formatString;
        if (hours > 0) {
            formatString = "%02d:%02d:%02d";
            return String.format(AppUtils.getLocaleUS(), formatString, hours, minutes, seconds);
        } else {
            formatString = "%02d:%02d";
            return String.format(AppUtils.getLocaleUS(), formatString, minutes, seconds);
        }
    }

    /**
     * device_type is a resource string, so it can vary by configuration qualifier. Any value other
     * than "PHONE", in any letter case, counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return !context.getResources().getString(R.string.device_type).equalsIgnoreCase("PHONE");
    }

    /**
     * One row of the chooser. packageName and className identify the component to launch.
     */
    public static class ResolvedActivity {
        public final String label;
        final Drawable icon;
        final String packageName, className;

        ResolvedActivity(String label, Drawable icon, String packageName, String className) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * ArrayAdapter uses toString for the row text, so this decides what the chooser shows.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
