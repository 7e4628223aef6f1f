/*
 * Stand-in for the phone's HMS Core express-splash service, which is outside code. It keeps the
 * last enableUserInfo value it was given and logs it.
 */
package com.huawei.hms.ads;

import android.util.Log;

public class HmsCoreExSplashService extends ExSplashService.Stub {
    public Boolean enableUserInfo;

    @Override
    public void enableUserInfo(boolean enable) {
        enableUserInfo = enable;
        Log.i("HmsCoreExSplashService", "enableUserInfo=" + enable);
    }
}
