// Stand-in for AdMob's AdRequest (Google Mobile Ads SDK), not the real library.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
