/*
 * Runs the login screen, where a tap on the login button or an intent from ReginfoActivity after
 * sign-up starts a login. The typed email and password go to the token call through
 * MainApplication.apiManager. With a token in the reply, it saves the token and email, reloads the
 * stored values and asks ReqeustServer for the user, passing token_type and access_token.
 * onRequestFinished then opens HomeActivity, repeats the request with the card-start flag set, or
 * shows a toast.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen: gets a token for the email and password, stores it, then checks the user with
 * ReqeustServer and opens HomeActivity once the card is started.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, RequestUserListener {
    private ReqeustServer requestServer;
    EditText editTextEmail;
    EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editTextEmail = (EditText) findViewById(R.id.editTextLoginEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextLoginPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.buttonSignup).setOnClickListener(this);

        // The listener is registered before login() can run, since the post-sign-up path below
        // calls login() within this same onCreate.
        requestServer = new ReqeustServer();
        requestServer.registerCallback(this);

        // 保存したメールアドレスを表示
        loadFileValues();
        editTextEmail.setText(email);

        // 新規登録の後は、登録したメールアドレスとパスワードでそのままログイン
        Intent intent = getIntent();
        // Only an intent marked as coming from ReginfoActivity fills both fields from its id and
        // pass extras and logs in at once. equals is called on the literal, so a missing extra
        // simply skips this branch.
        if ("ReginfoActivity".equals(intent.getStringExtra("fromActivity"))) {
            editTextEmail.setText(intent.getStringExtra("id"));
            editTextPassword.setText(intent.getStringExtra("pass"));
            login();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
                login();
                break;
            case R.id.buttonSignup:
                startActivity(new Intent(MainActivity.this, EmailActivity.class));
                break;
        }
    }

    private void login() {
        final String strEmail = editTextEmail.getText().toString();
        String strPassword = editTextPassword.getText().toString();
        // Both fields must be non-empty before any request goes out; otherwise a toast is shown
        // and nothing is sent.
        if (isNullOrEmpty(strEmail) || isNullOrEmpty(strPassword)) {
            SingleToast.show(this, "メールアドレスとパスワードを入力してください。", Toast.LENGTH_LONG);
            return;
        }

        MainApplication.apiManager.createAuth(new AuthModel(strEmail, strPassword), new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                AuthModel res = response.body();
                // A refused email or password comes back as an error status without a body.
                if (res == null || isNullOrEmpty(res.access_token)) {
                    SingleToast.show(MainActivity.this, "メールアドレスまたはパスワードが正しくありません。", Toast.LENGTH_LONG);
                    return;
                }
                // Saving comes before loadFileValues, so the values read back and passed to
                // getUserInfo are the ones just received. The saved email is what onCreate puts in
                // the field on a later visit.
                saveLoginToken(res.token_type, res.expires_in, res.access_token, res.refresh_token);
                saveLoginUserInfo(strEmail);
                loadFileValues();
                // The first user request passes 0 for both flags; whether the card must be started
                // is learned from the status that comes back.
                requestServer.getUserInfo(token_type, access_token, 0, 0);
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                // Only a call that got no reply at all lands here; a refused login arrives in
                // onResponse instead.
                SingleToast.show(MainActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onRequestFinished(int nStatus, String errmsg) {
        switch (nStatus) {
            case 3:     // 認証完了
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                // finish() removes the login screen, so Back from home does not return to it.
                finish();
                break;
            case 2:     // カード未開始: カードを開始して再取得
                // Repeats the request with starttouseapp set to 1; its answer comes back through
                // this same method.
                requestServer.getUserInfo(token_type, access_token, 1, 0);
                break;
            case 1:     // エラー
                SingleToast.show(this, errmsg, Toast.LENGTH_LONG);
                break;
            // Any status not handled above, such as -1, is shown as a connection failure.
            default:    // 通信失敗
                SingleToast.show(this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG);
                break;
        }
    }
}
