package cn.jiguang.share.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.qqmodel.QZone;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;

/**
 * Stand-in for the share SDK (no WeChat or QQ servers here). A platform whose client app is not
 * installed answers onError with "not install app"; an installed one is handed the share as an
 * ACTION_SEND intent, then onComplete.
 */
public class JShareInterface {
    private static Context appContext;
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void share(String platformName, ShareParams params, PlatActionListener listener) {
        Platform platform = platformOf(platformName);
        if (debug) {
            Log.d("JShareInterface", "share to " + platformName + ": " + params.getUrl());
        }
        try {
            appContext.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(platform, Platform.ACTION_SHARE, Platform.ERROR_NOT_INSTALLED,
                    new Throwable("not install app"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(platform.getPackageName());
        intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, params.getText() + " " + params.getUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        // Unlike the share SDK, which reports after the client app has handled the share, this
        // stub reports success as soon as the intent is started.
        listener.onComplete(platform, Platform.ACTION_SHARE, new java.util.HashMap<String, Object>());
    }

    private static Platform platformOf(String name) {
        if (Wechat.Name.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.Name.equals(name)) {
            return new WechatMoments();
        } else if (QQ.Name.equals(name)) {
            return new QQ();
        }
        return new QZone();
    }
}
