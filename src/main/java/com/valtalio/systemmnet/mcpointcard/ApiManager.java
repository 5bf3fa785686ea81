/*
 * Wraps a Retrofit client for the app's server. One shared instance builds an implementation of
 * the IAuthApi interface from MainApplication.api_url with Gson conversion, and each public method
 * creates the matching call and enqueues it. Every method returns at once, and callers get the
 * result only through the Callback they pass. The service object sits in a static field that all
 * callers share.
 */
package com.valtalio.systemmnet.mcpointcard;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {
    private static ApiManager apiManager = null;

    /**
     * Static and set by the constructor, so it is shared by every caller of getInstance.
     */
    private static IAuthApi service;

    /**
     * Private, so getInstance is the only way to build the Retrofit client.
     */
    private ApiManager(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MainApplication.api_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(IAuthApi.class);
    }

    public static ApiManager getInstance(){
        // The first call builds the client, and every later call returns the same instance.
        if(apiManager == null){
            apiManager = new ApiManager();
        }
        return apiManager;
    }

    public void createAuth(AuthModel authModel, Callback<AuthModel> callback){
        Call<AuthModel> call = service.createAuth(authModel);
        // enqueue sends the request in the background. Both successful and HTTP error responses go
        // to onResponse, and transport errors go to onFailure.
        call.enqueue(callback);
    }

    public void getUser(String authHeader, Integer start, Integer end, Callback<UserModel> callback)
    {
        Call<UserModel> call = service.getUser(authHeader, start, end);
        call.enqueue(callback);
    }

    public void checkEmail(String email, Callback<CheckResultModel> callback)
    {
        Call<CheckResultModel> call = service.checkemail(email);
        call.enqueue(callback);
    }

    public void constantList(Callback<ConstantModel> callback)
    {
        Call<ConstantModel> call = service.constantList();
        call.enqueue(callback);
    }

    public void areaList(String prefecture_code, Callback<Map<String, String>> callback)
    {
        Call<Map<String, String>> call = service.areaList(prefecture_code);
        call.enqueue(callback);
    }

    public void createAppUser(String email, String password, String name, String yearofbirth, String sex, String prefecture, String userlocation, String phone, Callback<CreateUserResultModel> callback)
    {
        Call<CreateUserResultModel> call = service.createAppUser(email, password, name, yearofbirth, sex, prefecture, userlocation, phone);
        call.enqueue(callback);
    }

    public void editphonesend_api(String authHeader, String phonenumber1, String phonenumber2, String phonenumber3, String phonenumber4, Callback<SendSMSResultModel> callback)
    {
        Call<SendSMSResultModel> call = service.editphonesend_api(authHeader, phonenumber1, phonenumber2, phonenumber3, phonenumber4);
        call.enqueue(callback);
    }

    public void getUserBalance(String authHeader, Callback<CheckBalanceResultModel> callback)
    {
        // The second service argument is always 1, so callers supply only the authorization
        // header.
        Call<CheckBalanceResultModel> call = service.getUserBalance(authHeader, 1);
        call.enqueue(callback);
    }
}
