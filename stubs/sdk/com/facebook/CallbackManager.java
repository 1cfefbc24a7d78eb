// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** The stand-in delivers login results straight to the registered callback, so no result is handled here. */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
