/*
 * Builds a logging interceptor: it logs method and URL before proceeding and the status code
 * after, then returns the response unchanged; if proceed throws, the exception passes on and only
 * the first line is logged.
 */
package com.melrovo.mdisplay.http;

import com.melrovo.mdisplay.util.LogUtil;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class InterceptorUtil {

    /**
     * Logs each request and the code of its response through LogUtil.
     */
    public static Interceptor LogInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                Request request = chain.request();
                LogUtil.e("http", request.method() + " " + request.url());
                Response response = chain.proceed(request);
                LogUtil.e("http", response.code() + " " + request.url());
                return response;
            }
        };
    }
}
