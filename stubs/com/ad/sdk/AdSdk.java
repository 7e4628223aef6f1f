/*
 * Stand-in for the ad SDK, which is outside code. It counts and logs each init.
 */
package com.ad.sdk;

import android.content.Context;
import android.util.Log;

public class AdSdk {
    public static int initCount;

    public static void init(Context context) {
        initCount++;
        Log.i("AdSdk", "init");
    }
}
