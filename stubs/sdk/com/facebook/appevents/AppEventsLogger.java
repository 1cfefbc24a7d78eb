// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    /** App events are not sent anywhere by the stand-in. */
    public static void activateApp(Context context) {
    }
}
