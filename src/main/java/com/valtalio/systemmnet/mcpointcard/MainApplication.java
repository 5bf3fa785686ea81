package com.valtalio.systemmnet.mcpointcard;

import android.app.Application;

/**
 * Holds the API client and the logged-in user's values that the screens share.
 */
public class MainApplication extends Application {
    /**
     * Static fields, shared by every screen. They last until the process ends and are not saved by
     * this class.
     */
    public static String api_url;
    public static ApiManager apiManager;

    // 認証情報
    public static String access_token;
    public static String token_type;

    // ユーザー情報
    public static String appcardnumber;
    public static String number;
    public static String appcardexpiretime;
    public static String appcardstarted_at;
    public static String phone;
    /**
     * Integer, so it can be null before any user info is read.
     */
    public static Integer phonestatus;

    @Override
    public void onCreate() {
        super.onCreate();
        // The server's address is a setting (res/values/strings.xml), read before the first
        // ApiManager is built.
        api_url = getString(R.string.api_url);
        apiManager = ApiManager.getInstance();
    }
}
