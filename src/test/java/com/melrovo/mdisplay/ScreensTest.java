/*
 * Starts screens that the app itself never opens yet, building each activity with the extras
 * Android would deliver, and checks the package-added receiver. The runner instruments the app's
 * receiver so any exit or command it issues is recorded in SystemCallRunner's static fields rather
 * than run, and the receiver test resets the recorded command first. Network type is chosen
 * through Ui.network before each video screen is started, since the screen decides on start
 * whether to play, ask or give up. Dialogs are answered through answerDialog and back presses
 * through back, both of which then run the main looper so posted work has taken effect.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.network;
import static com.melrovo.mdisplay.Ui.text;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrovo.mdisplay.activity.Activity_Detail;
import com.melrovo.mdisplay.activity.Activity_History_Old;
import com.melrovo.mdisplay.activity.Activity_LargeImg;
import com.melrovo.mdisplay.activity.Activity_PlayVideo;
import com.melrovo.mdisplay.view.JsInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens that no caller starts yet, started as Android would with their extras, and the
 * package receiver.
 */
@RunWith(SystemCallRunner.class)
public class ScreensTest {

    /**
     * Every video screen in this class is started with this URL and is expected to play it.
     */
    private static final String VIDEO = "https://media.example/videos/1.mp4";

    /**
     * Context used to build each activity's starting intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void detailLoadsTheHotPageWithTheBridgeAndBackWalksItsHistory() {
        Activity_Detail activity = Robolectric.buildActivity(Activity_Detail.class,
                new Intent(app, Activity_Detail.class)).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // With no extras, the detail screen loads the hot page from the base URL.
        assertEquals(Constant.BASE_URL + "hot", web.getUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("jsObj") instanceof JsInterface);

        // pages that finished loading enter the history; a link goes through setWebSetting's client
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // A link is handed to the page's WebView client, which loads it in the same view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constant.BASE_URL + "video");
        assertEquals(Constant.BASE_URL + "video", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(Constant.BASE_URL + "video");
        // The first back walks the web history back to the hot page and leaves the screen open;
        // the second, with no history left, finishes it.
        back(activity);
        assertEquals(Constant.BASE_URL + "hot", web.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void largeImageLoadsItsImagesIntoThePagerPagesLikesAndCollects() throws Exception {
        // Three images, opened at the first; the third is already collected.
        String json = "{\"index\":0,\"list\":["
                + "{\"id\":\"g1\",\"sourceId\":601,\"title\":\"A\",\"like_count\":1},"
                + "{\"id\":\"g2\",\"sourceId\":602,\"title\":\"B\",\"like_count\":7},"
                + "{\"id\":\"g3\",\"sourceId\":603,\"title\":\"C\",\"like_count\":0,\"is_collect\":true}]}";
        Activity_LargeImg activity = Robolectric.buildActivity(Activity_LargeImg.class,
                new Intent(app, Activity_LargeImg.class).putExtra("image_detail", json)).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager has one page per list entry.
        assertEquals(3, pager.getAdapter().getCount());
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals("A", text(activity, R.id.tv_title));

        pager.getChildAt(0).performClick(); // a tap on the image shows the overlay and arrows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_detail).getVisibility());
        // At the first image there is nothing to the left, so the left arrow is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_left).getVisibility());
        click(activity, R.id.iv_right);
        click(activity, R.id.iv_right);
        // Two taps on the right arrow go from position 0 to 2, the last page, where the right
        // arrow is hidden in turn.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("C", text(activity, R.id.tv_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_right).getVisibility());
        click(activity, R.id.iv_left);
        assertEquals("B", text(activity, R.id.tv_title));

        click(activity, R.id.iv_like);
        // Liking B raises its count from 7 to 8 on screen at once, before the server answers.
        assertEquals("8", text(activity, R.id.tv_like));
        waitFor(() -> "1".equals(System.getProperty("stub.like.602")));
        click(activity, R.id.iv_like);
        // A second like of the same image only shows a toast.
        assertEquals("已经点赞过", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.iv_collect);
        // Collect toggles: the first tap collects B and the second removes it.
        waitFor(() -> "true".equals(System.getProperty("stub.favorite.602")));
        click(activity, R.id.iv_collect);
        waitFor(() -> "false".equals(System.getProperty("stub.favorite.602")));
    }

    @Test
    public void largeImageOpensAtItsIndexInListOrderPastAFailedImage() throws Exception {
        // Opened at index 1; the third entry has no id.
        String json = "{\"index\":1,\"list\":[{\"id\":\"h1\",\"sourceId\":611,\"title\":\"A\"},"
                + "{\"id\":\"h2\",\"sourceId\":612,\"title\":\"B\",\"like_count\":4},{\"sourceId\":613,\"title\":\"C\"}]}";
        Activity_LargeImg activity = Robolectric.buildActivity(Activity_LargeImg.class,
                new Intent(app, Activity_LargeImg.class).putExtra("image_detail", json)).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager opens at the index from the extra, not at the start.
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.iv_like); // before any swipe: the shown image B
        // The like goes to the shown image B, whose count 4 becomes 5.
        assertEquals("5", text(activity, R.id.tv_like));
        waitFor(() -> "1".equals(System.getProperty("stub.like.612")));
        // C has no file id, so its download fails; A, loaded after it, still comes
        waitFor(() -> page(pager, 0).getDrawable() != null);
        assertTrue(page(pager, 1).getDrawable() != null);
        // The failed page keeps a drawable with no bitmap rather than none.
        assertNull(((BitmapDrawable) page(pager, 2).getDrawable()).getBitmap());
    }

    @Test
    public void playVideoStartsOnWifiTogglesAndAsksOnOtherNetworks() {
        network(ConnectivityManager.TYPE_WIFI);
        Activity_PlayVideo activity = startVideo();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(VIDEO, shadowOf(video).getVideoURIString());
        // On Wi-Fi the video is set and started without a dialog.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        View guide = activity.findViewById(R.id.iv_guide);
        // The guide overlay is shown on a first start and a tap hides it.
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        ImageView play = activity.findViewById(R.id.play_button);
        play.performClick();
        assertFalse(video.isPlaying());
        // While paused the button shows the pause image; while playing it shows the play image.
        assertEquals(R.mipmap.puase, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.mipmap.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // the guide was dismissed, so the next start has none
        assertEquals(View.GONE, startVideo().findViewById(R.id.iv_guide).getVisibility());

        // A network type of -1 makes the screen find no connection.
        network(-1);
        Activity_PlayVideo offline = startVideo();
        answerDialog("当前无网络连接，是否退出");
        // After the quit dialog is accepted, the screen finishes only after a delay, so the looper
        // is run 1.5 seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(offline.isFinishing());

        network(ConnectivityManager.TYPE_MOBILE);
        VideoView mobile = startVideo().findViewById(R.id.videoView);
        // On mobile data nothing is loaded until the user agrees to use it.
        assertNull(shadowOf(mobile).getVideoURIString());
        answerDialog("正在使用流量观看视频，是否继续观看");
        assertEquals(VIDEO, shadowOf(mobile).getVideoURIString());
        assertTrue(mobile.isPlaying());
    }

    @Test
    public void playVideoShowsProgressAndResumesOnlyWhatWasPlaying() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<Activity_PlayVideo> controller = Robolectric.buildActivity(Activity_PlayVideo.class,
                new Intent(app, Activity_PlayVideo.class).putExtra("video_url", VIDEO)).setup();
        VideoView video = controller.get().findViewById(R.id.videoView);
        // Gives the shadow media player a 120000 ms duration for this URL and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(120000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VIDEO);
        player.prepare();
        // The prepared callback is fired by hand with a prepared player, which starts the progress
        // updates.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        video.seekTo(30000); // playback has reached 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:30", text(controller.get(), R.id.time));
        // 30 s of a 120 s video is a quarter, so the bar reads 25 and the clock 00:00:30.
        assertEquals(25, ((SeekBar) controller.get().findViewById(R.id.progress_bar)).getProgress());

        // Leaving and coming back resumes a video that was playing before.
        controller.pause().resume();
        assertTrue(video.isPlaying());
        controller.get().findViewById(R.id.play_button).performClick();
        controller.pause().resume(); // paused by the user before leaving: stays paused
        assertFalse(video.isPlaying());
    }

    @Test
    public void oldHistoryListsItsItemsAndDeletesTheTickedOne() {
        Activity_History_Old activity = Robolectric.buildActivity(Activity_History_Old.class,
                new Intent(app, Activity_History_Old.class)).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        // The old history screen builds 30 items on its own, so the empty-state text stays hidden.
        assertEquals(30, recycler.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_nodata).getVisibility());
        // Delete mode must be on before a row can be ticked, and the confirm dialog appears only
        // on save.
        click(activity, R.id.tv_delete);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView_1).performClick();
        click(activity, R.id.tv_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes just the ticked item, leaving 29.
        assertEquals(29, recycler.getAdapter().getItemCount());
    }

    @Test
    public void apkReceiverRunsItsCommandForItsOwnPackageOnly() throws Exception {
        // The recorded command is static and shared, so it is cleared before the checks.
        SystemCallRunner.command = null;
        packageBroadcast("com.example.other");
        // A broadcast for another package issues no command.
        assertNull(SystemCallRunner.command);
        packageBroadcast(app.getPackageName());
        assertEquals("reboot", SystemCallRunner.command);
    }

    /**
     * Delivers the broadcast to the receiver the manifest names for it (Robolectric's own delivery
     * drops the receiver's data scheme, so it matches none).
     */
    private void packageBroadcast(String packageName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Uses the first receiver the manifest declares for this intent; the call fails if none
        // matches.
        ResolveInfo info = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /** The pager's page at a position: pages lie side by side, a pager's width apart. */
    private static ImageView page(ViewPager pager, int position) {
        // Example: with a 720 px pager showing page 1, scrollX is 720, so page 0 is expected at
        // left 0 and page 2 at 1440.
        int left = pager.getScrollX() + (position - pager.getCurrentItem()) * pager.getWidth();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == left) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        // Returns null when no child sits at that offset, as when the page is not laid out.
        return null;
    }

    private Activity_PlayVideo startVideo() {
        return Robolectric.buildActivity(Activity_PlayVideo.class,
                new Intent(app, Activity_PlayVideo.class).putExtra("video_url", VIDEO)).setup().get();
    }

    /**
     * Checks the dialog's message before accepting it, so a test answers only the dialog it
     * expects.
     */
    private static void answerDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back as the key arrives: down then up. */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs posted work so the effect of the key is visible to the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
