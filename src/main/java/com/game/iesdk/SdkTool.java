/*
 * Sets up the ad SDK once per process, after privacy consent.
 */
package com.game.iesdk;

import android.content.Context;

import com.ad.sdk.AdSdk;

public class SdkTool {
    private static boolean adsInitialized;

    public static void initAdsIfNeeded(Context context) {
        if (adsInitialized) {
            return;
        }
        AdSdk.init(context);
        adsInitialized = true;
    }
}
