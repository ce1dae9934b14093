/*
 * Drives the JavaScript bridge that MainActivity gives its web pages, and the screens that bridge
 * opens, under Robolectric against the test server, checking the intents, toasts, dialogs and
 * popups each call leads to. Most tests take the bridge from startMain, which builds MainActivity,
 * runs the main looper and drains the activities it started, so that waitForStartedActivity later
 * returns only what the call under test opened. Replies arrive on other threads, so checks poll
 * through Ui.waitFor. State on the server side, such as likes, favourites or a download delay, is
 * read or set through system properties named stub.*.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.network;
import static com.melrovo.mdisplay.Ui.text;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.melrovo.mdisplay.activity.ActivityImg;
import com.melrovo.mdisplay.activity.Activity_Favorite;
import com.melrovo.mdisplay.activity.Activity_History;
import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.view.JsInterface;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the web pages ask of the app through JsInterface (as MainActivity builds it), against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Image-list JSON as a page passes it: with index 0 the viewer opens on "One" with the left
     * arrow hidden, and sourceId 501 is the id whose like and favourite the server records in
     * stub.like.501 and stub.favorite.501.
     */
    private static final String TWO_IMAGES = "{\"index\":0,\"list\":["
            + "{\"id\":\"f1\",\"sourceId\":501,\"title\":\"One\",\"like_count\":3},"
            + "{\"id\":\"f2\",\"sourceId\":502,\"title\":\"Two\",\"like_count\":7}]}";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void playVideoOpensThe3DPlayerOrNamesTheMissingApp() throws Exception {
        // Each call below reports its outcome asynchronously, so every check waits for the intent
        // or toast instead of asserting at once.
        JsInterface js = startMain();
        js.playVideo("1"); // the stand-in's catalogue: odd ids play in the 3D player (way 0)
        Intent play = waitForStartedActivity();
        assertEquals("com.android.evelyn.stereoworld", play.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().startsWith("https://media.example/videos/1.mp4?ts="));

        js.playVideo("2"); // way 1: the 3D dongdong app, not installed here
        waitFor(() -> "请安装3D东东，享受3D视觉盛宴".equals(ShadowToast.getTextOfLatestToast()));
        // Id 404 has no entry in the catalogue, so fetching the address fails and the failure
        // toast is shown.
        js.playVideo("404");
        waitFor(() -> "获取视频播放地址失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void imageViewerPagesLikesOnceAndCollects() throws Exception {
        JsInterface js = startMain();
        // Wi-Fi is set before the viewer is built so it loads at once, without the mobile-data
        // dialog checked in the next test.
        network(ConnectivityManager.TYPE_WIFI);
        js.goDetailImg(TWO_IMAGES);
        // The viewer is built from the very intent goDetailImg started, so it receives the same
        // image_detail JSON.
        ActivityImg img = Robolectric.buildActivity(ActivityImg.class, waitForStartedActivity()).setup().get();
        View photo = img.findViewById(R.id.imageView);
        waitFor(() -> drawable(photo) != null);
        assertEquals(1920, drawable(photo).getIntrinsicWidth());
        assertEquals("One", text(img, R.id.tv_title));
        assertEquals("3", text(img, R.id.tv_like));
        assertEquals(View.INVISIBLE, img.findViewById(R.id.iv_left).getVisibility());

        // Kept by reference so the wait below can tell when the second image has replaced it,
        // compared by identity.
        Drawable first = drawable(photo);
        click(img, R.id.iv_right);
        // The title changes as soon as the arrow is tapped, before the new image has loaded.
        assertEquals("Two", text(img, R.id.tv_title));
        // On the last entry the right arrow hides, as the left one did on the first.
        assertEquals(View.INVISIBLE, img.findViewById(R.id.iv_right).getVisibility());
        waitFor(() -> drawable(photo) != first);
        fling(photo, 100, 500); // a rightward fling goes back
        assertEquals("One", text(img, R.id.tv_title));
        assertEquals(View.VISIBLE, img.findViewById(R.id.iv_right).getVisibility());

        // Two taps on like: the count rises once, 3 to 4, the second tap only toasts that it was
        // already liked, and the server records a single like for 501.
        click(img, R.id.iv_like);
        click(img, R.id.iv_like);
        assertEquals("4", text(img, R.id.tv_like));
        assertEquals("已经点赞过", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "1".equals(System.getProperty("stub.like.501")));

        // Collect toggles: the first tap stores true for 501 on the server, the second stores
        // false.
        click(img, R.id.iv_collect);
        waitFor(() -> "true".equals(System.getProperty("stub.favorite.501")));
        click(img, R.id.iv_collect);
        waitFor(() -> "false".equals(System.getProperty("stub.favorite.501")));

        // The overlay's see-through text backgrounds leave other white backgrounds opaque.
        assertEquals(255, share(js, "https://web.app.example/#/share/5").getContentView().getBackground().getAlpha());
    }

    @Test
    public void imageViewerWarnsWithoutNetworkAndOnMobileData() throws Exception {
        Intent intent = new Intent(app, ActivityImg.class).putExtra("image_detail", TWO_IMAGES);
        // With no network the viewer shows a dialog as soon as it is built, and confirming it
        // closes the screen.
        network(-1);
        ActivityImg offline = Robolectric.buildActivity(ActivityImg.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前无网络连接", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks due within the next 2 seconds, so a finish posted with a delay
        // still happens before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(offline.isFinishing());

        network(ConnectivityManager.TYPE_MOBILE);
        ActivityImg mobile = Robolectric.buildActivity(ActivityImg.class, intent).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您正在使用手机流量观看视频", shadowOf(dialog).getMessage().toString());
        // On mobile data no image is requested until the dialog is confirmed.
        assertEquals(null, drawable(mobile.findViewById(R.id.imageView)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 继续观看
        waitFor(() -> drawable(mobile.findViewById(R.id.imageView)) != null);
        assertEquals("One", text(mobile, R.id.tv_title));
    }

    @Test
    public void imageViewerReportsNoDataAndFailedImages() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(app, ActivityImg.class);
        // The extra is replaced on the same intent; "{}" has no list, so the viewer toasts that
        // there is no data and leaves the detail layout shown.
        ActivityImg empty = Robolectric.buildActivity(ActivityImg.class, intent.putExtra("image_detail", "{}")).setup().get();
        assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lay_detail).getVisibility());

        String noFile = "{\"list\":[{\"sourceId\":9,\"title\":\"Lost\"}]}"; // no file id: the server refuses
        ActivityImg lost = Robolectric.buildActivity(ActivityImg.class, intent.putExtra("image_detail", noFile)).setup().get();
        // A single entry leaves no next image, so the right arrow is hidden.
        assertEquals(View.INVISIBLE, lost.findViewById(R.id.iv_right).getVisibility());
        waitFor(() -> "加载图片失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, lost.findViewById(R.id.lay_detail).getVisibility());
        assertEquals(View.GONE, lost.findViewById(R.id.avi).getVisibility());
    }

    @Test
    public void shareSheetReportsTheResultAndCancels() throws Exception {
        JsInterface js = startMain();
        PopupWindow sheet = share(js, "https://web.app.example/#/share/7");
        // QQ's client is not installed, so the share fails with the not-installed reason and the
        // sheet closes.
        sheet.getContentView().findViewById(R.id.tv_qq).performClick();
        waitFor(() -> "分享失败: 应用未安装".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());

        // Registering WeChat's package makes the share go through to an ACTION_SEND intent.
        install("com.tencent.mm");
        share(js, "https://web.app.example/#/share/8");
        sheet.getContentView().findViewById(R.id.tv_wxf).performClick();
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Intent sent = waitForStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // EXTRA_TEXT is the share text, a space and the URL, so it ends with the page's URL.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://web.app.example/#/share/8"));

        share(js, "https://web.app.example/#/share/9");
        sheet.getContentView().findViewById(R.id.tv_pop_cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void gameDownloadsPausesResumesAndInstalls() throws Exception {
        // The download writes to external storage, so the permission is granted before
        // MainActivity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsInterface js = startMain();
        String pkg = "com.example.game7";
        // Neither installed nor present as a file, the game starts in the download state.
        assertEquals("下载", js.isAppinstall(pkg, "game7.apk"));
        System.setProperty("stub.apk.delay", "40"); // slow enough to pause midway
        // The finally block clears the delay even when an assertion fails, so later downloads run
        // at full speed.
        try {
            js.downLoadGame(pkg, "game7.apk");
            assertEquals("暂停", js.getDownState(pkg));
            // Waiting for some progress first makes the pause land midway, which the check below
            // 100 confirms.
            waitFor(() -> js.getDownProgress(pkg) > 0);
            js.puaseDownLoad(pkg);
            assertEquals("继续", js.getDownState(pkg));
            int paused = js.getDownProgress(pkg);
            assertTrue(paused < 100);
            Thread.sleep(1000); // the cancelled task lets go of the file, as before a user's next tap
        } finally {
            System.clearProperty("stub.apk.delay");
        }
        // Calling downLoadGame again resumes the paused game; the state turns to install once the
        // file is complete at 100.
        js.downLoadGame(pkg, "game7.apk");
        waitFor(() -> "安装".equals(js.getDownState(pkg)));
        assertEquals(100, js.getDownProgress(pkg));

        // The installer intent carries the APK MIME type and the file saved under 3Dgames.
        js.installApk(pkg);
        Intent installer = waitForStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/3Dgames/game7.apk"));
        // Once the package is registered as installed the state becomes open.
        install(pkg);
        assertEquals("打开", js.getDownState(pkg));
    }

    @Test
    public void gameChecksTheApkFolderAndRefusesNamesOutsideIt() throws Exception {
        JsInterface js = startMain();
        // A file already in 3Dgames gives the install state without any download.
        File games = new File(Environment.getExternalStorageDirectory(), "3Dgames");
        games.mkdirs();
        Files.write(new File(games, "ready.apk").toPath(), new byte[] {1});
        assertEquals("安装", js.isAppinstall("com.example.ready", "ready.apk"));

        String pkg = "com.example.outside";
        // A name that climbs out of 3Dgames with ".." starts no download, so the state stays null
        // and install and open both report failure.
        js.isAppinstall(pkg, "../outside.apk");
        js.downLoadGame(pkg, "../outside.apk");
        assertEquals(null, js.getDownState(pkg)); // no download started
        js.installApk(pkg);
        waitFor(() -> "安装包不存在".equals(ShadowToast.getTextOfLatestToast()));
        js.openGame(pkg);
        waitFor(() -> "游戏未安装".equals(ShadowToast.getTextOfLatestToast()));

        // The server has no such file, so the download fails and the state falls back to resume.
        js.isAppinstall("com.example.gone", "gone.zip"); // the server has no such file
        js.downLoadGame("com.example.gone", "gone.zip");
        waitFor(() -> "继续".equals(js.getDownState("com.example.gone")));
    }

    @Test
    public void favouritesAndHistoryLoadReloadAndCloseOnUrlBack() throws Exception {
        checkWebScreen(Activity_Favorite.class, R.id.webview_favorite, "https://world.webshop.example/#/collect");
        checkWebScreen(Activity_History.class, R.id.webview_histiiry, "https://world.webshop.example/#/history");
    }

    /**
     * Checks that a screen loads its page when created, loads it again on a RELOAD_WEB event, and
     * finishes when the page calls urlBack on the bridge registered as jsObj.
     */
    private void checkWebScreen(Class<? extends Activity> screen, int webViewId, String page) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        WebView web = activity.findViewById(webViewId);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Loading another URL first keeps the reload check from passing on the first load's URL.
        web.loadUrl("about:blank");
        EventBus.getDefault().post(new HomeEvent(Constant.RELOAD_WEB));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        ((JsInterface) shadowOf(web).getJavascriptInterface("jsObj")).urlBack();
        assertTrue(activity.isFinishing());
    }

    /** Calls getShareUrl as a page does, on the WebView's bridge thread; returns the sheet once shown. */
    private PopupWindow share(JsInterface js, String url) throws Exception {
        // The bridge call runs on its own thread and is joined; the sheet it posts to the main
        // thread only shows once waitFor runs the looper.
        Thread bridge = new Thread(() -> js.getShareUrl(url));
        bridge.start();
        bridge.join();
        // The latest popup may be missing or not yet showing, so both are checked before it is
        // returned.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    private JsInterface startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work that creating MainActivity posted, so everything it starts is queued before
        // the drain below.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start opened, such as the permission request
        }
        // The bridge is read from MainActivity's static field, which holds the one this method
        // just built.
        return MainActivity.jsInterface;
    }

    /**
     * Registers the package with Robolectric's package manager, so lookups for it succeed, as the
     * share and game checks rely on.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Drawable drawable(View imageView) {
        return ((android.widget.ImageView) imageView).getDrawable();
    }

    /**
     * Sends down, move and up 10 ms apart on one horizontal line; fromX below toX makes the fling
     * go right, then the looper runs the handlers it triggered.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForStartedActivity() throws Exception {
        // A one-element array lets the lambda hand back the intent; each poll takes one started
        // activity off the queue, so the first non-null one is returned.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
