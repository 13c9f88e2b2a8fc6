// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
// the SDK's start-up result.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
