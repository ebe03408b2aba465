package com.sellario.resQ.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Names shared by the screens, the service and the server.
 */
public class Constants {

    public static final String version = "1.0";

    public static final String LOGIN_TYPE = "LoginType";
    public static final String LOGIN_NONE = "None";
    public static final String LOGIN_GOOGLE = "Google";
    public static final String LOGIN_FACEBOOK = "FaceBook";

    public static final String TRACKER_OPCODE = "Tracker";
    public static final String NEW_VERSION_AVAILABLE = "NewVersionAvailable";

    /** The ResQ button UUID whose presses also go out by SMS when the network is down (first of R.array.ServiceUUID). */
    public static final String SMS_DEFAULT_UUID = "A10E1FC2-69B3-4078-ABC1-BAF116858019";

    public static void hidetheAndroidSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
