/*
 * Shows one centered toast at a time. The static mToast holds the last toast shown, and each call
 * cancels it before showing the new text.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class SingleToast {

    private static Toast mToast;

    public static void show(Context context, String text, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
