/*
 * Base class for screens that keep the user's login. It locks the screen to portrait, ignores the
 * Back button, and keeps the token values and the login email in one private SharedPreferences
 * file named LoginToken. saveLoginToken, saveLoginUserInfo and clearLoginToken write that file,
 * and loadFileValues copies its entries into the public fields. The fields change only when
 * loadFileValues is called, not when the file is written.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class BaseActivity extends AppCompatActivity {

    /**
     * These five fields are filled only by loadFileValues and hold what the file contained at that
     * call.
     */
    public String token_type;
    public Long expires_in;
    public String access_token;
    public String refresh_token;
    public String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Left empty, so Back does nothing on screens that do not override it.
     */
    @Override
    public void onBackPressed() {

    }

    public boolean isNullOrEmpty(String value)
    {
        if(value == null || value.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * The view with this id must exist in the current layout and be a TextView, or the cast or
     * setText throws.
     */
    public void setTextViewText(int id, String text)
    {
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
    }

    public void saveLoginToken(String token_type, long expires_in, String access_token, String refresh_token)
    {
        SharedPreferences pref = getSharedPreferences("LoginToken", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token_type", token_type);
        editor.putLong("expires_in", expires_in);
        editor.putString("access_token", access_token);
        editor.putString("refresh_token", refresh_token);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following loadFileValues already sees them.
        editor.apply();
    }

    /**
     * Overwrites the four token entries instead of removing them and leaves email in place, so
     * loadFileValues reads the same defaults as before any token was saved.
     */
    public void clearLoginToken()
    {
        SharedPreferences pref = getSharedPreferences("LoginToken", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token_type", "");
        editor.putLong("expires_in", 0);
        editor.putString("access_token", "");
        editor.putString("refresh_token", "");
        editor.apply();
    }

    public void saveLoginUserInfo(String email)
    {
        SharedPreferences pref = getSharedPreferences("LoginToken", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public void loadFileValues()
    {
        SharedPreferences pref = getSharedPreferences("LoginToken", Context.MODE_PRIVATE);
        token_type = pref.getString("token_type", "");
        // A missing entry reads as 0 here and as an empty string for the text entries.
        expires_in = pref.getLong("expires_in", 0);
        access_token = pref.getString("access_token", "");
        refresh_token = pref.getString("refresh_token", "");
        email = pref.getString("email", "");
    }

}
