/*
 * Shows the image at the intent's data URI, decoded at the size of the image view once layout has
 * measured it. A banner ad is then placed at the top of the surface container. A missing URI or a
 * decode failure shows a try-again toast, and back always closes with RESULT_OK.
 */
package org.solmemex.removewatermark.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solmemex.removewatermark.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import org.solmemex.removewatermark.util.BitmapUtils;
import org.solmemex.removewatermark.util.AppUtils;

/**
 * Image preview activity
 * Directly loads image from the image URI
 */
public class ImagePreviewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_image_preview);

        if (getImageUri() != null) {
            // Decoding waits for the first layout pass, because before it the view's measured size
            // is 0 and there would be no target size.
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        View view = findViewById(R.id.image_view);
                        final Uri imageUri = getImageUri();

                        //remove listener
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself on its first call so the decode runs
                            // only once. The shorter removal method only exists from Jelly Bean,
                            // so older versions use the deprecated name.
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // The measured size of the image view becomes the target size, and it is
                        // passed to decodeScaled as height then width.
                        int imageWidth = view.getMeasuredWidth();
                        int imageHeight = view.getMeasuredHeight();

                        ((ImageView) findViewById(R.id.image_view)).setImageBitmap(BitmapUtils.decodeScaled(imageUri, view.getContext(), imageHeight, imageWidth));
                        // The ad is shown only after a successful decode. An IOException leaves
                        // the view empty, shows no banner and says so as a missing URI does.
                        showAdBanner();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ImagePreviewActivity.this, R.string.message_try_again, Toast.LENGTH_LONG).show();
                    }
                }
            };
            findViewById(R.id.image_view).getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } else {
            Toast.makeText(ImagePreviewActivity.this, R.string.message_try_again, Toast.LENGTH_LONG).show();
        }
    }

    private Uri getImageUri() {
        return getIntent().getData();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK whether or not the image was shown.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Tablets get the wider leaderboard size and other devices the standard banner.
     */
    private void showAdBanner() {
        final AdView mAdBanner = new AdView(ImagePreviewActivity.this);
        if (AppUtils.isTablet(this))
            mAdBanner.setAdSize(AdSize.LEADERBOARD);
        else mAdBanner.setAdSize(AdSize.BANNER);
        mAdBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000003");

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdBanner.loadAd(adRequest);

        // The ad spans the container's width with a small gap below it.
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adParams.bottomMargin = (int) getResources().getDimension(R.dimen.spacing_tiny);
        LinearLayout surfaceContainer = (LinearLayout) findViewById(R.id.frm_surface_container);

        // An ad already at index 0 is replaced, so the container never holds two banners.
        if (surfaceContainer.getChildCount() > 0 && surfaceContainer.getChildAt(0) instanceof AdView) {
            surfaceContainer.removeViewAt(0);
        }
        surfaceContainer.addView(mAdBanner, 0, adParams);
    }
}
