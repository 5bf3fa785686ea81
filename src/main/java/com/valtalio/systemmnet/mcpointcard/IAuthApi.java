/*
 * Declares the Retrofit calls the app makes to its API server, each returning a Call that the
 * caller runs and whose reply body becomes the named model class. createAuth sends an AuthModel as
 * the request body. getUser, editphonesend_api and getUserBalance take an Authorization header
 * string that the caller builds. The other calls are form posts or queries used during sign-up,
 * with no header.
 */
package com.valtalio.systemmnet.mcpointcard;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The API server's calls, relative to MainApplication.api_url.
 */
public interface IAuthApi {
    /**
     * The same AuthModel type is both body and reply, so its credential fields go out and its
     * token fields are filled from the answer.
     */
    @POST("oauth/token")
    Call<AuthModel> createAuth(@Body AuthModel authModel);

    /**
     * Both flags are integers: MainActivity sends 0 and 0 first, and 1 and 0 when the card has not
     * yet started.
     */
    @GET("api/user")
    Call<UserModel> getUser(@Header("Authorization") String authHeader,
                            @Query("starttouseapp") Integer starttouseapp,
                            @Query("forcerefresh") Integer forcerefresh);

    @FormUrlEncoded
    @POST("api/checkemail")
    Call<CheckResultModel> checkemail(@Field("email") String email);

    @GET("api/constantlist")
    Call<ConstantModel> constantList();

    /**
     * The reply is decoded into a plain String-to-String map, not a model class, and is narrowed
     * by the prefecture code.
     */
    @GET("api/arealist")
    Call<Map<String, String>> areaList(@Query("prefecture_code") String prefecture_code);

    @FormUrlEncoded
    @POST("api/createappuser")
    Call<CreateUserResultModel> createAppUser(@Field("email") String email,
                                              @Field("password") String password,
                                              @Field("name") String name,
                                              @Field("yearofbirth") String yearofbirth,
                                              @Field("sex") String sex,
                                              @Field("prefecture") String prefecture,
                                              @Field("userlocation") String userlocation,
                                              @Field("phone") String phone);

    @FormUrlEncoded
    @POST("api/editphonesend")
    Call<SendSMSResultModel> editphonesend_api(@Header("Authorization") String authHeader,
                                               @Field("phone") String phone,
                                               @Field("sms") String sms,
                                               @Field("type") String type,
                                               @Field("action") String action);

    @GET("api/userbalance")
    Call<CheckBalanceResultModel> getUserBalance(@Header("Authorization") String authHeader,
                                                 @Query("type") Integer type);
}
