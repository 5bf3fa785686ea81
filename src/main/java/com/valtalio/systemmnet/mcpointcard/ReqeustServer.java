/*
 * Checks a stored token against the user endpoint and reports one of four statuses to the single
 * registered RequestUserListener. registerCallback must be called before getUserInfo, because
 * every outcome ends in requestNotify.onRequestFinished. On a successful check, the token and the
 * returned card and phone fields are copied into MainApplication's static fields.
 * TelnumberActivity later reads those fields for the phone number and the authorization header.
 */
package com.valtalio.systemmnet.mcpointcard;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

class ReqeustServer {
    private RequestUserListener requestNotify;

    public ReqeustServer() {
    }

    public void registerCallback(RequestUserListener requestNotify) {
        this.requestNotify = requestNotify;
    }

    public void getUserInfo(final String token_type, final String access_token, Integer starttouseapp, Integer forcerefresh) {

        // The header value is the type and token joined by one space; for example, token_type
        // "Bearer" and access_token "abc" give "Bearer abc".
        String authorizationInfo = token_type + " " + access_token;

        MainApplication.apiManager.getUser(authorizationInfo, starttouseapp, forcerefresh, new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                UserModel userModel = response.body();
                // A non-2xx response has no body and is reported like a failure (status -1).
                if (userModel == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                int nRespCode = userModel.errcode() == null ? 1 : userModel.errcode();
                // A nonzero or missing errcode reports status 1 with the server message and leaves
                // the stored tokens untouched.
                if (nRespCode != 0)
                {
                    // error
                    requestNotify.onRequestFinished(1, userModel.errmsg());
                    return;
                }

                // 認証情報をMainApplicationに保持
                MainApplication.access_token = access_token;
                MainApplication.token_type = token_type;
                MainApplication.appcardnumber = userModel.appcardnumber();
                MainApplication.number = userModel.number();
                MainApplication.appcardexpiretime = userModel.appcardexpiretime();
                MainApplication.appcardstarted_at = userModel.appcardstarted_at();
                MainApplication.phone = userModel.phone();
                MainApplication.phonestatus = userModel.phonestatus();

                // 認証完了
                if (MainApplication.appcardstarted_at != null && !MainApplication.appcardstarted_at.isEmpty()) {

                    requestNotify.onRequestFinished(3, "");
                }
                else
                    requestNotify.onRequestFinished(2, "");
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                requestNotify.onRequestFinished(-1, "");
                return;
            }
        });

    }

}
