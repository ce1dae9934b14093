/*
 * Declares the Retrofit HTTP endpoints for the account and media back end, and each one returns an
 * RxJava Observable, so the request only runs when it is subscribed. Most replies come wrapped in
 * BaseEntity around a per-call data type; get3DImg yields its body as a plain String and
 * getUpdateUrl an UpDateJson directly. Calls that need a signed-in user pass app_id and token as
 * query parameters, while the form-encoded calls send their fields, or a caller-built map, in the
 * request body.
 */
package com.melrovo.mdisplay.api;

import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.CancelResult;
import com.melrovo.mdisplay.bean.CaptchaCodeResult;
import com.melrovo.mdisplay.bean.ChangePwdResult;
import com.melrovo.mdisplay.bean.GetImgResult;
import com.melrovo.mdisplay.bean.LoginResult;
import com.melrovo.mdisplay.bean.LoginStatus;
import com.melrovo.mdisplay.bean.PostPwdResult;
import com.melrovo.mdisplay.bean.PutUserResult;
import com.melrovo.mdisplay.bean.RegistResult;
import com.melrovo.mdisplay.bean.RegisterStatus;
import com.melrovo.mdisplay.bean.SendImgResult;
import com.melrovo.mdisplay.bean.UpDateJson;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.bean.VideoData;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The path is relative, so it resolves against the Retrofit base URL; the image id, width and
     * height all travel as string query parameters.
     */
    @GET("api/feed/media/3dimage")
    Observable<String> get3DImg(@Query("media_3dimage_id") String type,
                                @Query("width") String width,
                                @Query("height") String height
    );
    // 获取视频Url
    @GET("https://app-server.example/api/feed/media/stream")
    Observable<BaseEntity<VideoData>> getVideoUrl(@Query("video_id") String type,
                                                  @Query("ts") long ts,
                                                  @Query("sign") String sign,
                                                  @Query("key") String key
    );

    /**
     * An absolute URL overrides the base URL for this call; ts, sign and key are supplied by the
     * caller, and nothing here builds the signature.
     */
    @GET("https://app-server.example/api/update.json")
    Observable<UpDateJson> getUpdateUrl(@Query("ts") long ts,
                                                       @Query("sign") String sign,
                                                       @Query("key") String key);

    @FormUrlEncoded
    @POST("api/captcha/sms")
    Observable<BaseEntity<CaptchaCodeResult>> getcaptcharesult(@Field("phone_number") String phone_number);

    @GET("api/account/is_signup")
    Observable<BaseEntity<RegisterStatus>> getRegisterStatus(@Query("phone_number") String phone_number);

    @GET("api/account/is_login")
    Observable<BaseEntity<LoginStatus>> getLoginStatus(@Query("app_id") String app_id,
                                                       @Query("token") String token
    );

    /**
     * Retrofit turns each map entry into a form field; a null key or value in the map makes
     * Retrofit reject the request.
     */
    @FormUrlEncoded
    @POST("api/account/signup")
    Observable<BaseEntity<RegistResult>> getRegisterresult(@FieldMap Map<String,String> map);

    @FormUrlEncoded
    @POST("api/account/login")
    Observable<BaseEntity<LoginResult>> getLoginResult(@FieldMap Map<String,String> map);

    @GET("api/account/info")
    Observable<BaseEntity<User_Info>> getUserInfo(@Query("app_id") String app_id,
                                                  @Query("token") String token
    );

    /**
     * PUT with a form body; no fields are added here, so the map must carry everything the server
     * needs, credentials included.
     */
    @FormUrlEncoded
    @PUT("api/account/info")
    Observable<BaseEntity<PutUserResult>> putUserResult(@FieldMap Map<String,String> map);

    @FormUrlEncoded
    @PUT("api/account/portrait")
    Observable<BaseEntity<SendImgResult>> sendImgResult(@FieldMap Map<String,String> map);

    @GET("api/account/portrait")
    Observable<BaseEntity<GetImgResult>> getImgResult(@Query("app_id") String app_id,
                                                      @Query("token") String token
    );

    /**
     * Uses the same path and method as postPwd; this one takes any fields from a map, while
     * postPwd fixes three: phone_number, captcha_code and user_password.
     */
    @FormUrlEncoded
    @POST("api/account/password")
    Observable<BaseEntity<ChangePwdResult>> changePwdResult(@FieldMap Map<String,String> map);

    @FormUrlEncoded
    @POST("api/account/password")
    Observable<BaseEntity<PostPwdResult>> postPwd(@Field("phone_number") String phone_number,
                                                  @Field("captcha_code") String captcha_code,
                                                  @Field("user_password") String user_password);

    /**
     * Sends only the token as a form field; its reply type, CancelResult, declares no fields.
     */
    @FormUrlEncoded
    @POST("api/account/logout")
    Observable<BaseEntity<CancelResult>> cancelResult(@Field("token") String token);



}
