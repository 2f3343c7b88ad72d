// Stand-in for StartApp's StartAppAd: a load completes later on the main looper, a show uses the
// loaded ad up and logs it, and the lifecycle calls are logged; no network and no ad content.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class StartAppAd extends Ad {
    private static final String TAG = "StartAppAd";
    private boolean loaded;

    public StartAppAd(Context context) {
    }

    /**
     * Always calls onReceiveAd; onFailedToReceiveAd is never called here, though real loads can
     * fail.
     */
    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onReceiveAd(this);
        });
    }

    /**
     * Displays nothing, unlike the real one; returns true once per completed load.
     */
    public boolean showAd() {
        if (!loaded) return false;
        loaded = false;
        Log.i(TAG, "ad shown");
        return true;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }
}
