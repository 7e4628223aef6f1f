/*
 * The manifest's application. It keeps itself as the app context that IESdkUtil and the
 * channel SDK setup use.
 */
package com.game.iesdk;

import android.app.Application;
import android.content.Context;

import com.vivo.sdk.VivoSignInSdk;

public class GameApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static void InitSdk() {
        VivoSignInSdk.init(context);
    }
}
