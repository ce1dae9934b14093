/*
 * Builds, once per process, a Retrofit ApiService that reads and writes JSON through Gson and
 * returns RxJava 2 types, and hands it out through a lazily created singleton. The private
 * constructor configures the OkHttp client and stores the service in a static field, so
 * getInstance must run before API() is called on the instance it returns.
 */
package com.melrovo.mdisplay.http;

import android.os.Environment;

import com.melrovo.mdisplay.api.ApiService;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {


    private static String BASE_URL = "https://auth.service.example/";

    //本地缓存目录及大小
    private static String cacheDirectory = Environment.getExternalStorageDirectory() + "/okttpcaches";
    private static final long cacheSize = 1024 * 1024 * 20;
    /**
     * The cache is created when the class loads, using the external-storage path above; 1024 *
     * 1024 * 20 gives 20,971,520 bytes.
     */
    private static Cache cache = new Cache(new File(cacheDirectory), cacheSize);

    private static RetrofitFactory mRetrofitFactory;
    private static ApiService  apiService;
    private static OkHttpClient cacheClient = null;

    private RetrofitFactory() {

        // Connect, read and write each fail after 8 seconds, and the logging interceptor runs
        // before the cookie interceptor because they are added in that order.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .addInterceptor(InterceptorUtil.LogInterceptor())
                .addInterceptor(new AddCookiesInterceptor())
                .build();
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mOkHttpClient)
                .build();
        apiService = mRetrofit.create(ApiService.class);
    }

    /**
     * The null test outside the lock skips synchronization once the factory exists, and the second
     * test inside the lock stops two threads that both saw null from each building a factory;
     * every call after the first returns the same instance.
     */
    public static RetrofitFactory getInstance(String baseUrl) {
        if (mRetrofitFactory == null) {
            synchronized (RetrofitFactory.class) {
                if (mRetrofitFactory == null) {
                    mRetrofitFactory = new RetrofitFactory();
                }
            }
        }
        return mRetrofitFactory;
    }

    public ApiService API() {
        return apiService;

    }


}
