// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
// what a shown ad reports.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
