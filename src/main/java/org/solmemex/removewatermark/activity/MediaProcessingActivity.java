/*
 * Runs one media processing job on screen: it starts MediaProcessingService with the
 * EditMediaModel and a PendingIntent from createPendingResult, so each service report arrives in
 * onActivityResult. There the report is encoded into the single result string, and onPostResume
 * later decodes it to move the progress bar, show the completion screen, show an error dialog, or
 * finish. processingState and editMedia are saved across recreation, so a restored activity does
 * not start a second job, and a finished one rebuilds its done screen. Once progress reaches 100
 * the user can play, share or reprocess the output, and the done button shows an interstitial ad
 * if one is loaded before finishing.
 */
package org.solmemex.removewatermark.activity;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmemex.removewatermark.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.ExtendedFile;
import org.solmemex.removewatermark.model.ParameterizedRunnable;
import org.solmemex.removewatermark.model.VideoProcessingErrors;
import org.solmemex.removewatermark.services.MediaProcessingService;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.DialogHelper;
import org.solmemex.removewatermark.util.GalleryUtils;
import org.solmemex.removewatermark.util.NotificationHelper;

public class MediaProcessingActivity extends AppCompatActivity {

    /**
     * Paused means the service has not been started. It becomes Started on the
     * "conversion_started" report, Finished on success, error or 100 progress, and Aborted when a
     * stop is requested. It is saved by ordinal, so the enum order is part of the saved state.
     */
    private ProcessingState processingState = ProcessingState.Paused;
    /**
     * Holds the last service report that onPostResume has not yet applied, in one of these forms:
     * "success@c…", "error@code@text", "error@code", "errorpostsample@code", "conversion_stopped",
     * or a number such as "42.5". null or "" means nothing is pending. There is only one slot, so
     * a newer report overwrites an older one that was not yet applied.
     */
    private String result;
    private EditMediaModel editMedia = null;
    /**
     * Counts zero-progress reports so the initializing text can show a slow-moving counter.
     */
    private int progressTicks;
    private NotificationHelper notificationHelper;
    /**
     * Created only by loadInterstitialAd, so it stays null until the banner has been loaded once.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_processing);
        // Backing out never just closes the screen: confirmStop asks first and may have to stop a
        // running service.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStop();
            }
        });

        // Tablets hide the reprocess row entirely.
        if (AppUtils.isTablet(MediaProcessingActivity.this)) {
            findViewById(R.id.ll_reprocess).setVisibility(View.GONE);
        }

        // The model is stored under the same key in saved state and in the launching intent, so a
        // recreated activity prefers its saved copy, whose OutputPath may already have been
        // rewritten below or by showCompletion.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("serviceState")) {
                processingState = ProcessingState.values()[savedInstanceState.getInt("serviceState")];
            }

            if (savedInstanceState.containsKey("IntentData Remove WaterMark")) {
                editMedia = (EditMediaModel) savedInstanceState.getSerializable("IntentData Remove WaterMark");
            } else {
                editMedia = (EditMediaModel) getIntent().getSerializableExtra("IntentData Remove WaterMark");
            }
        } else {
            editMedia = (EditMediaModel) getIntent().getSerializableExtra("IntentData Remove WaterMark");

        }

        notificationHelper = new NotificationHelper( MediaProcessingActivity.this);


        // editMedia must arrive from the saved state or the intent, because it is dereferenced
        // here without a check.
        ExtendedFile outPutFileExt = new ExtendedFile(editMedia.OutputPath);

        // Only the Paused state starts the service, so a recreated activity in the Started state
        // just waits for further reports instead of launching the job again. Before starting, the
        // output path is switched to the prefixed form that ExtendedFile derives.
        if (processingState == ProcessingState.Paused) {
            editMedia.OutputPath = outPutFileExt.getAbsolutePathWithPrefix().getAbsolutePath();
            // The overwrite-or-save-as-new choice is asked only when the prefixed output already
            // exists and no remembered choice is stored. Each button saves the "remember" flag it
            // receives as parameter and its mode before starting the service, so the choice is
            // stored before the job begins. In every other case the service starts at once.
            if (outPutFileExt.getAbsolutePathWithPrefix().exists() && !(Boolean) AppUtils.loadPreference("PreferenceRemembered", false)) {
                DialogHelper.showOptionsAlert(MediaProcessingActivity.this, getString(R.string.all_overwrite), getString(R.string.message_overwrite), getString(R.string.all_overwrite), getString(R.string.all_save_as_new), "", new ParameterizedRunnable() {
                    @Override
                    public void run() {
                        AppUtils.savePreference("PreferenceRemembered", parameter);
                        AppUtils.savePreference("PreferenceOverwriteOrSaveAsNew", Constants.ConstantOverwriteVideo);
                        startProcessingService();
                    }
                }, new ParameterizedRunnable() {
                    @Override
                    public void run() {
                        AppUtils.savePreference("PreferenceRemembered", parameter);
                        AppUtils.savePreference("PreferenceOverwriteOrSaveAsNew", Constants.ConstantSaveAsNew);
                        startProcessingService();
                    }
                }, null, true);
            } else {
                startProcessingService();
            }

        } else if (processingState == ProcessingState.Finished) {
            ((ProgressBar) findViewById(R.id.prgb)).setProgress(100);
            // A restored Finished state rebuilds the completed screen, because recreated views
            // start from the layout defaults.
            findViewById(R.id.btn_back).setVisibility(View.GONE);
            findViewById(R.id.btn_done).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_watch_and_share).setVisibility(View.VISIBLE);

            ExtendedFile outFile = new ExtendedFile(editMedia.OutputPath);
            ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.message_media_processing_complete), outFile.getFilenameWithoutExtensionAndSuffix()));

            // Same done behaviour as in showCompletion: leave through the interstitial if one is
            // loaded, and clear the processed notification.
            findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInterstitialOrFinish();
                    notificationHelper.cancelNotification(Constants.VideoProcessedNotificationId);
                }
            });
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored by ordinal and read back with values()[…], so the two must use the same enum
        // order.
        outState.putInt("serviceState", processingState.ordinal());
        outState.putSerializable("IntentData Remove WaterMark", editMedia);
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only replies sent through the PendingIntent from startProcessingService carry this
        // request code. The resultCode chooses the kind of report, and each case turns it into the
        // string form that onPostResume parses.
        if (requestCode == MediaProcessingService.notificationRequestCode) {
            switch (resultCode) {
                case 0:
                    // Finished is set right away so that later progress reports (case 2) cannot
                    // overwrite the success string before it is applied.
                    processingState = ProcessingState.Finished;
                    result = "success@c" + data.getStringExtra("RESULT");
                    break;
                case 1:
                    // onPostResume reads field 1 as the code, so a reply without one gets 0.
                    result = "error@" + data.getIntExtra("result_code", 0) + "@" + data.getStringExtra("RESULT");
                    break;
                case 2:
                    // Progress is kept as the double's text, for example 42.5 becomes "42.5". It
                    // is dropped once the job is finished.
                    if (processingState != ProcessingState.Finished)
                        result = String.valueOf(data.getDoubleExtra("RESULT", 0.0));
                    break;
                case 3:
                    result = data.getStringExtra("RESULT");
                    // "conversion_started" becomes "0", which onPostResume treats as a
                    // zero-progress tick. Any other text, such as "conversion_stopped", is kept as
                    // it is for onPostResume to match.
                    if (result.equals("conversion_started")) {
                        processingState = ProcessingState.Started;
                        result = "0";
                    }
                    break;
                case 5:
                    // With no code this yields "errorpostsample@". Splitting that on "@" drops the
                    // empty trailing field, so onPostResume reads code 0 and shows the generic
                    // problem dialog.
                    result = "errorpostsample@" + (data.hasExtra("result_code") ? data.getIntExtra("result_code", 0) : "");
                    break;
                case 6:
                    // This form has only two fields, so onPostResume reads both the code and the
                    // text from field 1.
                    result = "error@" + data.getIntExtra("result_code", 0);
            }


        }


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Results are only stored in onActivityResult and applied here, once the activity is
        // resumed and its views can be changed. Each branch either finishes the activity or resets
        // result (to "", or to null after success, whose screen hides the back button), so a
        // message is never applied twice.
        if (result != null) {
            // A hidden back button means no report has been applied on this screen yet. It is
            // shown together with the watch-and-share row, and both ads are loaded. This runs
            // before the branches below, so a success report still loads the ads, and
            // showCompletion then hides the back button again.
            if (!(findViewById(R.id.btn_back).getVisibility() == View.VISIBLE)) {
                findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_watch_and_share).setVisibility(View.VISIBLE);

                loadBannerAd();
            }

            // The order of these tests matters: "errorpostsample" also starts with "error", so it
            // must be matched before the general error branch.
            if (result.startsWith("success@")) {
                notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);

                showCompletion(result);
                result = null;
            } else if (result.startsWith("errorpostsample")) {
                notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);

                int errorCode = 0;
                // For example, "errorpostsample@12" yields code 12. A non-numeric field would make
                // parseInt throw.
                if (result.split("@").length > 1) {
                    errorCode = Integer.parseInt(result.split("@")[1].trim());
                }

                // Every dialog's OK action cancels the result and finishes the activity, so an
                // error always ends this screen once it is acknowledged.
                if (errorCode == VideoProcessingErrors.NoSpaceAvailableError) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, getString(R.string.error_title_in_sufficent_storage), getString(R.string.error_message_in_sufficent_storage), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else if (errorCode == VideoProcessingErrors.VideoDamagedError) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_corrupted_video), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_problematic_media), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                }

                // Clearing result keeps this dialog from being shown again on the next resume.
                // Finished also makes later progress reports be ignored.
                result = "";
                processingState = MediaProcessingActivity.ProcessingState.Finished;
            } else if (result.startsWith("error")) {
                notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);

                int errorCode = 0;
                if (result.split("@").length > 1) {
                    // For example, "error@7@no codec" gives code 7, and "error@7" (case 6) also
                    // gives 7.
                    errorCode = Integer.parseInt(result.split("@")[1].trim());
                }
                String error = result.split("@").length > 2 ? result.split("@")[2] : result.split("@")[1];
                error = error.trim();

                // Each known code picks its own message, and all of them cancel and finish on OK.
                // Any unlisted code, including 0, falls through to the generic processing error.
                if (errorCode == VideoProcessingErrors.InvalidVideoExtension) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_media_extension_error), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else if (errorCode == VideoProcessingErrors.CropSizeNotSupportedForEncoder) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_invalid_media), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else if (errorCode == VideoProcessingErrors.NoSpaceAvailableError) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, getString(R.string.error_title_in_sufficent_storage), getString(R.string.error_message_in_sufficent_storage), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else if (errorCode == VideoProcessingErrors.VideoDamagedError) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_corrupted_video), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else if (errorCode == VideoProcessingErrors.InputVideoNotFound) {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, getString(R.string.error_title_file_not_exist), getString(R.string.error_message_file_not_exist), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                } else {
                    DialogHelper.showAlertWithAction(MediaProcessingActivity.this, "", getString(R.string.error_message_processing_media), getString(R.string.all_ok), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            MediaProcessingActivity.this.finish();
                        }
                    });
                }

                result = "";
                processingState = MediaProcessingActivity.ProcessingState.Finished;
            } else if (result.equals("conversion_stopped")) {
                processingState = ProcessingState.Aborted;
                setResult(RESULT_CANCELED);
                MediaProcessingActivity.this.finish();
            } else if (result.length() > 0) {
                // The bar gets the truncated integer, while the text gets the full double. For
                // example, "42.7" sets the bar to 42 and formats 42.7 into the progress text.
                int value = (int) Double.parseDouble(result);
                if (value == 0) { // still initializing: show a tick count instead of progress
                    // The first zero-progress report shows 0, then the text updates on every 10th.
                    // For example, 30 reports show 3.
                    progressTicks++;
                    if (progressTicks % 10 == 0) {
                        ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.initializing_text), progressTicks / 10));
                    } else if (progressTicks == 1) {
                        ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.initializing_text), 0));
                    }
                } else if (value < 100) {
                    ((ProgressBar) findViewById(R.id.prgb)).setProgress(value);
                    ((TextView) findViewById(R.id.txt_progress_percent)).setText(String.format(getString(R.string.progress_text), Double.parseDouble(result)));
                } else { // finish
                    // Reaching 100 only marks the job finished. The completion screen waits for
                    // the success report, which carries the output path.
                    processingState = ProcessingState.Finished;
                }
                // Progress reports are consumed here, so the same value is not applied twice.
                result = "";
            }
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Only onAdClosed acts: it finishes the activity, so leaving through the done button
        // completes once the ad is dismissed. If the load fails, isLoaded stays false and
        // showInterstitialOrFinish finishes directly.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                MediaProcessingActivity.this.finish();
            }

            @Override
            public void onAdLeftApplication(){
            }

            @Override
            public void onAdFailedToLoad(int errorCode){
            }

            @Override
            public void onAdOpened(){
            }

            @Override
            public void onAdLoaded() {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void loadBannerAd(){
        // Pick the largest banner size that fits the holder (in dp, capped at 1200).
        FrameLayout adViewHolder = (FrameLayout) findViewById(R.id.ad_view_holder);
        if (adViewHolder != null) {
            // The size is measured when this is called. A holder that has not been laid out yet
            // measures 0×0 and gets the plain BANNER.
            int widthDp = (int) AppUtils.pxToDp(adViewHolder.getWidth(), MediaProcessingActivity.this);
            int heightDp = (int) AppUtils.pxToDp(adViewHolder.getHeight(), MediaProcessingActivity.this);

            if (heightDp > 1200) {
                heightDp = 1200;
            }
            if (widthDp > 1200) {
                widthDp = 1200;
            }

            AdView mAdView = new AdView(MediaProcessingActivity.this);

            // The first size that fits wins, in this order. For example, a 500×300 dp holder fails
            // the 728 width test and takes FULL_BANNER, even though MEDIUM_RECTANGLE would also
            // fit, and a 400×300 dp holder takes MEDIUM_RECTANGLE.
            if (widthDp > 728 && heightDp > 90) { // AdSize.LEADERBOARD 728x90
                mAdView.setAdSize(AdSize.LEADERBOARD);
            } else if (widthDp > 468 && heightDp > 60) { // AdSize.FULL_BANNER 468x60
                mAdView.setAdSize(AdSize.FULL_BANNER);
            } else if (widthDp > 300 && heightDp > 250) { // AdSize.MEDIUM_RECTANGLE 300x250
                mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            } else if (widthDp > 320 && heightDp > 100) { // AdSize.LARGE_BANNER 320x100
                mAdView.setAdSize(AdSize.LARGE_BANNER);
            } else {
                mAdView.setAdSize(AdSize.BANNER);    // AdSize.BANNER 320x50
            }

            mAdView.setAdUnitId("ca-app-pub-0000000000000000/2222222222");

            mAdView.loadAd(new AdRequest.Builder().build());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.CENTER;
            ((FrameLayout) findViewById(R.id.ad_view_holder)).addView(mAdView, lp);

            if (adViewHolder.getChildCount() > 0) adViewHolder.removeAllViews();
            adViewHolder.addView(mAdView);
            mAdView.loadAd(new AdRequest.Builder().build());
        }
        // The interstitial is requested here so that it can be ready by the time the done button
        // is pressed.
        loadInterstitialAd();


    }

    private void showInterstitialOrFinish() {
        // Showing an ad defers finish to onAdClosed. Without a loaded ad, the activity finishes at
        // once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    private void startProcessingService() {
        Intent notificationIntent = new Intent();
        // The service uses this PendingIntent to send its reports. They come back through
        // onActivityResult with this request code and the resultCode that names each report kind.
        PendingIntent pendingIntent = createPendingResult(MediaProcessingService.notificationRequestCode, notificationIntent, 0);


        Intent intent = new Intent(this, MediaProcessingService.class);
        intent.putExtra("IntentData Remove WaterMark", editMedia);

        // Entities data and the display size are forwarded only when the launching intent has
        // them, and the size defaults to 0 if only the data is present.
        if (getIntent().hasExtra("IntentDataEntitiesData")) {
            // Pass the entities data and display size on to the service
            intent.putExtra("IntentDataEntitiesData", getIntent().getSerializableExtra("IntentDataEntitiesData"));
            intent.putExtra("displayWidth", getIntent().getIntExtra("displayWidth", 0));
            intent.putExtra("displayHeight", getIntent().getIntExtra("displayHeight", 0));
        }

        intent.putExtra("pending_result", pendingIntent);

        startService(intent);
    }

    /**
     * Yes, while Paused (service not yet started), simply cancels and finishes. Otherwise it marks
     * the job Aborted and broadcasts the stop action, and the activity stays open until the
     * service answers with "conversion_stopped". No passes no action.
     */
    private void confirmStop() {
        DialogHelper.showOptionsAlert(this, getString(R.string.message_stop_media_process_title), getString(R.string.message_stop_media_processing), getString(R.string.all_yes), getString(R.string.all_no), "", new ParameterizedRunnable() {
            @Override
            public void run() {
                if (processingState == ProcessingState.Paused) {
                    setResult(RESULT_CANCELED);
                    MediaProcessingActivity.this.finish();
                } else {
                    processingState = ProcessingState.Aborted;
                    sendBroadcast(new Intent("org.solmemex.removewatermark.stopvideoprocessing"));
                }
            }
        }, null, null, false);
    }

