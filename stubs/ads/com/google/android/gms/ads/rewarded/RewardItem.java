// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
// a granted reward.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
