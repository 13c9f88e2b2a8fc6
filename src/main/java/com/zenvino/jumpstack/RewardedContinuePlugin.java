/*
 * Lets the web layer run one rewarded ad at a time and learn whether its reward was granted. The
 * pending call, the showing and earned flags and the load timeout are shared state. show and
 * cancel post to the main thread, and timer and initialisation work return to it through the
 * main-looper handler. Each pending call is settled through finish, which ignores calls that are
 * no longer pending, so a late timeout, load result or dismissal cannot settle a call twice or
 * touch a newer one.
 */
package com.zenvino.jumpstack;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

// Shows a rewarded ad and resolves with whether the reward was earned.
@CapacitorPlugin(name = "RewardedContinue")
public class RewardedContinuePlugin extends Plugin {
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";

    /**
     * This posts to the main looper, so the timeout and the post-initialisation step run on the
     * same thread as show and cancel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the call being served, non-null from show until finish; every callback compares
     * against it before acting.
     */
    private PluginCall pending;
    private boolean initialized;
    /**
     * Becomes true once ad.show is called, after which cancel and the timeout leave the ad alone.
     */
    private boolean showing;
    /**
     * Set by the reward callback and read by finish when the ad is dismissed.
     */
    private boolean earned;
    private Runnable loadTimeout;

    @PluginMethod
    public void show(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A second show while one is pending is rejected without disturbing the first.
            if (pending != null) {
                call.reject("An ad is already opening.");
                return;
            }
            pending = call;
            earned = false;
            showing = false;
            // If no ad has appeared after 45 seconds, the call fails. Once showing is set the
            // timeout does nothing, and onAdLoaded removes it anyway.
            loadTimeout = () -> {
                if (pending == call && !showing) {
                    finish(call, "No ad available. Check your internet connection and try again.");
                }
            };
            handler.postDelayed(loadTimeout, 45000L);

            if (initialized) {
                loadAd(call);
                return;
            }
            // First use: limit ads to G-rated content and initialise the SDK off the main thread.
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build();
            MobileAds.setRequestConfiguration(configuration);
            // initialize runs on a new thread, and its completion is posted back to the handler.
            // If the call was settled in the meantime, pending no longer matches and no ad loads,
            // but initialized is still set for the next show.
            new Thread(() -> MobileAds.initialize(getContext(), (InitializationStatus status) -> handler.post(() -> {
                initialized = true;
                if (pending == call) loadAd(call);
            }))).start();
        });
    }

    private void loadAd(final PluginCall call) {
        RewardedAd.load(
                getContext(),
                TEST_UNIT,
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        // finish ignores this if the timeout or cancel has already settled the
                        // call.
                        finish(call, "No ad available right now. Check your connection and try again.");
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        // A load that completes after the call was settled is discarded, and the
                        // ad is never shown.
                        if (pending != call) return;
                        handler.removeCallbacks(loadTimeout);
                        // ad.show needs a live activity, so a finishing or destroyed one rejects
                        // the call instead.
                        if (getActivity().isFinishing() || getActivity().isDestroyed()) {
                            finish(call, "Return to the game and try again.");
                            return;
                        }
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Dismissal resolves with earned, which is true only if the reward
                                // callback fired before it.
                                finish(call, null);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                                finish(call, "The ad could not open. Please try again.");
                            }
                        });
                        showing = true;
                        ad.show(getActivity(), (RewardItem item) -> {
                            if (pending == call) earned = true;
                        });
                    }
                });
    }

    /**
     * pending is cleared before the call is settled, so the web side can call show again right
     * away. earned is reset after it has been copied into the result.
     */
    private void finish(PluginCall call, String error) {
        if (pending != call) return;
        if (loadTimeout != null) handler.removeCallbacks(loadTimeout);
        pending = null;
        showing = false;
        if (error != null) {
            call.reject(error);
        } else {
            JSObject result = new JSObject();
            result.put("earned", earned);
            call.resolve(result);
        }
        earned = false;
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Cancelling during a load resolves the pending call with earned false, since no
            // reward can arrive before the ad shows. An ad already on screen is left to finish,
            // and the cancel call itself resolves in every case.
            if (pending != null && !showing) finish(pending, null);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Queued timeouts are dropped first, then any open call is rejected so the web side is not
        // left waiting.
        handler.removeCallbacksAndMessages(null);
        if (pending != null) finish(pending, "The game was closed. Start a new run.");
    }
}
