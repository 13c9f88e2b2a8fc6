// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
// an ad that could not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
