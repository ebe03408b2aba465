// Stand-in for the sign-in SDK's app-events logger: there is no analytics here, so it records nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
