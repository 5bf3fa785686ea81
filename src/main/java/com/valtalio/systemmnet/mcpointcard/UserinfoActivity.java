/*
 * Shows a user-info screen whose four buttons are all handled by the single onClick. Return closes
 * the screen. Each of the other three opens a fixed web page through an ACTION_VIEW intent, which
 * Android hands to whichever installed app can view that address, usually a browser.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class UserinfoActivity extends BaseActivity  implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        Button buttonreturn = (Button) findViewById(R.id.btnReturn);
        buttonreturn.setOnClickListener(this);

        Button btnPointhistory = (Button) findViewById(R.id.btnPointhistoryLink);
        btnPointhistory.setOnClickListener(this);
        Button btnMall = (Button) findViewById(R.id.btnMallLink);
        btnMall.setOnClickListener(this);
        Button btnPhone = (Button) findViewById(R.id.btnPhoneLink);
        btnPhone.setOnClickListener(this);


    }

    public void onClick(View v){

        // Dispatches on the clicked view's id. Every button registered in onCreate has a case
        // here, and any other id matches no case and does nothing.
        switch (v.getId()){
            case R.id.btnReturn:
                finish();
                break;
            case R.id.btnPointhistoryLink:
                // The page opens in another app, and this activity stays on its back stack because
                // finish is not called.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/mypage/pointhistory"));
                startActivity(intent);
                break;
            case R.id.btnMallLink:
                Intent intent_mall = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/malls"));
                startActivity(intent_mall);
                break;
            case R.id.btnPhoneLink:
                Intent intent_phone = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/mypage/editphonecode"));
                startActivity(intent_phone);
                break;
        }
    }


}
