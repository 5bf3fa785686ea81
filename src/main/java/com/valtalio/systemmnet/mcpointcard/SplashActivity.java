/*
 * Routes the app at launch. Without a stored access token it opens MainActivity at once; otherwise
 * it checks the token through ReqeustServer and waits for onRequestFinished. Only status 3 leads
 * to HomeActivity, while -1, 1 and 2 all lead to MainActivity. Each path finishes this Activity,
 * so Back does not return to it.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class SplashActivity extends BaseActivity implements RequestUserListener {
    private ReqeustServer requestServer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadFileValues runs first because the token check below reads access_token and
        // token_type.
        loadFileValues();
        if (requestServer == null) {
            requestServer = new ReqeustServer();
            requestServer.registerCallback(this);
        }

        // アクセストークンがある場合は、トークンの認証をして、認証完了していればホーム画面を、完了していなければロイン画面に遷移、トークンがない場合はログイン画面に遷移。
        if (access_token == null || access_token.isEmpty()) {
            // アクセストークンがない場合
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            return;
        }
        // apiで検証
        requestServer.getUserInfo(token_type, access_token, 0, 0);
    }

    @Override
    public void onRequestFinished(int nStatus, String errmsg) {
        if (nStatus == 3)   // 認証完了
        {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
            finish();
        }
        else
        {
            // ログイン画面に戻る
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }
}
