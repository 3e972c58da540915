// Stand-in for the Facebook SDK, which can't be had here: the members the app calls, each setting logged.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("FacebookSdk", "setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i("FacebookSdk", "setAdvertiserIDCollectionEnabled " + enabled);
    }
}
