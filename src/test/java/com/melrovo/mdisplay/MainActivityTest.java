/*
 * Starts MainActivity under Robolectric and checks restoring the user from a saved token, the
 * update dialog leading to the package installer, and tabs with and without network. It also
 * covers the JavaScript bridge calls, double Back to exit, and the crash handler. start builds the
 * activity to the resumed state and drains the main looper; tearDown takes any controller a test
 * left through pause, stop and destroy. shown and lastUrl read the visible fragment and the last
 * URL its WebView loaded.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.signUpWithProfile;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.fragment.Fragment_Game;
import com.melrovo.mdisplay.fragment.Fragment_Image;
import com.melrovo.mdisplay.fragment.Fragment_Mine;
import com.melrovo.mdisplay.fragment.Fragment_Recommend;
import com.melrovo.mdisplay.fragment.Fragment_Video;
import com.melrovo.mdisplay.util.CrashHandler;
import com.melrovo.mdisplay.util.SpTool;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, tabs, the bridge's basic calls, crashes. MainActivity's call to
 * System.exit is caught by SystemCallRunner, so the second Back does not end the test JVM.
 */
@RunWith(SystemCallRunner.class)
public class MainActivityTest {

    /**
     * Set by start; a test that destroys the activity itself sets this to null so tearDown does
     * not destroy it twice.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks posted on the main looper during setup before the test inspects the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startRestoresUserAndOffersUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SpTool.setParam(app, "token", signUpWithProfile("13900000404", "secret1", "{\"nickname\":\"Neo\"}"));
        // Cleared first so the later wait proves that the start itself restored the login from the
        // saved token.
        User.getInstance().setLogin_up(false);
        // Set only around this test and cleared in finally, so other tests start without an update
        // offer.
        System.setProperty("stub.update.version", "99");
        try {
            MainActivity activity = start();
            assertTrue(shown(activity) instanceof Fragment_Recommend);
            waitFor(() -> User.getInstance().isLogin_up() && "Neo".equals(User.getInstance().getUser_name()));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.tv_update).performClick();
            Intent[] installer = new Intent[1];
            // Other activities may start before the installer, so intents are drained until a VIEW
            // one appears; the one-element array lets the lambda hand it out.
            waitFor(() -> {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                    installer[0] = next;
                }
                return installer[0] != null;
            });
            assertEquals("application/vnd.android.package-archive", installer[0].getType());
            // The intent points at the saved download, which must not be empty.
            assertTrue(new File(installer[0].getData().getPath()).length() > 0);
        } finally {
            System.clearProperty("stub.update.version");
        }
    }

    @Test
    public void failedUserInfoKeepsTheSavedProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a profile the app can't read: the info request fails, as without network
        SpTool.setParam(app, "token", signUpWithProfile("13900000405", "secret1", "{\"nickname\":{}}"));
        // The locally saved profile is what should survive when the fresh info request fails.
        SpTool.setParam(app, "user_info", "{\"nickname\":\"Kept\"}");
        User.getInstance().setLogin_up(false);
        start();
        waitFor(() -> User.getInstance().isLogin_up());
        long end = System.currentTimeMillis() + 1000; // time for the info reply
        // Polls on the clock instead of a condition, since a failed reply leaves nothing to wait
        // for.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("Kept", MainActivity.user_info.getNickname());
    }

    @Test
    public void recreatedActivityHasOneSetOfTabs() {
        start();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A single fragment after recreation means the restored one was reused and no second copy
        // was added.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        click(controller.get(), R.id.rb_game);
        assertTrue(shown(controller.get()) instanceof Fragment_Game);
    }

    @Test
    public void tabsShowTheirPagesOrTheOfflinePage() {
        MainActivity activity = start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info, NetWorkUtil.isNetworkConnected would answer false, and the
        // video tab loads the bundled asset page instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.rb_video);
        assertTrue(shown(activity) instanceof Fragment_Video);
        assertEquals("file:///android_asset/index.html", lastUrl(activity));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Parallel arrays: index i pairs a button with its fragment class and URL path, e.g.
        // rb_img with Fragment_Image and #/image.
        int[] buttons = {R.id.rb_img, R.id.rb_game, R.id.rb_hot};
        Class<?>[] tabs = {Fragment_Image.class, Fragment_Game.class, Fragment_Recommend.class};
        String[] pages = {"image", "game", "hot"};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertTrue(tabs[i].isInstance(shown(activity)));
            assertEquals("https://web.app.example/#/" + pages[i], lastUrl(activity));
        }
        click(activity, R.id.rb_mine);
        assertTrue(shown(activity) instanceof Fragment_Mine);

        // The pages' delayed history clearing comes after their views are gone.
        controller.pause().stop().destroy();
        controller = null;
        // Runs 2 s of posted tasks after destroy, so delayed work from the pages executes while
        // this test is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void bridgeHidesShowsReloadsAndTwoBacksExit() {
        MainActivity activity = start();
        View menu = activity.findViewById(R.id.rg_bottom_menu);
        MainActivity.jsInterface.hideRadioGroup();
        assertEquals(View.GONE, menu.getVisibility());
        // Hiding also hides tv_hot, while showing is checked only on the menu.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hot).getVisibility());
        MainActivity.jsInterface.showRadioGroup();
        assertEquals(View.VISIBLE, menu.getVisibility());

        click(activity, R.id.rb_game);
        WebView game = shown(activity).getView().findViewById(R.id.webview);
        game.loadUrl("https://web.app.example/#/game/7");
        MainActivity.jsInterface.reloadWeb();
        // reloadWeb loads the tab's own root URL, dropping the #/game/7 detail path.
        assertEquals("https://web.app.example/#/game", lastUrl(activity));

        // Back walks the page history first and brings the menu back.
        MainActivity.jsInterface.hideRadioGroup();
        shadowOf(game).setCanGoBack(true);
        activity.onBackPressed();
        // Back makes exactly one goBack call while the page can go back, and the hidden menu
        // becomes visible again.
        assertEquals(1, shadowOf(game).getGoBackInvocations());
        assertEquals(View.VISIBLE, menu.getVisibility());

        shadowOf(game).setCanGoBack(false);
        // Reset so that a leftover status cannot satisfy the exit checks.
        SystemCallRunner.exitStatus = null;
        // MainActivity reads the sandbox clock, which starts near 0: let more than 2 s pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // 2100 ms is just past the 2 s window. With the first Back near 3000 ms and the second
        // near 5100 ms, the second counts as a new first press; the third comes at the same clock
        // time and exits with status 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertNull("a Back 2 s after the first only warns again", SystemCallRunner.exitStatus);
        activity.onBackPressed();
        assertEquals(Integer.valueOf(0), SystemCallRunner.exitStatus);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashIsRecordedAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Compared before anything is changed, so this checks the handler installed at application
        // startup.
        assertSame("MyApplication installs it", CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            // A recording handler is installed first so initCrashHandler sees it as the previous
            // one; the assertSame below shows the crash was passed on to it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            CrashHandler.getInstance().initCrashHandler(app);
            RuntimeException crash = new IllegalStateException("boom in core");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            assertSame(crash, handedOn[0]);
            File[] records = new File(app.getFilesDir(), "crash").listFiles();
            // Exactly one record sits under files/crash, naming both the thread and the message.
            assertEquals(1, records.length);
            String text = new String(Files.readAllBytes(records[0].toPath()), "UTF-8");
            assertTrue(text.contains("worker") && text.contains("boom in core"));
        } finally {
            // Puts back the handler that was in place before the test, whatever the assertions
            // did.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static Fragment shown(MainActivity activity) {
        // Returns the first fragment that is not hidden, or null when all are hidden or there are
        // none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static String lastUrl(MainActivity activity) {
        // Assumes a fragment is shown and that its view contains R.id.webview.
        return shadowOf((WebView) shown(activity).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
