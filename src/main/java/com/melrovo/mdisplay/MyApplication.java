/*
 * Sets up process-wide services when the app process starts and keeps the Application object in a
 * static field for code that has no Context of its own. onCreate first initializes xUtils, then
 * stops early inside the LeakCanary analyzer process. In any other process it starts the share SDK
 * and installs an OkHttp client with 10-second timeouts for OkHttpUtils. It then starts Bugly
 * crash reporting, uploading only from the process whose name matches the package or cannot be
 * read. getInstance and getContext return null until onCreate has run.
 */
package com.melrovo.mdisplay;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.share.android.api.JShareInterface;

import com.melrovo.mdisplay.util.CrashHandler;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.xutils.x;

/**
 * MyApplication
 */
public class MyApplication extends Application {

    private static MyApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup, so getInstance and getContext already return this object
        // while the SDK calls below run.
        instance = this;

        x.Ext.init(this);
        x.Ext.setDebug(true);
        /**
         * Determines whether the process used to analyze the leak.
         */
        if (LeakCanary.isInAnalyzerProcess(this)) return;
        // Everything from here on runs only outside the LeakCanary analyzer process.
        JShareInterface.setDebugMode(true);
        JShareInterface.init(this);

        /**
         * http client configure
         */
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build();

        // OkHttpUtils requests made elsewhere, such as in ActivityImg, use this client, so they
        // fail after 10 seconds without a connection or without data.
        OkHttpUtils.initClient(okHttpClient);

        // Use bugly record crash info
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // True when the process name matches the package or could not be read; a process named
        // "com.melrovo.mdisplay:remote", for example, does not upload.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
        CrashHandler.getInstance().initCrashHandler(this);
    }

    private void initX5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                LogUtil.e("app", " onViewInitFinished is " + arg0);

                // Stores under the "isInit" key whether the x5 core loaded; false means the system
                // WebView core is used.
                SpTool.setParam(getApplicationContext(), "isInit", arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }


    public static MyApplication getInstance() {
        return instance;
    }


    /**
     * Returns the first line of /proc/<pid>/cmdline, trimmed, or null when the file cannot be read
     * or has no line; the reader is closed in every case.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/" + "cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // cmdline ends its entries with NUL bytes, which trim() drops because they are
                // below U+0020. For example, "com.melrovo.mdisplay\0" becomes
                // "com.melrovo.mdisplay" and then matches the package name.
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            // Any failure, including an unreadable file, falls through to the null return once
            // finally has closed the reader.
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Returns the same object as getInstance, typed as a Context.
     */
    public static Context getContext() {
        return instance;
    }


}
