/*
 * Checks the email address typed on this screen with the server. Only a code of "ok" opens
 * PasswordActivity, with the address passed as the "email" extra. A progress bar shows while the
 * request runs. A server error appears in a dialog with the server's message. A failed request or
 * a non-2xx response shows a connection toast and leaves the user here to try again.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class EmailActivity extends AppCompatActivity implements View.OnClickListener{

    Button btnNext;
    EditText editTextTextEmailAddress;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        btnNext = (Button)findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.progressBarEmail);
        // Hidden until a check is in progress.
        progressBar.setVisibility(View.GONE);

        editTextTextEmailAddress = (EditText) findViewById(R.id.editTextTextEmailAddress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.buttonNext:
                // The address is sent exactly as typed, and the server's answer decides whether
                // the flow goes on.
                String email = editTextTextEmailAddress.getText().toString();
                checkEmail(email);

                break;
        }
    }

    private void checkEmail(String email)
    {
        progressBar.setVisibility(View.VISIBLE);
        // Returns at once, and each outcome below hides the progress bar again.
        MainApplication.apiManager.checkEmail(email, new Callback<CheckResultModel>() {
            @Override
            public void onResponse(Call<CheckResultModel> call, Response<CheckResultModel> response) {
                // body() is null for a non-2xx response, which is reported like a failure.
                CheckResultModel res = response.body();
                // runOnUiThread runs the block immediately when already on the UI thread and posts
                // it otherwise.
                EmailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if(res == null){
                    // Reuses onFailure so a non-2xx reply gets the same toast; hiding the progress
                    // bar a second time changes nothing.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Anything other than "ok", a missing code included, is shown as an error with the
                // server message.
                if(!"ok".equals(res.code))
                {
                    // Because the dialog is not cancelable, the user must tap Ok. The button only
                    // closes the dialog, so the screen stays for another try.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EmailActivity.this);
                    builder.setTitle("エラー！");
                    builder.setMessage(res.msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                    return;
                }

                EmailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent= new Intent(EmailActivity.this, PasswordActivity.class);
                        // PasswordActivity receives the email captured from checkEmail's
                        // parameter, not a fresh read of the text field.
                        intent.putExtra("email", email);
                        startActivity(intent);
                    }
                });


            }

            @Override
            public void onFailure(Call<CheckResultModel> call, Throwable t) {
                // Any transport failure shows the same connection message.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EmailActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });
    }

}
