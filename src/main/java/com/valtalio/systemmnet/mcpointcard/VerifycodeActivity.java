/*
 * Confirms a phone number by a code sent over SMS, with a 60-second countdown that keeps the
 * Resend button disabled. Resend and Verify both go through editphonesend_api. That method calls
 * MainApplication.apiManager with an authorization string built from token_type, a space and
 * access_token. A resend passes the phone from the launching intent's "phone" extra and type "1".
 * A verify passes the typed code and action "1". A successful verify returns RESULT_OK with extra
 * verify_result=ok and closes. The countdown ticks on a java.util.Timer thread and posts each
 * display update to the UI thread.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class VerifycodeActivity extends AppCompatActivity implements View.OnClickListener {

    Button buttonResend;
    Button buttonVerifycode;
    Button buttonCancel;
    EditText editTextNumber;
    ProgressBar progressBarVerify;
    TextView textViewSeconds;
    /**
     * Seconds left in the countdown. starttimer and stoptimer reset it to 60, the timer thread
     * decrements it, and UI-thread runnables read it.
     */
    Integer time_cnt;
    /**
     * The current countdown timer. Each starttimer call assigns a new one; stoptimer and onDestroy
     * cancel whichever is assigned.
     */
    Timer timer1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifycode);


        buttonResend = (Button) findViewById(R.id.buttonResend);
        buttonResend.setOnClickListener(this);
        buttonVerifycode =  (Button) findViewById(R.id.buttonVerifycode);
        buttonVerifycode.setOnClickListener(this);
        editTextNumber =  (EditText) findViewById(R.id.editTextNumber);
        textViewSeconds =  (TextView) findViewById(R.id.textViewSeconds);
        progressBarVerify = (ProgressBar) findViewById(R.id.progressBarVerify);
        progressBarVerify.setVisibility(View.GONE);
        buttonCancel = (Button) findViewById(R.id.buttonCancelVerify);
        buttonCancel.setOnClickListener(this);


        // The countdown starts as soon as the screen opens, so Resend stays disabled for the first
        // 60 seconds.
        starttimer();
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.buttonResend:
                Log.d("buttonResend=","buttonResend");
                Intent intent = getIntent();
                // The screen has no phone input, so a resend depends on the caller having put the
                // number in the "phone" extra.
                String phoneNum = intent.getStringExtra("phone");
                Log.d("phoneNum=",phoneNum);
                // Empty sms and action with type "1" mark this as a resend. Because action is
                // empty, the callback takes its resend branch on success.
                editphonesend_api(MainApplication.token_type + " " + MainApplication.access_token,phoneNum , "","1","");
                // Restarting the countdown disables Resend again and resets the display to a fresh
                // 60 seconds.
                starttimer();
                break;
            case R.id.buttonCancelVerify:
                finish();
                break;
            case R.id.buttonVerifycode:
                String phonechkcode = editTextNumber.getText().toString();
                Log.d("phonechkcode=", phonechkcode);
                // Codes shorter than five characters are rejected locally with no request. For
                // example, "1234" only shows a toast, while "12345" is sent.
                if (phonechkcode.length()<5){
                    Toast.makeText(this, "正しく認証コードを入力してください", Toast.LENGTH_LONG).show();
                }
                else{
                    // Action "1" tells the callback that a zero errcode means verification is
                    // complete.
                    editphonesend_api(MainApplication.token_type + " " + MainApplication.access_token,"" , phonechkcode,"", "1");
                }
                break;

        }

    }


    /**
     * Shows the progress bar before the request; every onResponse path and onFailure hide it again.
     */
    private void editphonesend_api(String token,String phone, String sms, String type, final String action)
    {
        progressBarVerify.setVisibility(View.VISIBLE);
        // action is final so the anonymous callback can still read it when the response arrives.
        MainApplication.apiManager.editphonesend_api(token,phone,sms,type,action , new Callback<SendSMSResultModel>() {
            @Override
            public void onResponse(Call<SendSMSResultModel> call, Response<SendSMSResultModel> response) {
                Log.d("constantModel=", "constantList Response-1");
                SendSMSResultModel result = response.body();
                // A non-2xx or empty response has no body and is reported like a failure.
                if (result == null){
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An errcode of 0 means the server accepted the request. Any other value shows the
                // server's errmsg instead.
                if (result.errcode==0){
                    // Only the verify path passes "1" here. A resend passes "", so it reaches the
                    // else branch and the screen stays open.
                    if (action.equals("1")){
                        Toast.makeText(VerifycodeActivity.this,"認証完了しました", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.putExtra("verify_result", "ok");
                        // The result must be set before finish so that the caller receives
                        // verify_result=ok.
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        Toast.makeText(VerifycodeActivity.this,"認証コードを再送しました。", Toast.LENGTH_LONG).show();
                    }

                    VerifycodeActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                }

                            });
                }else {
                    progressBarVerify.setVisibility(View.GONE);
                    Toast.makeText(VerifycodeActivity.this, result.errmsg, Toast.LENGTH_LONG).show();
                }
                // Runs after both the success and the error branch, so the progress bar is hidden
                // whatever the errcode.
                VerifycodeActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressBarVerify.setVisibility(View.GONE);
                            }

                        });
            }

            @Override
            public void onFailure(Call<SendSMSResultModel> call, Throwable t) {
                Log.d("constantModel=", "異常が発生しました");
                Log.d("constantModel=",t.toString());
                progressBarVerify.setVisibility(View.GONE);
                Toast.makeText(VerifycodeActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });


    }
    /**
     * Resets the count to 60, disables Resend, then schedules a tick every 1000 ms with no initial
     * delay.
     */
    private void starttimer(){
        time_cnt = 60;
        buttonResend.setEnabled(false);
        //カウントダウン
        timer1 = new Timer();
        timer1.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                // Trace: the first tick at 0 ms shows 59, and the sixtieth tick shows 0. The
                // sixty-first tick finds 0 and takes the else branch, which enables Resend and
                // stops the timer about 60 seconds after the start.
                if (time_cnt>0){
                    time_cnt--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own background thread, and views may
                            // only be changed on the UI thread, so each update is posted there.
                            textViewSeconds.setText(time_cnt.toString());
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewSeconds.setText("0");
                            buttonResend.setEnabled(true);
                            // Cancelling here stops further ticks; otherwise the else branch would
                            // repeat every second.
                            stoptimer();
                        }
                    });

                }
            }
        },0, 1000);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is not needed once the screen is gone.
        timer1.cancel();
    }

    private void stoptimer(){
        // Resets the count so that the next starttimer cycle begins from a full 60.
        time_cnt = 60;
        timer1.cancel();
    }



}