    public void onShare(View sender) {
        // Sharing is allowed only at 100 progress, which is set only on the completion screen, so
        // OutputPath then points at the finished file.
        if (((ProgressBar) findViewById(R.id.prgb)).getProgress() >= 100) {
            // Each share button's tag holds a target package name, or "email" or "other" for
            // chooser-only sharing.
            String packageName = sender.getTag().toString().trim();
            Intent checkInstalled = getPackageManager().getLaunchIntentForPackage(packageName);

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

            sharingIntent.setType(editMedia.MediaType == Constants.MediaTypeImage ? "image/*" : "video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.solmemex.removewatermark.provider", new File(editMedia.OutputPath)));
            } else {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(editMedia.OutputPath)));
            }
            if (packageName.equals("email")) {
                // The email option switches the type to text/plain but still attaches the media
                // stream.
                sharingIntent.setType("text/plain");
                startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.all_send_email)), Constants.ShareMediaRequestCode);
            } else if (packageName.equals("other")) {
                startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.all_share_using)), Constants.ShareMediaRequestCode);
            } else if (checkInstalled != null) {
                sharingIntent.setPackage(checkInstalled.getPackage());
                startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.all_share_using)), Constants.ShareMediaRequestCode);
            } else {
                switch (sender.getTag().toString()) {
                    case "email":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Email"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.facebook.katana":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Facebook"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.twitter.android":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Twitter"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.whatsapp":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Whatsapp"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.instagram.android":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Instagram"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.google.android.youtube":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Youtube"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                    case "com.facebook.orca":
                        RemoveLogoApplication.getInstance().showToast(String.format(getString(R.string.message_not_installed), "Facebook"), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                        break;
                }
            }
        } else {
            RemoveLogoApplication.getInstance().showToast(getString(R.string.message_wait_for_process_to_complete), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
        }
    }

    public void onPlay(View sender) {
        // Same 100-progress gate as sharing, so playback only opens a finished file.
        if (((ProgressBar) findViewById(R.id.prgb)).getProgress() >= 100) {
            playMedia();
        } else {
            Toast.makeText(MediaProcessingActivity.this, getString(R.string.message_wait_for_process_to_complete), Toast.LENGTH_LONG).show();
        }
    }

    public void onReProcess(View sender) {
        if (((ProgressBar) findViewById(R.id.prgb)).getProgress() >= 100) {
            reProcess();
        } else {
            Toast.makeText(MediaProcessingActivity.this, getString(R.string.message_wait_for_process_to_complete), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the processed media to the caller so it can be edited again.
     */
    private void reProcess() {
        // Pointing EditingMedia.ContentPath at the output makes the next edit start from the
        // processed file. The caller tells this result apart by RESULT_REPROCESS.
        notificationHelper.cancelNotification(Constants.VideoProcessedNotificationId);

        Intent resultIntent = new Intent();
        editMedia.EditingMedia.ContentPath = editMedia.OutputPath;
        resultIntent.putExtra("IntentData Remove WaterMark", editMedia);

        setResult(Constants.RESULT_REPROCESS, resultIntent);
        finish();
    }

    private void playMedia() {
        try {
            Uri destinationUri = null;
            // From Android N on, a FileProvider URI is used. Older versions resolve the file
            // through GalleryUtils for its media type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                destinationUri = FileProvider.getUriForFile(MediaProcessingActivity.this, "com.solmemex.removewatermark.provider", new File(editMedia.OutputPath));
            } else {
                destinationUri = GalleryUtils.getMediaUri(MediaProcessingActivity.this, new File(editMedia.OutputPath), editMedia.MediaType);
            }

            // Each media type shows its own "no app available" alert when no viewer exists. Any
            // other MediaType opens nothing.
            if (editMedia.MediaType == Constants.MediaTypeVideo) {
                try {
                    AppUtils.startActivityChooser(MediaProcessingActivity.this, Intent.ACTION_VIEW, destinationUri, "video/*", getString(R.string.message_play_video_using), -1, null, getString(R.string.error_message_play_video_app_error), null);
                } catch (ActivityNotFoundException e) {
                    DialogHelper.showAlert(this, "", getString(R.string.error_message_video_play_not_available), null);
                }
            } else if (editMedia.MediaType == Constants.MediaTypeImage) {
                try {
                    AppUtils.startActivityChooser(MediaProcessingActivity.this, Intent.ACTION_VIEW, destinationUri, "image/*", getString(R.string.message_view_image_using), -1, null, getString(R.string.error_message_view_image_app_error), null);
                } catch (ActivityNotFoundException e) {
                    DialogHelper.showAlert(this, "", getString(R.string.error_message_image_view_app_not_available), null);
                }
            }
        } catch (ActivityNotFoundException e) {
            DialogHelper.showAlert(this, "", getString(R.string.error_message_video_play_not_available), getString(R.string.all_ok));
        }
    }

    private void showCompletion(String response) {
        ((ProgressBar) findViewById(R.id.prgb)).setProgress(100);
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.btn_done).setVisibility(View.VISIBLE);

        // The report is split on the literal "||##". For example, "success@c||##/out/a.mp4||##a"
        // gives the path "/out/a.mp4" in field 1 and the name "a" in field 2.
        String filePath = response.split("\\|\\|##")[1];

        String actualVideoFileName = "";
        try {
            // The displayed name comes from the original input path. The name the service sent is
            // used only if building that ExtendedFile throws.
            ExtendedFile oldFile = new ExtendedFile(editMedia.EditingMedia.ContentPath);
            actualVideoFileName = oldFile.getFilenameWithoutExtensionAndSuffix();
        } catch (Exception e) {
            actualVideoFileName = response.split("\\|\\|##")[2];
        }

        // Play, share and reprocess all read OutputPath, so it must now be the path the service
        // actually wrote.
        editMedia.OutputPath = filePath;

        Intent resultIntent = new Intent();
        // The key is the same one used for the model elsewhere, but here it carries the output
        // path as a String.
        resultIntent.putExtra("IntentData Remove WaterMark", filePath);
        setResult(RESULT_OK, resultIntent);

        // A running total of completed jobs is kept in preferences. For example, a stored 4
        // becomes 5.
        Integer processedVideos = (Integer) AppUtils.loadPreference("PreferenceTotalVideosConverted", 0);
        ++processedVideos;

        AppUtils.savePreference("PreferenceTotalVideosConverted", processedVideos);
        // Formatting with the US locale keeps the message's number formatting the same on every
        // device locale.
        String successMessage = String.format(AppUtils.getLocaleUS(), getString(R.string.message_media_processing_complete), actualVideoFileName);

        ((TextView) findViewById(R.id.txt_progress_percent)).setText(successMessage);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationHelper.cancelNotification(Constants.VideoProcessedNotificationId);
                showInterstitialOrFinish();
            }
        });
    }

    /**
     * The order is saved by ordinal, so adding or reordering values changes how a saved state is
     * read back.
     */
    private enum ProcessingState {
        Paused, Started, Finished, Aborted
    }
}
