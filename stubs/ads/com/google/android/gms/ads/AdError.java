// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
// an ad that could not show.
package com.google.android.gms.ads;

public class AdError {
}
