/*
 * Shows a star rating bar and a text box, and turns the rating into one of two paths. A rating of
 * four or more copies any typed text to the clipboard, records the launch time and opens the app's
 * store page with startActivityForResult. onActivityResult then marks the review as submitted only
 * if the store stayed open long enough. A lower rating shows a progress indicator, blocks further
 * taps, and after three seconds thanks the user, finishes and marks the review submitted. The
 * launch time survives recreation through the saved instance state.
 */
package org.solmemex.removewatermark.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solmemex.removewatermark.R;

import java.util.Date;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.util.AppUtils;

public class ReviewAppActivity extends AppCompatActivity {

    /**
     * Wall-clock milliseconds when the store page was launched, zero until then; onActivityResult
     * overwrites it with the elapsed time.
     */
    private long reviewStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_app);
        // Restores the launch time so that a recreation while the store page is in front still
        // measures the whole visit.
        if (savedInstanceState != null) reviewStartTime = savedInstanceState.getLong("reviewStartTime");
        setupViews();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("reviewStartTime", reviewStartTime);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 622 is the request code passed to startActivityForResult in the high-rating path; any
        // other result is ignored and the activity stays open.
        if (requestCode == 622) {
            // A zero launch time means no launch was recorded, so nothing is saved, but the
            // activity still finishes.
            if (reviewStartTime > 0) {
                // Example: a launch at 1,000,000 ms and a return at 1,015,000 ms give 15,000,
                // which passes the check below.
                reviewStartTime = (new Date()).getTime() - reviewStartTime;
                // Count the review as submitted only if the store was open for more than 10 seconds
                if (reviewStartTime > 10000)
                {
                    AppUtils.savePreference("PreferenceReviewSubmitted", true);
                }
            }
            // Finishes whether or not the visit counted.
            finish();
        }
    }
    private void setupViews()
    {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        // Layer 2, the progress layer, gets the accent color, and layers 0 and 1 get the neutral
        // color, so only the selected stars stand out.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        tintDrawable(stars.getDrawable(2), ContextCompat.getColor(ReviewAppActivity.this,R.color.colorAccent));
        tintDrawable(stars.getDrawable(1), ContextCompat.getColor(ReviewAppActivity.this,R.color.alto));
        tintDrawable(stars.getDrawable(0), ContextCompat.getColor(ReviewAppActivity.this,R.color.alto));



       findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               finish();
           }
       });

        findViewById(R.id.rl_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The rating is read at tap time, so zero stars or anything below four falls into
                // the low-rating branch.
                float rating = ((RatingBar) findViewById(R.id.rating_bar)).getRating();

                if(rating >= 4) {
                    String edText = ((EditText) findViewById(R.id.txt_quick_complements_hint)).getText().toString().trim();
                    // Empty or whitespace-only text is not copied and no toast is shown, but the
                    // store still opens.
                    if(edText.trim().length()>0) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("app_review", edText));
                        RemoveLogoApplication.getInstance().showToast(getString(R.string.review_copied_for_playstore_paste_text), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                    }
                    // Stamped just before launch so the elapsed time in onActivityResult covers
                    // the whole store visit.
                    reviewStartTime = (new Date()).getTime();
                    try {
                        // The market scheme opens the store app directly; if no activity handles
                        // it, the catch shows an error toast and the screen stays open.
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())), 622);
                    } catch (ActivityNotFoundException e) {
                        RemoveLogoApplication.getInstance().showToast("Play store is not installed", Constants.ToastTypeError, Toast.LENGTH_LONG);
                    }
                }
                else
                {
                    findViewById(R.id.pb_submitting_review).setVisibility(View.VISIBLE);
                    // Clearing the listener stops repeated taps from scheduling more delayed
                    // finishes.
                    findViewById(R.id.rl_review).setOnClickListener(null);
                    // Posted on the application's main handler with a 3000 ms delay, and nothing
                    // removes this callback afterwards.
                    RemoveLogoApplication.getInstance().mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            RemoveLogoApplication.getInstance().showToast(getString(R.string.thanks_for_review_text), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                            finish();
                            AppUtils.savePreference("PreferenceReviewSubmitted", true);
                        }
                    }, 3000);

                }

            }
        });

    }

    /**
     * API 21 and up use DrawableCompat tinting, and older versions use a color filter in SRC_IN
     * mode, which keeps the drawable's shape and replaces its color.
     */
    private void tintDrawable(Drawable drawable, @ColorInt int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
