// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Nothing to set up: the stand-in keeps no connection. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
