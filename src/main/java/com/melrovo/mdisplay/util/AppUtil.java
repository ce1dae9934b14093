/*
 * Gathers static helpers with no shared state: display metrics, MD5 and AES string transforms,
 * package version and install checks, WebView setup, a config download through xUtils, the network
 * type, and a broadcast to the screen's grating service. Hash and cipher failures end in an empty
 * string rather than an exception, and package lookups that find nothing end in 0, an empty string
 * or false.
 */
package com.melrovo.mdisplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrovo.mdisplay.Constant;
import com.melrovo.mdisplay.MyApplication;

import java.io.File;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUtil {

    /**
     * Asks the 3D screen to switch its grating; the screen's service listens for this broadcast.
     */
    private static final String ACTION_SCREEN_GRATING = "com.melrovo.mdisplay.action.SCREEN_GRATING";
    private static final String CONFIG_URL = "https://app-server.example/config.json";

    public static DisplayMetrics getScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display of the activity's window, then logs width,
        // height and density.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LogUtil.e("screen", metrics.widthPixels + "x" + metrics.heightPixels + " density=" + metrics.density);
        return metrics;
    }

    /**
     * AES (ECB, PKCS5) with the 16-byte MD5 of Constant.SALT as key, Base64 without line breaks.
     */
    public static String encrypt(String content) {
        try {
            SecretKeySpec key = new SecretKeySpec(md5(Constant.SALT), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Text is encoded as UTF-8 before encryption; any failure, null content included, is
            // printed and gives an empty string.
            return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Digests the UTF-8 bytes; the 16-byte result feeds both the AES key and the hex id.
     */
    private static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
    }

    public static String getId2MD5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : md5(s)) {
                // Masking with 0xff turns the signed byte into 0 to 255, so each byte gives two
                // lowercase hex digits and the result is 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package is not found.
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void setWebSetting(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Downloads the app's config file into the files dir.
     */
    public static void downLoadConfigFile() {
        RequestParams params = new RequestParams(CONFIG_URL);
        // xUtils writes the download to this path; the callbacks only log, so callers get no
        // signal of success or failure.
        params.setSaveFilePath(new File(MyApplication.getContext().getFilesDir(), "config.json").getPath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                LogUtil.e("config", result.getAbsolutePath());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("config", ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public static boolean isApplicationAvailable(Context context, String packageName) {
        try {
            // getPackageInfo throws for an unknown package rather than returning null, and that
            // exception is what turns into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The game button's state: "打开" when installed, "安装" when the APK waits in /3Dgames, else "下载".
     */
    public static String isAppInstall(Context context, String pkgName, String apkName) {
        if (isApplicationAvailable(context, pkgName)) {
            return "打开";
        }
        // The APK counts only as a non-empty regular file, so a zero-length file left by a broken
        // download still gives the download state.
        File apk = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/3Dgames", apkName);
        return apk.isFile() && apk.length() > 0 ? "安装" : "下载";
    }

    /**
     * 0 no network, 1 Wi-Fi, 5 mobile data or any other connection.
     */
    public static int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Only TYPE_WIFI maps to 1; mobile, ethernet and any other type map to 5.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 5;
    }

    /**
     * MD5 of the device's ANDROID_ID.
     */
    public static String getMd5(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID hashes the empty string instead of throwing.
        return getId2MD5(id == null ? "" : id);
    }

    public static void ControlScreenGrating(Activity activity, boolean open) {
        // An implicit broadcast carrying the boolean extra "open"; nothing here checks that any
        // receiver exists.
        Intent intent = new Intent(ACTION_SCREEN_GRATING);
        intent.putExtra("open", open);
        activity.sendBroadcast(intent);
    }

    public static String secToTime(int seconds) {
        // Worked example: 3725 seconds gives 1, 2 and 5, so "01:02:05"; hours keep growing past 99
        // instead of wrapping.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
