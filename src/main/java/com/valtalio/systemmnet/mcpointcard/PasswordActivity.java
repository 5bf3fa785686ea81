/*
 * Second sign-up screen: it checks only that a password was typed, then starts ReginfoActivity
 * carrying that password and the email extra this screen was opened with. The email is passed on
 * unchanged, so a missing extra reaches ReginfoActivity as null.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Second sign-up step: takes the password and opens ReginfoActivity with the email and password.
 */
public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {

    EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        editTextPassword = (EditText) findViewById(R.id.editTextTextPassword);
        findViewById(R.id.buttonPasswordNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPasswordNext:
                String password = editTextPassword.getText().toString();
                // Only emptiness is checked here, so any non-empty text, even a single space, is
                // accepted.
                if (password.isEmpty()) {
                    Toast.makeText(this, "パスワードを入力してください。", Toast.LENGTH_LONG).show();
                    return;
                }
                // This screen is not finished, so it stays beneath ReginfoActivity on the back
                // stack.
                Intent intent = new Intent(PasswordActivity.this, ReginfoActivity.class);
                intent.putExtra("email", getIntent().getStringExtra("email"));
                intent.putExtra("password", password);
                startActivity(intent);
                break;
        }
    }
}
