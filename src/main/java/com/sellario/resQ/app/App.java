package com.sellario.resQ.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.sellario.resQ.Database.DbHelper;

/**
 * The application: shared preferences, the database and the Volley queue that every screen and service uses.
 */
public class App extends Application {

    /** Key of the setting that names the server to use ("http://host:port"); when set, every request goes there. */
    public static final String SERVER_ADDRESS = "ServerAddress";

    public static boolean Debug = false;
    public static boolean deviceinuse = false;
    public static String USERID;
    public static String DEVICEID;
    public static SharedPreferences myPref;
    public static DbHelper mDBHandler;

    private static Context appContext;
    private static AppPreferences pref;
    private static RequestQueue volleyQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        myPref = getSharedPreferences("CreateUser", MODE_PRIVATE);
        pref = new AppPreferences(myPref);
        mDBHandler = new DbHelper(this);
        volleyQueue = null;
        FacebookSdk.sdkInitialize(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AppPreferences getPref() {
        return pref;
    }

    public static synchronized RequestQueue getVolleyQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(appContext, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return toServer(originalUrl, pref.getString(SERVER_ADDRESS));
                }
            }));
        }
        return volleyQueue;
    }

    /** Swaps the scheme, host and port of a URL for those of the server setting, when it is set; the path stays. */
    static String toServer(String url, String server) {
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
