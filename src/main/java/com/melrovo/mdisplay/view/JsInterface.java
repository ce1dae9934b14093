/*
 * Bridges a WebView page to native actions. JavaScript calls these methods to play videos, open
 * screens, show a share sheet, post home-screen events over EventBus, and download, install and
 * open game APKs. Playing a video first fetches a signed playback URL over Retrofit, then picks
 * one of two external apps by the returned way field. Download state lives in two static maps
 * keyed by package name, which every instance shares and each constructor call empties.
 * isAppinstall must run first to create the GameInfo record that downLoadGame, puaseDownLoad,
 * installApk and openGame read, and the page then polls getDownState and getDownProgress.
 */
package com.melrovo.mdisplay.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.melrovo.mdisplay.activity.ActivityImg;
import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.GameInfo;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.VideoData;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

import static com.melrovo.mdisplay.Constant.FINISH_ACTIVITY;
import static com.melrovo.mdisplay.Constant.HIDE_RADIOGROUP;
import static com.melrovo.mdisplay.Constant.RELOAD_GAME;
import static com.melrovo.mdisplay.Constant.RELOAD_HOT;
import static com.melrovo.mdisplay.Constant.RELOAD_IMAGE;
import static com.melrovo.mdisplay.Constant.RELOAD_VIDEO;
import static com.melrovo.mdisplay.Constant.RELOAD_WEB;
import static com.melrovo.mdisplay.Constant.SHOW_RADIOGROUP;

public class JsInterface {
    private Context context;
    private JSharePop jSharePop;
    private View rootView;
    /**
     * Per-package download records, holding the APK name, a state label and a percent. The state
     * label is the action the page should offer next: 暂停 while running, 继续 after a pause or error,
     * 安装 when done.
     */
    private static Map<String, GameInfo> map = new HashMap<>();
    /**
     * Cancel handles of started downloads, looked up by puaseDownLoad.
     */
    private static Map<String, Callback.Cancelable> map_cancel = new HashMap<>();
    /**
     * One executor passed to every download request, so all downloads share its pool.
     */
    private static PriorityExecutor executor = new PriorityExecutor(2, true);

    private Gson gson = new Gson();

    public JsInterface(Context context, JSharePop jSharePop, View rootView) {
        this.context = context;
        this.jSharePop = jSharePop;
        this.rootView = rootView;
        // A new bridge starts with no known packages, so the page must call isAppinstall again
        // before any download call.
        map.clear();
        map_cancel.clear();

    }

