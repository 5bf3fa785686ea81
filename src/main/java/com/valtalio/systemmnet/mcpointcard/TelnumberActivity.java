/*
 * Lets a signed-in user enter a phone number and request an SMS code for it. The field is
 * prefilled from MainApplication.phone, and the request is authorized with
 * MainApplication.token_type and access_token as stored by ReqeustServer. When the server answers
 * with errcode 0, the screen hands over to VerifycodeActivity with the number and closes.
 * Otherwise it shows the server message or a network error and stays open for another try.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

//　Phone番号登録画面
public class TelnumberActivity extends AppCompatActivity
        implements View.OnClickListener{
    Button buttonSendCode;
    Button buttonCancel;
    EditText editTextPhone;
    ProgressBar progressBarSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_telnumber);

        buttonSendCode = (Button)findViewById(R.id.buttonSendCode);
        buttonSendCode.setOnClickListener(this);
        editTextPhone = (EditText)findViewById(R.id.editTextPhone);
        // Calling setText with a null phone shows an empty field.
        editTextPhone.setText(MainApplication.phone);

        progressBarSend = (ProgressBar)findViewById(R.id.progressBarSend);
        progressBarSend.setVisibility(View.GONE);
        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View view){
       switch(view.getId()){
        case R.id.buttonSendCode:
            // 電話番号入力チェック
            // SMSを送信、ローディングビューを表示
            String phoneNum = editTextPhone.getText().toString();
            Log.d("phoneNum=", phoneNum);
            // Only the length is checked: "0901234567" (10 characters) is rejected and
            // "09012345678" (11) passes. There is no upper limit and no digit check here.
            if(phoneNum.length() < 11){
                Toast.makeText(TelnumberActivity.this,
                        "正しく電話番号を入力してください", Toast.LENGTH_LONG).show();
                return;
            }
            // The header is built the same way as in ReqeustServer.getUserInfo: type and token
            // joined by one space.
            this.editphonesend_api(MainApplication.token_type + " " + MainApplication.access_token, phoneNum);
            break;
        case R.id.buttonCancel:
            finish();
            break;
       }

    }

    // SMS送信
    private void editphonesend_api(String authorizationInfo, final String phoneNum){

        // The bar is hidden again in every callback path, after a success as well as after an
        // error.
        progressBarSend.setVisibility(View.VISIBLE);
        // apiを呼び出し
        MainApplication.apiManager.editphonesend_api(
                authorizationInfo, phoneNum, "", "1", "",
                new Callback<SendSMSResultModel>(){

                    @Override
                    public void onResponse(Call<SendSMSResultModel> call, Response<SendSMSResultModel> response) {
                        Log.d("constantModel=", "constantList Response-1");

                        final SendSMSResultModel result = response.body();
                        // A non-2xx response has no body and is reported like a failure.
                        if(result == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // Only errcode 0 means the code was sent; any other value keeps this
                        // screen open and shows result.errmsg.
                        if(result.errcode == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(TelnumberActivity.this, VerifycodeActivity.class);
                                    intent.putExtra("phone", phoneNum);
                                    // FLAG_ACTIVITY_FORWARD_RESULT passes this Activity's result
                                    // target on to VerifycodeActivity, so a result set there
                                    // reaches the Activity that started this screen. finish() then
                                    // takes this screen off the back stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        else{
                            Toast.makeText(TelnumberActivity.this, result.errmsg, Toast.LENGTH_LONG).show();
                        }

                        // This runs after either branch, so the bar is hidden even when the
                        // success branch has already scheduled the switch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarSend.setVisibility(View.GONE);
                            }
                        });
                    }
                    @Override
                    public void onFailure(Call<SendSMSResultModel> call, Throwable t) {
                        Log.d("constantModel=", "異常が発生しました");
                        Log.d("constantModel=", t.toString());

                        Toast.makeText(TelnumberActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarSend.setVisibility(View.GONE);
                            }
                        });
                    }
                });

    }
}
