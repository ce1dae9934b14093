/*
 * Shows a list of images full screen, one at a time, taken from JSON in the "image_detail" extra.
 * Each item is fetched as a 1920x1080 bitmap with a cookie built from the AppUtil.getMd5 value and
 * the user token. onInit gates loading on network type: 0 shows a dialog that ends the activity,
 * and 5 shows a warning whose continue button loads the images. Any other type loads them at once
 * and starts a recheck every 1.5 seconds. The index field is shared state: flings and arrow taps
 * move it, and image replies, the labels and the like and collect buttons all follow it.
 */
package com.melrovo.mdisplay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.ImageDetail;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

import okhttp3.Call;

import static com.melrovo.mdisplay.Constant.BASE_LIKE_COLLECT;
import static com.melrovo.mdisplay.Constant.URL_IMG;

public class ActivityImg extends BaseActivity {


    @BindView(R.id.imageView)
    PhotoView imageView;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_like)
    ImageView ivLike;
    @BindView(R.id.tv_like)
    TextView tvLike;
    @BindView(R.id.iv_collect)
    ImageView ivCollect;
    @BindView(R.id.lay_detail)
    RelativeLayout lay_detail;
    @BindView(R.id.ivimg_back)
    ImageView ivimgBack;
    @BindView(R.id.lay)
    RelativeLayout lay;
    @BindView(R.id.avi)
    AVLoadingIndicatorView avi;
    @BindView(R.id.iv_left)
    ImageView iv_left;
    @BindView(R.id.iv_right)
    ImageView iv_right;
    /**
     * Position in list of the item on screen. It is set from the extra in initView, moved by
     * flings and arrow taps, and read by the like and collect handlers.
     */
    private int index;
    private ImageDetail imageDetail;
    private List<ImageDetail.ListBean> list;
    /**
     * Built without a Looper argument, so it posts to the main thread that creates the activity;
     * it carries both runnables below.
     */
    private Handler handler=new Handler();

    /**
     * Ends the activity; each dialog's exit button posts it with a delay of 1.5 seconds.
     */
    private Runnable finishRunnable=new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            finish();
        }
    };

    /**
     * Network recheck: while the type is neither 0 nor 5 it reposts itself every 1.5 seconds. Type
     * 0 shows the no-network dialog and type 5 shows the mobile-data warning; either one ends the
     * polling.
     */
    private Runnable runnable=new  Runnable() {
        @Override
        public void run() {
            stopNetTask();
            if (AppUtil.getNetType()==0){
                showNonet();
            }else {
                startNetTask();
                // The repost made just above is cancelled again here, so a type-5 result leaves no
                // recheck pending while the warning is up.
                if (AppUtil.getNetType()== 5){
                    stopNetTask();
                    show4GAlarm();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and hidden-navigation flags are set before setContentView, and
        // hideNavigationBar then adds the immersive flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        hideNavigationBar();
        setContentView(R.layout.activityimg);
        ButterKnife.bind(this);
        // Forces full brightness for this activity's window.
        changeAppBrightness();

    }

    @Override
    protected void onInit() {
        super.onInit();
        /*
        * 判断网络状况
        * */
        if (AppUtil.getNetType() == 0) {
            showNonet();
        } else if (AppUtil.getNetType() == 5) {
            show4GAlarm();
        } else {
            // Polling starts only on this branch; loading that follows the warning's continue
            // button runs without it.
            startNetTask();
            initData();
        }
    }

    private void initData() {
        // Gson returns null for a missing extra, which leads into the null branch below; malformed
        // JSON throws instead and returns here with no message.
        String image_detail = getIntent().getStringExtra("image_detail");
        try {
            imageDetail = new Gson().fromJson(image_detail, ImageDetail.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // With no detail or an empty list, the overlay and a toast are shown and initView is
        // skipped, so no image request is made.
        if (imageDetail == null) {
            lay_detail.setVisibility(View.VISIBLE);
            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show();
        } else {
            list = imageDetail.getList();
            if (list == null || list.size() == 0) {
                lay_detail.setVisibility(View.VISIBLE);
                Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show();
            } else {
                initView();
                initImgListener();
            }
        }
    }

    private void initView() {
        imageView = this.findViewById(R.id.imageView);
        // Paired with the false call in onDestroy.
        AppUtil.ControlScreenGrating(this, true);
        // A single item hides both arrows; otherwise only the arrow at an end is hidden. For
        // example, with 3 items and index 2, only the left arrow stays.
        if (list.size() == 1) {
            iv_left.setVisibility(View.INVISIBLE);
            iv_right.setVisibility(View.INVISIBLE);
        }
        index = imageDetail.getIndex();
        if (index == 0) {
            iv_left.setVisibility(View.INVISIBLE);
        }
        if (index == list.size() - 1) {
            iv_right.setVisibility(View.INVISIBLE);
        }
        getImgs(index);
        initItem(index);
    }

    private void initImgListener() {
        // The minimum, medium and maximum scales sit a hair around 1, so pinch zoom leaves the
        // image at its fitted size.
        imageView.setMinimumScale(0.999999f);
        imageView.setMediumScale(1f);
        imageView.setMaximumScale(1.000001f);
        /*
        * Set up a fling listener to switch images
        * */
        imageView.setOnSingleFlingListener(new OnSingleFlingListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts when it moves more than 50 pixels sideways while the overlay is
                // hidden. For example, from x=300 to x=200 is 100 leftward, so the next item
                // loads. At the last item the fling is still consumed but nothing changes.
                if (e1.getX() - e2.getX() > 50 && lay_detail.getVisibility() == View.GONE) {
                    if (index < list.size() - 1) {
                        index++;
                        show_hide_right();
                    }
                    return true;
                } else if (e2.getX() - e1.getX() > 50 && lay_detail.getVisibility() == View.GONE) {
                    if (index > 0) {
                        index--;
                        show_hide_left();
                    }
                    return true;
                }
                return false;
            }
        });
        /*
        * 设置单击监听事件
        * */
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A confirmed single tap shows the overlay; tapping the overlay hides it again in
                // onViewClicked.
                lay_detail.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    private void initItem(int index) {
        // Fills the overlay from the item at index: its title, its like count, and filled or empty
        // icons depending on is_like and is_collect.
        tvTitle.setText(list.get(index).getTitle());
        tvLike.setText(list.get(index).getLike_count() + "");
        if (list.get(index).isIs_like()) {
            ivLike.setImageResource(R.mipmap.icon_img_like_pre);
        } else {
            ivLike.setImageResource(R.mipmap.icon_img_like);
        }
        if (list.get(index).isIs_collect()) {
            ivCollect.setImageResource(R.mipmap.icon_img_collect_pre);
        } else {
            ivCollect.setImageResource(R.mipmap.icon_img_collect);
        }
        tvLike.setText(list.get(index).getLike_count() + "");
        // An alpha of 25 out of 255 leaves the label backgrounds about 10 percent opaque.
        tvLike.getBackground().setAlpha(25);
        tvTitle.getBackground().setAlpha(25);
    }

    /**
     * Requests the bitmap for the item at index. The parameter shadows the field, so the callback
     * can tell whether the user moved to another item before the reply arrived.
     */
    private void getImgs(int index) {
        try {
            // The cookie carries the AppUtil.getMd5 value and the current user token; the
            // requested size is always 1920 by 1080.
            OkHttpUtils.get().url(URL_IMG)
                    .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" +
                            "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                    .addParams("file_id", list.get(index).getId())
                    .addParams("width", "1920")
                    .addParams("height", "1080")
                    .build().execute(new BitmapCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    // On failure the spinner is hidden, a toast appears and the overlay is shown.
                    avi.hide();
                    Toast.makeText(ActivityImg.this, "加载图片失败", Toast.LENGTH_SHORT).show();
                    lay_detail.setVisibility(View.VISIBLE);
                }
                @Override
                public void onResponse(Bitmap response, int id) {
                    LogUtil.e("response_id", "get3Dimage_response_id: " + id);
                    if (index != ActivityImg.this.index) {
                        return; // another item was asked for since: its reply shows instead
                    }
                    avi.hide();
                    // A null bitmap leaves the previous image in place and shows the failure
                    // toast.
                    if (response != null) {
                        imageView.setImageBitmap(response);
                    } else {
                        Toast.makeText(ActivityImg.this, "加载图片失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while the request is built, such as an index outside list.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            lay_detail.setVisibility(View.VISIBLE);
            avi.hide();
        }
    }

    /**
     * Arrow taps change index without a bounds check. They rely on the arrow at an end being
     * INVISIBLE, since an invisible view receives no taps. A tap on the image shows the overlay,
     * and a tap on the overlay hides it.
     */
    @OnClick({R.id.imageView, R.id.iv_collect, R.id.iv_left,
            R.id.iv_like, R.id.iv_right, R.id.ivimg_back, R.id.lay_detail})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imageView:
                hideNavigationBar();
                lay_detail.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_collect:
                deal_collect();
                break;
            case R.id.iv_left:
                index--;
                show_hide_left();
                break;
            case R.id.iv_like:
                deal_like();
                break;
            case R.id.iv_right:
                index++;
                show_hide_right();
                break;
            case R.id.ivimg_back:
                finish();
                break;
            case R.id.lay_detail:
                hideNavigationBar();
                lay_detail.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs after index has been decremented. It hides the left arrow at 0 and always re-shows the
     * right one, because an item now lies to the right. It then shows the spinner and loads the
     * image and the labels.
     */
    private void show_hide_left() {
        hideNavigationBar();
        if (list == null || list.size() == 0) {

        } else {
            avi.setVisibility(View.VISIBLE);
            avi.show();
            if (index == 0) {
                iv_left.setVisibility(View.INVISIBLE);
            }
            iv_right.setVisibility(View.VISIBLE);
            getImgs(index);
            initItem(index);
        }
    }

    /**
     * Mirror of show_hide_left that runs after an increment; here the right arrow is hidden at the
     * last index.
     */
    private void show_hide_right() {
        hideNavigationBar();
        if (list == null || list.size() == 0) {

        } else {
            avi.setVisibility(View.VISIBLE);
            avi.show();
            if (index == list.size() - 1) {
                iv_right.setVisibility(View.INVISIBLE);
            }
            iv_left.setVisibility(View.VISIBLE);
            getImgs(index);
            initItem(index);
        }
    }

    /**
     * Toggles the favourite flag locally and updates the icon at once; the outcome of the DELETE
     * or POST request never changes the local flag.
     */
    private void deal_collect() {
        if (list == null || list.size() == 0) {

        } else {
            if (list.get(index).isIs_collect()) {
                list.get(index).setIs_collect(false);
                collectImg_cancel(list.get(index).getSourceId());
                ivCollect.setImageResource(R.mipmap.icon_img_collect);
            } else {
                collectImg(list.get(index).getSourceId());
                ivCollect.setImageResource(R.mipmap.icon_img_collect_pre);
                list.get(index).setIs_collect(true);
            }
        }
    }

    /**
     * A like is one-way: an item that is already liked only shows a toast. Otherwise the count
     * rises locally, for example from 7 to 8, without waiting for the reply to likeImg.
     */
    private void deal_like() {
        if (list == null || list.size() == 0) {

        } else {
            if (list.get(index).isIs_like()) {
                Toast.makeText(this, "已经点赞过", Toast.LENGTH_SHORT).show();
            } else {
                likeImg(list.get(index).getSourceId());
                list.get(index).setLike_count(list.get(index).getLike_count() + 1);
                list.get(index).setIs_like(true);
                tvLike.setText(list.get(index).getLike_count() + "");
                ivLike.setImageResource(R.mipmap.icon_img_like_pre);
            }
        }
    }


    /**
     * POSTs the media id to the favorite endpoint with the same cookie as getImgs; the reply is
     * only logged.
     */
    private void collectImg(int id) {
        OkHttpUtils.post()
                .url(BASE_LIKE_COLLECT + "favorite?media_id=" + id)
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" +
                        "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.e("collect_result", response);
            }
        });
    }

    private void collectImg_cancel(int id) {
        LogUtil.e("id", id);
        // Uses the same URL as collectImg, sent as a DELETE to remove the favourite.
        OkHttpUtils.delete().url(BASE_LIKE_COLLECT + "favorite?media_id=" + id)
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" +
                        "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.e("collectImg_cancel", response);
            }
        });
    }

    private void likeImg(int id) {
        // POSTs the media id to the like endpoint; the reply is only logged.
        OkHttpUtils.post()
                .url(BASE_LIKE_COLLECT + "like?media_id=" + id)
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" +
                        "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.e("likeImg", response);
            }
        });
    }

    /**
     * With SYSTEM_UI_FLAG_IMMERSIVE the bars come back after an edge swipe and stay, so taps and
     * page changes call this again to hide them.
     */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
        uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void startNetTask(){
        stopNetTask();
        // Removing first keeps at most one pending copy of runnable in the queue.
        handler.postDelayed(runnable,1500);
    }

    private  void stopNetTask(){
        handler.removeCallbacks(runnable);
    }

    private void showNonet() {
        // The only button hides the dialog and ends the activity 1.5 seconds later.
        LemonHello.getWarningHello("提示", "当前无网络连接")
                .addAction(new LemonHelloAction("我知道啦", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                        handler.postDelayed(finishRunnable,1500);
                    }
                })).show(this);

    }

    private void show4GAlarm() {
        // Continue loads the images through initData; exit ends the activity 1.5 seconds later, as
        // in the no-network dialog.
        LemonHello.getWarningHello("提示","您正在使用手机流量观看视频")
                .addAction(new LemonHelloAction("继续观看", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                        initData();
                    }
                })).addAction(new LemonHelloAction("退出", new LemonHelloActionDelegate() {
            @Override
            public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                helloView.hide();
                handler.postDelayed(finishRunnable,1500);
            }
        })).show(this);


    }

    //改变App当前Window亮度
    private void changeAppBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_FULL applies only to this window and leaves the system brightness
        // setting unchanged.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending recheck so it cannot show a dialog after the activity is gone.
        stopNetTask();
        AppUtil.ControlScreenGrating(this, false);
        super.onDestroy();
    }
}