    @JavascriptInterface
    public void playVideo(String id) {
        // The seconds timestamp goes out both as stp and inside the hashed text, so the signature
        // matches the stp value sent with it.
        long stp = System.currentTimeMillis() / 1000;
        String url_sign = "stp=" + stp + "&SALT=YOUR_SALT";
        RetrofitFactory.getInstance("https://passport.example/")
                .API()
                .getVideoUrl(id, stp,
                        AppUtil.getId2MD5(url_sign), "k1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<VideoData>() {
                    @Override
                    protected void onSuccess(BaseEntity<VideoData> t) throws Exception {
                        LogUtil.e("onSuccees", new Gson().toJson(t));
                        try {
                            VideoData data = t.getData();
                            // A missing data object or an empty URL ends here with an error toast,
                            // before any player is chosen.
                            if (t.getData() == null || TextUtils.isEmpty(data.getVideo_url())) {
                                Toast.makeText(context, "视频播放地址错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Way 0 opens the native 3D player and way 1 hands the id to the other
                            // app; any other value does nothing.
                            if (TextUtils.equals(data.getWay(), "0")) {//跳转到原生播放器
                                go2Local3DPlay(data.getVideo_url() + "?ts=" + System.currentTimeMillis() / 1000);
                            }
                            if (TextUtils.equals(data.getWay(), "1")) {//跳转到东东
                                goTo3Ddongdong(id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "视频播放出错", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        LogUtil.e("Exception", e.getMessage());
                        // Network failures and other failures get different toasts.
                        if (isNetWorkError) {
                            Toast.makeText(context, "当前网络状态差", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "获取视频播放地址失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onCodeError(BaseEntity<VideoData> t) throws Exception {
                        LogUtil.e("code", t.getCode());
                        Toast.makeText(context, "获取视频播放地址失败", Toast.LENGTH_SHORT).show();
                        // The base handler still runs after the toast.
                        super.onCodeError(t);
                    }
                });

    }

    /**
     * The explicit component sends the URL to one app only; if that app is absent, startActivity
     * throws and the catch shows a toast.
     */
    private void go2Local3DPlay(String url) {
        try {
            LogUtil.e("video_url", url);
            //3D播放功能
            ComponentName componentName = new ComponentName("com.android.evelyn.stereoworld",
                    "com.android.evelyn.stereoworld.activities.MovieActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "打开3D播放器失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void goTo3Ddongdong(String id) {
        String packageName = "com.wztech.mobile.cibn";
        String clsName = "com.wztech.mobile.cibn.ui.activity.MainActivity";
        // Checking first means a missing app gets an install prompt instead of a caught exception.
        if (!AppUtil.isApplicationAvailable(context, packageName)) {
            Toast.makeText(context, "请安装3D东东，享受3D视觉盛宴", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ComponentName componentName = new ComponentName(packageName, clsName);
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.VIEW");
            // The video id travels in the vid query parameter, next to openJump=1.
            Uri uri = Uri.parse("http://3dov?openJump=1&vid=" + id);
            intent.setData(uri);
            context.startActivity(intent);

            // Runs only after startActivity succeeds, since a throw skips to the catch.
            User.getInstance().setNeedFresh(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取app当前登录状态
     * @return 始终返回 1
     */
    @JavascriptInterface
    public int getLoginStatus() {
        LogUtil.e("isLogin_up()", User.getInstance().isLogin_up());
        if (User.getInstance().isLogin_up()) {
        }
        return 1;
    }

    /**
     * 页面跳转
     */
    @JavascriptInterface
    public void goDetailImg(String json) {
        LogUtil.e("json()", json);
        // Cleared before leaving for the detail screen, as the other outgoing navigations do.
        User.getInstance().setNeedFresh(false);

        Intent intent = new Intent(context, ActivityImg.class);
        // The page's JSON goes on unparsed as the image_detail string extra.
        intent.putExtra("image_detail", json);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void toLogin() {
        Intent intent = new Intent(context, Activity_Number.class);
        context.startActivity(intent);
    }

    /**
     * 获取分享链接
     */
    @JavascriptInterface
    public void getShareUrl(final String shareUrl) {
        // Pages call in on the WebView's bridge thread; the sheet is shown on the main thread.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                jSharePop.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                jSharePop.setShareUrl(shareUrl);
            }
        });
        // Runs at once on the calling thread, not inside the posted runnable, so it is cleared
        // before the sheet appears.
        User.getInstance().setNeedFresh(false);
    }

    @JavascriptInterface
    public void hideOrShowSoft() {

    }

    @JavascriptInterface
    public void hideRadioGroup() {
        LogUtil.e("hideRadioGroup", "hideRadioGroup");
        // Home-screen subscribers to HomeEvent act on this.
        EventBus.getDefault().post(new HomeEvent(HIDE_RADIOGROUP));
    }

    @JavascriptInterface
    public void showRadioGroup() {
        LogUtil.e("showRadioGroup", "showRadioGroup");
        EventBus.getDefault().post(new HomeEvent(SHOW_RADIOGROUP));
    }


    @JavascriptInterface
    public void urlBack() {
        EventBus.getDefault().post(new HomeEvent(FINISH_ACTIVITY));
    }

    @JavascriptInterface
    public void startGameDetailActivity(String appPkg) {
        LogUtil.e("appPkg", appPkg);
    }


    ////////////////////////////////////////下载相关///////////////////////////////////////////////////////////////////////////////

    @JavascriptInterface
    public String getUserInfo() {
        LogUtil.e("getUserInfo", "getUserInfo");
        return User.getInstance().getUser_name();
    }


    @JavascriptInterface
    public void reloadWeb() {
        LogUtil.e("reloadWeb", "reloadWeb");
        // The current tab index picks the reload event: 0 video, 1 image, 2 hot, 3 game, 4 web.
        // Any other index posts nothing.
        switch (User.getInstance().getCurrentIndex()) {
            case 0:
                EventBus.getDefault().post(new HomeEvent(RELOAD_VIDEO));
                break;
            case 1:
                EventBus.getDefault().post(new HomeEvent(RELOAD_IMAGE));
                break;
            case 2:
                EventBus.getDefault().post(new HomeEvent(RELOAD_HOT));
                break;
            case 3:
                EventBus.getDefault().post(new HomeEvent(RELOAD_GAME));
                break;
            case 4:
                EventBus.getDefault().post(new HomeEvent(RELOAD_WEB));
                break;
            default:
                break;
        }

    }

    @JavascriptInterface
    public String isAppinstall(String pkgName, String apkName) {

        // Only the first call for a package stores apkName; later calls keep the existing record
        // and ignore a different name.
        GameInfo gameInfo = map.get(pkgName);
        if (gameInfo == null) {
            gameInfo = new GameInfo();
            gameInfo.setApkName(apkName);
            map.put(pkgName, gameInfo);
        }
        LogUtil.e("isAppinstall", "isAppinstall: " + pkgName + " " + apkName + "\n" + gson.toJson(gameInfo));

        // While a state label is recorded and the package is not installed, that label wins;
        // otherwise AppUtil decides. After downLoadGame sets 暂停 on an uninstalled package, this
        // returns 暂停, and once the package is installed it returns AppUtil's answer.
        return !TextUtils.isEmpty(gameInfo.getDownState()) && !AppUtil.isApplicationAvailable(context, pkgName)
                ? gameInfo.getDownState() : AppUtil.isAppInstall(context, pkgName, apkName);
    }


    @JavascriptInterface
    public void downLoadGame(String pkgName, String apkName) {
        LogUtil.e("downLoadGame", pkgName + "  " + apkName);

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/3Dgames");
        // A null result means the name was empty or would land outside the folder, so nothing is
        // downloaded.
        File saveFile = childOf(file, apkName);
        if (saveFile == null) {
            return;
        }

        // Needs the record made by isAppinstall. The label flips to 暂停 before the request starts,
        // so the page can offer a pause at once.
        map.get(pkgName).setDownState("暂停");

        // The folder must exist before the download saves into it.
        if (!file.exists()) {
            file.mkdirs();
        }
        LogUtil.e("pausedown", pkgName + "---" + map.get(pkgName).getDownState());

        RequestParams params = new RequestParams("https://cdn-3dgames.example/apks/" + apkName);
        //设置断点续传
        params.setAutoResume(true);
        params.setAutoRename(false);
        params.setSaveFilePath(saveFile.getPath());
        params.setExecutor(executor);
        params.setCancelFast(true);
        Callback.Cancelable cancelable = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                LogUtil.e("onSuccess", result.getAbsolutePath());
                // Done: the page now offers install.
                map.get(pkgName).setDownState("安装");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The page offers to go on, as after a pause; the download resumes from the file.
                map.get(pkgName).setDownState("继续");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancel from puaseDownLoad only logs here, because the pause has already set
                // the label to 继续.
                LogUtil.e("onCancelled", cex.getMessage() + " "
                        + (cex.getCause() == null ? null : cex.getCause().getMessage()));
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The product is taken in long before the cast, so large files do not overflow:
                // 5,000,000 of 20,000,000 bytes gives 25.
                map.get(pkgName).setProgress((int) (current * 100 / total));
            }
        });

        // A second download of the same package replaces the earlier handle, so a pause cancels
        // the latest request.
        map_cancel.put(pkgName, cancelable);
    }


    /**
     * Both paths are made canonical, and the child must begin with the base plus a separator. With
     * base /sdcard/3Dgames, the name a.apk gives /sdcard/3Dgames/a.apk and is kept, but ../a.apk
     * resolves to /sdcard/a.apk and returns null. A name that resolves to the folder itself, or an
     * IOException, also gives null.
     */
    private static File childOf(File dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            File base = dir.getCanonicalFile();
            File child = new File(base, name).getCanonicalFile();
            if (child.getPath().startsWith(base.getPath() + File.separator)) {
                return child;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public void puaseDownLoad(String pkgName) {
        // The label is set before cancelling, so the page's next poll already sees 继续.
        map.get(pkgName).setDownState("继续");
        LogUtil.e("pausedown", pkgName + "---" + map.get(pkgName).getDownState());
        map_cancel.get(pkgName).cancel();
    }


    @JavascriptInterface
    public int getDownProgress(String pkgName) {
        if (map.get(pkgName) != null) {
            LogUtil.e("getDownProgress", pkgName + " " + map.get(pkgName).getProgress());
        }

        // An unknown package reports 0 percent.
        return map.get(pkgName) == null ? 0 : map.get(pkgName).getProgress();
    }

    @JavascriptInterface
    public void installApk(String pkgName) {
        try {
            LogUtil.e("---", pkgName + "  " + map.get(pkgName).getApkName() + " " + User.getInstance().isSd_granted());


            // The same folder and containment check as downLoadGame, using the APK name stored by
            // isAppinstall.
            File file = childOf(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/3Dgames"), map.get(pkgName).getApkName());
            // An empty file counts as missing, as a cut-off download can leave one behind.
            if (file == null || !file.exists() || file.length() == 0) {
                toast("安装包不存在");
                return;
            }

            // The installer opens only when the storage-permission flag is set; otherwise the call
            // returns without feedback.
            if (User.getInstance().isSd_granted()) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            toast("安装失败");
        }

    }


    @JavascriptInterface
    public String getDownState(String pkgName) {
        LogUtil.e("getDownState", map.get(pkgName) == null ? "downloading" : map.get(pkgName).getDownState());
        // An installed package reports 打开 whatever its record says, and an unknown package reports
        // downloading.
        if (AppUtil.isApplicationAvailable(context, pkgName)) {
            return "打开";
        }
        return map.get(pkgName) == null ? "downloading" : map.get(pkgName).getDownState();
    }

    @JavascriptInterface
    public void openGame(String pkgName) {
        LogUtil.e("openGame", pkgName);

        PackageInfo packageInfo = null;
        try {
            // An absent package throws here; the catch leaves packageInfo null, which selects the
            // not-installed branch.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            context.startActivity(intent);
        } else {
            // Resets the label so the page offers install again; this needs a record for the
            // package.
            map.get(pkgName).setDownState("安装");
            toast("游戏未安装");
        }
    }

    /** Toasts from bridge calls, which come on the WebView's bridge thread, show on the main thread. */
    private void toast(final String text) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
