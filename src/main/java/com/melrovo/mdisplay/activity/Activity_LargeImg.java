/*
 * Shows a full-screen pager of images described by a JSON intent extra, fetching each page's
 * bitmap from the network one at a time, and lets the user like or collect the item on screen.
 * initData parses the extra into imageDetail and list. initView then builds one ImageView per
 * entry, opens the pager at the start index and starts the load chain. The handler runs runnable,
 * which calls get3DImg for current_task; each callback fills that page, moves current_task forward
 * with wrap-around and posts the next load until it returns to the start index. current_item
 * tracks the visible page and drives the arrows, the overlay and the like and collect actions,
 * while current_task tracks loading only.
 */
package com.melrovo.mdisplay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.adapter.ViewPagerAdapter;
import com.melrovo.mdisplay.bean.ImageDetail;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class Activity_LargeImg extends AppCompatActivity {
    @BindView(R.id.ivimg_back)
    ImageView back;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    private List<ImageView> imageViews = new ArrayList<>();
    private ViewPagerAdapter adapter;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_like)
    ImageView ivLike;
    @BindView(R.id.tv_like)
    TextView tvLike;
    @BindView(R.id.iv_collect)
    ImageView ivCollect;
    @BindView(R.id.lay)
    RelativeLayout lay;
    @BindView(R.id.iv_left)
    ImageView iv_left;
    @BindView(R.id.iv_right)
    ImageView iv_right;
    @BindView(R.id.lay_detail)
    RelativeLayout lay_detail;
    /**
     * Index of the page on screen; set in initView and in onPageSelected, and read by every click
     * handler to pick the list entry.
     */
    private int current_item;
    private int current_task = -1;//当前正在加载的图片在list中的序号
    private List<ImageDetail.ListBean> list;
    private ImageDetail imageDetail;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.layout_largeimg);
        hideNavigationBar();
        // Binding has to come before initData, because initData and initView touch lay_detail,
        // viewpager and the other bound views.
        ButterKnife.bind(this);
        initData();

    }

    private void initData() {
        String image_detail = getIntent().getStringExtra("image_detail");
        try {
            // Gson returns null for a null extra, which is handled below; on a parse exception the
            // method returns and list stays null, which the click handlers check for.
            imageDetail = new Gson().fromJson(image_detail, ImageDetail.class);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        if (imageDetail == null) {
            lay_detail.setVisibility(View.VISIBLE);
            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show();
        } else {
            list = imageDetail.getList();
            if(list!=null&&list.size()!=0){
                // The start index is used directly for setCurrentItem, imageViews.get and
                // list.get, so it must lie in 0..size-1.
                current_task = imageDetail.getIndex();
                initView();
            }else {
                lay_detail.setVisibility(View.VISIBLE);
                Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show();
            }

        }


    }

    private void initView() {
        // Paired with the false call in onDestroy.
        AppUtil.ControlScreenGrating(this,true);
        // one page per list item, in list order; each gets its image when it has loaded
        for (int i = 0; i < list.size(); i++) {
            imageViews.add(new ImageView(this));
        }
        // The adapter gets the same list that get3DImg fills; getNewList is called after each
        // bitmap arrives.
        adapter = new ViewPagerAdapter(this, imageViews);
        viewpager.setAdapter(adapter);
        // The page listener is attached only further down, so this jump does not reach
        // onPageSelected; current_item and initItem are therefore set by hand for the first page.
        viewpager.setCurrentItem(current_task);
        current_item = current_task;
        if(list.size()==1){
            iv_left.setVisibility(View.INVISIBLE);
            iv_right.setVisibility(View.INVISIBLE);
        }
        // The left arrow starts hidden whatever the size; with a single item the branch above has
        // hidden the right one too.
        iv_left.setVisibility(View.INVISIBLE);
        initItem(current_task);
        startTask();
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                current_item = position;
                LogUtil.e("current_itemc", current_item);
                // Refreshes the title, like count and icons for the newly selected entry.
                initItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Copies the entry at position into the header views; position must be a valid list index.
     */
    private void initItem(int position) {
        tvTitle.setText(list.get(position).getTitle());
        tvLike.setText("" + list.get(position).getLike_count());
        if (list.get(position).isIs_like()) {
            ivLike.setImageResource(R.mipmap.icon_img_like_pre);
        } else {
            ivLike.setImageResource(R.mipmap.icon_img_like);
        }
        if (list.get(position).isIs_collect()) {
            ivCollect.setImageResource(R.mipmap.icon_img_collect_pre);
        } else{
            ivCollect.setImageResource(R.mipmap.icon_img_collect);
        }

        tvLike.setText("" + list.get(position).getLike_count());
        // Drawable alpha runs 0–255, so 25 leaves the label backgrounds mostly transparent.
        tvLike.getBackground().setAlpha(25);
        tvTitle.getBackground().setAlpha(25);
    }

    /* 隐藏虚拟按键 */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // With IMMERSIVE, a swipe brings the bars back, which is why the page click handler calls
        // this method again.
        uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

        decorView.setSystemUiVisibility(uiFlags);
    }

    /**
     * Requests a 1920x1080 bitmap for the file id, sending a cookie built from the device hash and
     * the user token. The result goes into the page at current_task, not the page named by id.
     * That is correct only because the chain keeps one request in flight: the next load is posted
     * only from this callback.
     */
    private void get3DImg(String id) {
        OkHttpUtils
                .get()//
                .url("https://media.example/api/feed/media/3dimage")
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" + "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .addParams("file_id", id)
                .addParams("width", "1920")
                .addParams("height", "1080")
                .build()//
                .execute(new BitmapCallback() {


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        onResponse(null, id); // the page stays empty and the next image loads
                    }

                    @Override
                    public void onResponse(Bitmap response, int id) {
                        LogUtil.e("response_id", "get3Dimage_response_id: " + id);
                        // current_task is read when the callback runs; it still names the
                        // requested page because it is advanced only further down.
                        ImageView imageView = imageViews.get(current_task);
                        imageView.setImageBitmap(response);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (adapter != null) {
                            adapter.getNewList(imageViews);
                        }
                        // Each loaded page gets a tap handler that shows the overlay and sets the
                        // arrows from current_item; for example, with 5 items on item 4 the left
                        // arrow shows and the right one hides.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideNavigationBar();
                                lay_detail.setVisibility(View.VISIBLE);
                                if(current_item==0){
                                    iv_left.setVisibility(View.INVISIBLE);
                                }else {
                                    iv_left.setVisibility(View.VISIBLE);
                                }

                                if(current_item==imageViews.size()-1){
                                    iv_right.setVisibility(View.INVISIBLE);
                                }else {
                                    iv_right.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // 依次加载下一张，回到起始序号时停止
                        current_task++;
                        // Example: 4 items, start index 2: pages load in the order 2, 3, 0, 1,
                        // then the index wraps back to 2 and the chain stops. With 1 item: 0
                        // becomes 1, wraps to 0, which equals the start, so it stops after one
                        // load.
                        if (current_task >= list.size()) {
                            current_task = 0;
                        }
                        // The isDestroyed check keeps a response that arrives after the screen has
                        // closed from posting another load.
                        if(current_task!=imageDetail.getIndex()&&!isDestroyed()){
                            startTask();
                        }

                    }
                });


    }


    @OnClick({R.id.iv_collect, R.id.ivimg_back, R.id.iv_like, R.id.lay_detail,R.id.iv_left,R.id.iv_right})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_collect:
                deal_collect();
                break;
            case R.id.ivimg_back:
                finish();
                break;
            case R.id.iv_like:
                deal_like();
                break;
            case R.id.lay_detail:
                // Tapping the overlay hides it again; the page tap handler shows it.
                lay_detail.setVisibility(View.INVISIBLE);
                break;
            case R.id.iv_left:
                show_hide_left();
                break;
            case R.id.iv_right:
                show_hide_right();
                break;
        }
    }

    /**
     * Moves one page back; the pager change then updates current_item through onPageSelected.
     * Stepping back from page 1 lands on page 0, so the left arrow hides. The right arrow is shown
     * after every tap, because a page now lies to the right.
     */
    private void show_hide_left() {
        if(list==null||list.size()==0){
            return;
        }
        if(current_item==1){
            iv_left.setVisibility(View.INVISIBLE);
        }
        if(current_item>0){
            viewpager.setCurrentItem(current_item-1);
        }
        iv_right.setVisibility(View.VISIBLE);
    }

    private void show_hide_right() {
        if(list==null||list.size()==0){
            return;
        }
        // Example: 5 pages on item 3 moves to item 4, the last, so the right arrow hides.
        if(current_item==imageViews.size()-2){
            iv_right.setVisibility(View.INVISIBLE);
        }
        if(current_item<list.size()-1){
            viewpager.setCurrentItem(current_item+1);
        }
        iv_left.setVisibility(View.VISIBLE);

    }

    /**
     * Toggles the collect state at once in the local entry and the icon; the request callbacks
     * only log, so a failed request leaves the local state changed.
     */
    private void deal_collect() {

        if(list==null||list.size()==0){
            return;
        }
        if (!list.get(current_item).isIs_collect()) {
             collectImg(list.get(current_item).getSourceId());
            ivCollect.setImageResource(R.mipmap.icon_img_collect_pre);
            list.get(current_item).setIs_collect(true);
        } else {
            list.get(current_item).setIs_collect(false);
            collectImg_cancel(list.get(current_item).getSourceId());
            ivCollect.setImageResource(R.mipmap.icon_img_collect);
        }
    }

    /**
     * Liking is one-way: the local count goes up by one and the flag is set straight away, and a
     * second tap only shows a toast.
     */
    private void deal_like() {
        if(list==null||list.size()==0){
            return;
        }
        if (list.get(current_item).isIs_like()) {
            Toast.makeText(this, "已经点赞过", Toast.LENGTH_SHORT).show();
        } else {
            likeImg(list.get(current_item).getSourceId());
            list.get(current_item).setLike_count(list.get(current_item).getLike_count() + 1);
            list.get(current_item).setIs_like(true);
            tvLike.setText("" + list.get(current_item).getLike_count());
            ivLike.setImageResource(R.mipmap.icon_img_like_pre);
        }
    }

    /**
     * POST to the favorite endpoint adds the item; collectImg_cancel sends DELETE to the same
     * endpoint to remove it.
     */
    private void collectImg(int id) {
        OkHttpUtils
                .post()
                .url("https://media.example/api/feed/favorite?media_id="+id)
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" + "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build()
                .execute(new StringCallback() {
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
        LogUtil.e("id",id);
        OkHttpUtils
                .delete()
                .url("https://media.example/api/feed/favorite?media_id="+id)
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this) + ";" + "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build()
                .execute(new StringCallback() {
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
    /**
     * Registers a like for the media id; the reply is only logged.
     */
    private void likeImg(int id) {
        OkHttpUtils
                .post()
                .url("https://media.example/api/feed/like?media_id="+id )
                .addHeader("Cookie", "MDISPLAY_ID=" + AppUtil.getMd5(this)+ ";" + "MDISPLAY_PASSPORT_TOKEN=" + User.getInstance().getToken() + ";")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LogUtil.e("likeImg",response);
                    }
                });

    }

    private Handler handler = new Handler();
    /**
     * current_task is read when the runnable runs, not when it is posted.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            get3DImg(list.get(current_task).getId());
        }
    };

    private void startTask() {
        // Removing any pending run first means at most one load is queued at a time.
        stopTask();
        handler.post(runnable);
    }

    private void stopTask() {
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a load that is queued but not started; a request already in flight is stopped from
        // chaining by the isDestroyed check.
        handler.removeCallbacks(runnable);
        AppUtil.ControlScreenGrating(this,false);

    }


}
