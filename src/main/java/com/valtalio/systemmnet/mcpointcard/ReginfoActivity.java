/*
 * Collects profile details for a new account whose email and password arrive with the starting
 * Intent, then submits them through MainApplication.apiManager. onCreate fetches the constant
 * lists once and fills the year, sex and prefecture spinners. Picking a prefecture fetches its
 * areas and refills the area spinner. The spinner listeners write each choice into the str*
 * fields, where "選択" means nothing chosen yet. onClick reads the two text fields, runs checkInput
 * and calls createUser only if every check passes; on success MainActivity is opened with the same
 * credentials.
 */
package com.valtalio.systemmnet.mcpointcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ReginfoActivity extends AppCompatActivity
        implements View.OnClickListener{
    Spinner spinnerYear;
    Spinner spinnerSex;
    Spinner spinnerPref;
    Spinner spinnerArea;
    /**
     * A single adapter field is reused for every spinner and replaced each time a list is built,
     * so it only refers to the most recently built list.
     */
    ArrayAdapter adapter;
    Button btnCreateUser;
    EditText editTextTextNickname;
    EditText editTextPhoneTel;
    CheckBox checkBoxPolicy;
    Button buttonPolicy;
    String strName;
    /**
     * strYear holds the year label exactly as shown, while strSex holds "0" or "1" and strPref_id
     * and strUserlocation_id hold map keys. Each one stays "選択" until a real choice is made.
     */
    String strYear;
    String strSex;
    String strPref_id;
    String strUserlocation_id;
    String strPhone;
    /**
     * email and password come from the Intent extras "email" and "password". They are sent
     * unchanged to createAppUser and passed on to MainActivity as "id" and "pass".
     */
    String email;
    String password;
    ProgressBar progressBarReg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reginfo);

        spinnerYear = (Spinner)findViewById(R.id.spinnerYear);
        spinnerSex = (Spinner)findViewById(R.id.spinnerSex);
        spinnerPref = (Spinner)findViewById(R.id.spinnerPref);
        spinnerArea = (Spinner)findViewById(R.id.spinnerArea);
        editTextTextNickname = (EditText)findViewById(R.id.editTextTextNickname);
        editTextPhoneTel = (EditText)findViewById(R.id.editTextPhoneTel);
        checkBoxPolicy = (CheckBox)findViewById(R.id.checkBoxPolicy);

        btnCreateUser = (Button)findViewById(R.id.buttonCreateUser);
        btnCreateUser.setOnClickListener(this);
        buttonPolicy = (Button)findViewById(R.id.buttonPolicy);
        buttonPolicy.setOnClickListener(this);

        progressBarReg = (ProgressBar)findViewById(R.id.progressBarReg);
        progressBarReg.setVisibility(View.GONE);


        // These placeholders are what checkInput rejects, so a user who never touches a spinner
        // cannot submit. strName and strPhone are overwritten from the text fields on each click.
        strName = "";
        strYear = "選択";
        strSex = "選択";
        strPref_id = "選択";
        strUserlocation_id = "選択";
        strPhone = "";

        Intent intent= getIntent();
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");

        // The spinners stay empty until the constants request returns a body. If it fails,
        // constantList only shows a toast, and the form cannot pass checkInput because no year,
        // sex or prefecture can be chosen.
        this.constantList(new MyCallback() {
            @Override
            public void onSuccess(Object object) {
                // ここでspinerに作成
                final ConstantModel res = (ConstantModel)object;

                // Yearの作成
                List<String> strArray = new ArrayList<>();
                // Position 0 is the placeholder in every spinner, so item i of the server list
                // appears at position i + 1.
                strArray.add("選択");
                for(String d: res.yearlist){
                    strArray.add(d);
                }

                adapter = new ArrayAdapter<String>(ReginfoActivity.this, android.R.layout.simple_spinner_dropdown_item, strArray);
                spinnerYear.setAdapter(adapter);
                spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String item = (String)adapterView.getAdapter().getItem(position);
                        // The label itself is stored, so choosing the placeholder row sets strYear
                        // back to "選択", which checkInput rejects.
                        strYear = item;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // 性別の作成
                List<String> strArraySex = new ArrayList<>();
                strArraySex.add("選択");
                for(String s: res.sexlist){
                    strArraySex.add(s);
                }

                adapter = new ArrayAdapter<String>(ReginfoActivity.this, android.R.layout.simple_spinner_dropdown_item, strArraySex);
                spinnerSex.setAdapter(adapter);
                spinnerSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String item = (String)adapterView.getAdapter().getItem(position);
                        // Only these two labels map to a code: "男性" gives "0" and "女性" gives "1".
                        // Any other label, the placeholder included, leaves the choice unset.
                        if(item.equals("男性")){
                            strSex = "0";
                        }else if(item.equals("女性")){
                            strSex = "1";
                        }else{
                            strSex = "選択";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // 都道府県の作成
                List<String> pref = new ArrayList<>();
                pref.add("選択");
                // Only the labels of preflist are shown, in the map's iteration order; the id is
                // recovered later by matching the selected label.
                for(String p: res.preflist.values()){
                    pref.add(p);
                }

                adapter = new ArrayAdapter<String>(ReginfoActivity.this, android.R.layout.simple_spinner_dropdown_item, pref);
                spinnerPref.setAdapter(adapter);
                spinnerPref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String item = (String)adapterView.getAdapter().getItem(position);
                        strPref_id = "選択";
                        // An area of the earlier prefecture no longer counts.
                        strUserlocation_id = "選択";
                        // This is a reverse lookup by label: with preflist {"p1": "A"}, choosing A
                        // sets strPref_id to "p1". If two ids share a label, the first one met in
                        // iteration wins, and the placeholder matches none and stays "選択".
                        for(Map.Entry<String, String> e : res.preflist.entrySet()){
                            if(e.getValue().equals(item)){
                                strPref_id = e.getKey();
                                break;
                            }
                        }

                        // The placeholder at position 0 loads no areas, but the area spinner keeps
                        // whatever list it had before.
                        if(position > 0){
                            // Each real selection sends a new request. Responses are applied in
                            // the order they arrive, so the one applied last decides which areas
                            // the spinner shows.
                            areaList(strPref_id, new MyCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    // The result is used as a raw Map from area id to label, as
                                    // areaList delivers it.
                                    Map areares = (Map)object;

                                    List<String> areas = new ArrayList<>();
                                    areas.add("選択");
                                    for(Object s: areares.values() ){
                                        areas.add((String)s);
                                    }

                                    adapter = new ArrayAdapter<String>(ReginfoActivity.this, android.R.layout.simple_spinner_dropdown_item, areas);
                                    // Setting a new adapter and listener replaces the previous
                                    // prefecture's list. The listener closes over this areares, so
                                    // its lookups only match this prefecture's areas.
                                    spinnerArea.setAdapter(adapter);
                                    spinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                            String item = (String)adapterView.getAdapter().getItem(position);
                                            strUserlocation_id = "選択";
                                            // This is the same reverse lookup as for prefectures.
                                            // An unmatched label, such as the placeholder, leaves
                                            // strUserlocation_id at "選択".
                                            for(Object oe: areares.entrySet()) {
                                                Map.Entry<String, String> e = (Map.Entry<String, String>)oe;
                                                if(e.getValue().equals(item)){
                                                    strUserlocation_id = e.getKey();
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
                                }

                                @Override
                                public void onError(String errMsg) {

                                }
                            });

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


            }

            @Override
            public void onError(String errMsg) {

            }
        });
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            // Text fields are read only here, while the spinner values were already stored by
            // their listeners.
            case R.id.buttonCreateUser:
                // ユーザーの作成、データ検証
                strName = editTextTextNickname.getText().toString();
                strPhone = editTextPhoneTel.getText().toString();

                Log.d("create_user", strName);
                Log.d("create_user", strYear);
                Log.d("create_user", strSex);
                Log.d("create_user", strPref_id);
                Log.d("create_user", strUserlocation_id);
                Log.d("create_user", strPhone);
                Log.d("create_user", email);

                if(this.checkInput()){
                    this.createUser();
                }
                break;
            case R.id.buttonPolicy:
                // 利用規約を表示
                Uri uri = Uri.parse("https://service.example/policy"); //ウェブページのURL
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows the progress bar, then submits all fields; on "OK" it opens MainActivity with the same
     * email and password so login can continue there, otherwise it shows a message.
     */
    private void createUser(){
        // The bar stays visible until one of the callbacks below hides it.
        progressBarReg.setVisibility(View.VISIBLE);

        // apiを呼び出し
        MainApplication.apiManager.createAppUser(
                this.email, this.password, this.strName, this.strYear, this.strSex, this.strPref_id,
                this.strUserlocation_id, this.strPhone,
                new Callback<CreateUserResultModel>(){

                    @Override
                    public void onResponse(Call<CreateUserResultModel> call, Response<CreateUserResultModel> response) {
                        Log.d("constantModel=", "constantList Response-1");
                        // エラー判定: a non-2xx response has no body
                        if(response.body() != null && response.body().status.equals("OK")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This Activity is not finished, so backing out of
                                    // MainActivity returns to the filled form. "fromActivity"
                                    // marks in the extras where the request came from.
                                    Intent mainIntent = new Intent(ReginfoActivity.this, MainActivity.class);
                                    mainIntent.putExtra("id", email);
                                    mainIntent.putExtra("pass", password);
                                    mainIntent.putExtra("fromActivity", "ReginfoActivity");
                                    startActivity(mainIntent);
                                    progressBarReg.setVisibility(View.GONE);
                                }
                            });
                        }
                        else {
                            // This branch covers both a missing body and any status other than
                            // "OK". The same fixed message is shown in both cases.
                            Toast.makeText(ReginfoActivity.this, "ユーザー登録に失敗しました。", Toast.LENGTH_LONG).show();
                            progressBarReg.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onFailure(Call<CreateUserResultModel> call, Throwable t) {
                        Log.d("constantModel=", "異常が発生しました");
                        Log.d("constantModel=", t.toString());

                        // onFailure is reached on transport errors, while a non-2xx reply goes
                        // through onResponse and its else branch.
                        Toast.makeText(ReginfoActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarReg.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one toast appears per
     * tap. For example, with an empty nickname and no year chosen, only the nickname message
     * shows. The phone number is not checked.
     */
    private boolean checkInput(){
        // nameチェック
        if(this.strName.isEmpty()){
            Toast.makeText(this, "ニックネームを入力してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        if(this.strYear.equals("選択")){
            Toast.makeText(this, "出生年を選択してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        if(this.strSex.equals("選択")){
            Toast.makeText(this, "性別を選択してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        if(this.strPref_id.equals("選択")){
            Toast.makeText(this, "都道府県を選択してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        // Choosing a prefecture resets the area, so the user must pick an area again after every
        // prefecture change.
        if(this.strUserlocation_id.equals("選択")){
            Toast.makeText(this, "アリアを選択してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        if(!checkBoxPolicy.isChecked()){
            Toast.makeText(this, "利用規約を同意してください。", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Fetches the constant lists and calls callback.onSuccess with the ConstantModel only when the
     * response has a body. callback.onError is never called from here, so errors end in the toast
     * in onFailure.
     */
    private void constantList(final MyCallback callback){

        Log.d("constantModel=", "constantList start");
        // apiを呼び出し
        MainApplication.apiManager.constantList(new Callback<ConstantModel>(){

            @Override
            public void onResponse(Call<ConstantModel> call, Response<ConstantModel> response) {
                Log.d("constantModel=", "constantList Response-1");

                ConstantModel res = response.body();
                Log.d("constantModel=", "constantList Response-2");
                // A non-2xx response has no body and is reported like a failure.
                if(res == null){
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.d("constantModel=", res.toString());

                callback.onSuccess(res);

            }
            @Override
            public void onFailure(Call<ConstantModel> call, Throwable t) {
                Log.d("constantModel=", "異常が発生しました");
                Log.d("constantModel=", t.toString());

                Toast.makeText(ReginfoActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Fetches the areas under parentAreaId as an id-to-label map; like constantList, callback is
     * only called on a response with a body.
     */
    private void areaList(String parentAreaId, final MyCallback callback){

        Log.d("areaList=", "areaList start");

        // apiを呼び出し
        MainApplication.apiManager.areaList(parentAreaId, new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {

                Log.d("constantModel=", "areaList Response-1");

                Map<String, String> res = response.body();
                Log.d("areaList=", "areaList Response-2");
                if(res == null){
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("areaList=", res.toString());

                callback.onSuccess(res);
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                Log.d("areaList=", "異常が発生しました");
                Log.d("areaList=", t.toString());

                Toast.makeText(ReginfoActivity.this, "異常が発生しました、WIFIの接続を確認の上ログインし直してください。", Toast.LENGTH_LONG).show();
            }
        });
    }


}
