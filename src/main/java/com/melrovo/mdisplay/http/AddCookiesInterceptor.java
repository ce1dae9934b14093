/*
 * Adds a Cookie header holding the value User has at the moment each request is sent, so a changed
 * login applies to the next request; a null or empty cookie sends the request without the header.
 */
package com.melrovo.mdisplay.http;

import android.text.TextUtils;

import com.melrovo.mdisplay.bean.User;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the cookie that User holds with every Retrofit request.
 */
public class AddCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String cookie = User.getInstance().getCookie();
        Request.Builder builder = chain.request().newBuilder();
        if (!TextUtils.isEmpty(cookie)) {
            builder.addHeader("Cookie", cookie);
        }
        return chain.proceed(builder.build());
    }
}
