/*
 * Keeps the privacy consent in the app's SharedPreferences, with an in-memory copy that
 * PrivacyPolicyActivity checks before any SDK setup.
 */
package com.game.iesdk;

import android.content.Context;
import android.content.SharedPreferences;

public class IESdkUtil {
    private static final String PREFS_NAME = "iesdk";
    private static final String KEY_PRIVACY_CONSENT = "privacy_consent";
    private static final IESdkUtil INSTANCE = new IESdkUtil();

    private boolean privacyConsent;

    public static IESdkUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return GameApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean restorePrivacyConsent() {
        privacyConsent = preferences().getBoolean(KEY_PRIVACY_CONSENT, false);
        return privacyConsent;
    }

    public boolean acceptPrivacyPolicy() {
        // The commit result decides whether the Agree button proceeds or asks for a retry.
        boolean saved = preferences().edit().putBoolean(KEY_PRIVACY_CONSENT, true).commit();
        if (saved) {
            privacyConsent = true;
        }
        return saved;
    }

    public void clearPrivacyConsent() {
        preferences().edit().remove(KEY_PRIVACY_CONSENT).commit();
        privacyConsent = false;
    }

    public boolean hasPrivacyConsent() {
        return privacyConsent;
    }
}
