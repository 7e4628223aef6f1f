/*
 * Stand-in for the vivo channel's sign-in SDK, which is outside code. It records each call the
 * game makes and logs it.
 */
package com.vivo.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VivoSignInSdk {
    private static final String TAG = "VivoSignInSdk";
    public static final List<String> calls = new ArrayList<>();

    public static void onPrivacyAgreed(Activity activity) {
        record("onPrivacyAgreed");
    }

    public static void init(Context context) {
        record("init");
    }

    private static void record(String call) {
        calls.add(call);
        Log.i(TAG, call);
    }
}
