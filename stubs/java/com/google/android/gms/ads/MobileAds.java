// Stand-in for AdMob's MobileAds (Google Mobile Ads SDK), not the real library: no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "ads not available, app id " + applicationId);
    }
}
