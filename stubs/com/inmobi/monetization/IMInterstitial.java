/* Stand-in for the InMobi ad SDK's IMInterstitial: the real SDK can't be had here, and no ad is
   fetched or drawn. Loading always succeeds (reported on the main thread); showing reports the
   ad screen as shown and at once dismissed. */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {

    private final Activity activity;
    private final String appId;
    private IMInterstitialListener listener;

    /**
     * Both arguments go unused here; the real SDK fetches ads for appId.
     */
    public IMInterstitial(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialLoaded(IMInterstitial.this);
                }
            }
        });
    }

    public void show() {
        if (listener != null) {
            listener.onShowInterstitialScreen(this);
            listener.onDismissInterstitialScreen(this);
        }
    }
}
