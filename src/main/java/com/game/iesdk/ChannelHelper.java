/*
 * Passes channel events on to the channel's (vivo) sign-in SDK.
 */
package com.game.iesdk;

import android.app.Activity;

import com.vivo.sdk.VivoSignInSdk;

public class ChannelHelper {
    public static void onPrivacyAgreed(Activity activity) {
        VivoSignInSdk.onPrivacyAgreed(activity);
    }
}
