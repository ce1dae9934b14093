/*
 * Builds the settings screen. Its header shows the nickname, phone number and avatar for a
 * logged-in user, or blanks otherwise, next to the app version and total cache size. Clicks open
 * the user info, security and push screens, clear the cache, or confirm logout through a dialog
 * that calls HttpUtil.login_cancel. State is shared through the User singleton and
 * MainActivity.user_info. HomeEvent codes arriving on the main thread refresh the nickname
 * (BACK_SAVE_USER_INFO) or switch the header to logged out (BACK_LOGIN_CANCEL). View setup runs in
 * the onInit override, while the EventBus registration is made in onCreate and removed in
 * onDestroy.
 */
package com.melrovo.mdisplay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.http.HttpUtil;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.CacheUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_LOGIN_CANCEL;
import static com.melrovo.mdisplay.Constant.BACK_SAVE_USER_INFO;

public class Activity_Setting extends BaseActivity {

    @BindView(R.id.rlayout_info)
    RelativeLayout rlayoutInfo;
    @BindView(R.id.iv_head)
    AvatarImageView ivHead;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_number)
    TextView tvNumber;
    @BindView(R.id.layout_share)
    RelativeLayout layoutShare;
    @BindView(R.id.layout_msg)
    RelativeLayout layoutMsg;
    @BindView(R.id.layout_clear)
    RelativeLayout layoutClear;
    @BindView(R.id.layout_update)
    RelativeLayout layoutUpdate;
    @BindView(R.id.layout_safe)
    RelativeLayout layoutSafe;
    @BindView(R.id.tv_login_cancel)
    Button btnLoginCancel;
    @BindView(R.id.iv_setting_back)
    ImageView ivSettingBack;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.lay_fly)
    RelativeLayout layFly;
    @BindView(R.id.lay)
    LinearLayout lay;
    @BindView(R.id.iv_version_new)
    ImageView ivVersionNew;
    @BindView(R.id.tv_cache)
    TextView tv_cache;
    @BindView(R.id.relativeLayout)
    RelativeLayout relativeLayout;
    @BindView(R.id.imageView3)
    ImageView imageView3;

    /**
     * Holds whatever object MainActivity.user_info referenced when this activity was created.
     * Changes made to that object elsewhere show up when the name is refreshed.
     */
    private User_Info user_info;
    /**
     * Created on the main thread, so posted runnables run there and may touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        user_info = MainActivity.user_info;
    }

    @Override
    protected void onInit() {
        super.onInit();
        initView();
    }

    private void initView() {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (User.getInstance().isLogin_up()) {
            btnLoginCancel.setVisibility(View.VISIBLE);
        } else {
            btnLoginCancel.setVisibility(View.INVISIBLE);
        }
        setInfo();
        tvVersion.setText(AppUtil.getAppVersionName(this));

        // Reading the cache size may throw; the exception is only printed, and the label keeps its
        // layout text.
        try {
            tv_cache.setText(CacheUtil.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_setting_back, R.id.layout_safe, R.id.rlayout_info, R.id.tv_login_cancel, R.id.layout_msg, R.id.layout_clear})
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_setting_back:
                finish();
                break;
            case R.id.rlayout_info:
                // The info screen opens only for a logged-in user; others get a toast instead.
                if (User.getInstance().isLogin_up()) {
                    intent = new Intent(this, Activity_User_Info.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.layout_safe:
                startActivity(new Intent(Activity_Setting.this, Activity_Safe.class));
                break;
            case R.id.tv_login_cancel:
                // The logout dialog appears only when logged in; otherwise the tap is ignored.
                if (User.getInstance().isLogin_up()) {
                    showAlertDialog();
                }
                break;
            case R.id.layout_msg:
                intent = new Intent(Activity_Setting.this, Activity_Push.class);
                startActivity(intent);
                break;
            case R.id.layout_clear:
                // Both "0KB" and "0K" count as no cache. After a clear the label is set to "0KB",
                // so a second tap shows the no_cache toast instead of clearing again.
                if (tv_cache.getText().toString().trim().equals("0KB") || tv_cache.getText().toString().trim().equals("0K")) {
                    Toast.makeText(Activity_Setting.this, R.string.no_cache, Toast.LENGTH_SHORT).show();
                } else {
                    CacheUtil.clearAllCache(Activity_Setting.this);
                    Toast.makeText(Activity_Setting.this, R.string.cache_no, Toast.LENGTH_SHORT).show();
                    tv_cache.setText("0KB");
                }
                break;

        }
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is empty, so only the message and buttons are shown.
        builder.setTitle("");
        builder.setMessage(R.string.cancel_confirm);
        builder.setIcon(R.mipmap.ic_launcher_round);
        // Cancelable, so pressing back or tapping outside closes the dialog without logging out.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the request is sent here. This screen switches to logged out in mainThread
                // when a HomeEvent with BACK_LOGIN_CANCEL arrives.
                HttpUtil.login_cancel(User.getInstance().getToken());
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private void launcherTheRocket() {
        // After 150 ms the rocket, cloud and launcher animations each start, and each has its own
        // listener that shows and then hides its view.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // 小火箭监听器
                View rocket = findViewById(R.id.rocket);
                Animation rocketAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rocket);
                rocketAnimation.setAnimationListener(new VisibilityAnimationListener(rocket));
                rocket.startAnimation(rocketAnimation);

                // 云
                View cloud = findViewById(R.id.cloud);
                Animation cloudAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.cloud);
                cloudAnimation.setAnimationListener(new VisibilityAnimationListener(cloud));
                cloud.startAnimation(cloudAnimation);

                // 大火箭监听器
                View launcher = findViewById(R.id.launcher);
                Animation launcherAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launcher);
                launcherAnimation.setAnimationListener(new VisibilityAnimationListener(launcher));
                launcher.startAnimation(launcherAnimation);
            }
        }, 150);
    }

    /**
     * 动画开始时清除缓存并显示对应视图，动画结束时隐藏该视图并还原布局
     */
    public class VisibilityAnimationListener implements Animation.AnimationListener {

        /**
         * The view this listener shows at animation start and hides at animation end; when it is
         * null, those steps are skipped.
         */
        private View mVisibilityView;

        public VisibilityAnimationListener(View view) {
            this.mVisibilityView = view;
        }

        /**
         * Replaces the target view, for example to reuse one listener for another view.
         */
        public void setVisibilityView(View v) {
            this.mVisibilityView = v;
        }

        /**
         * The cache is cleared at every animation start that has a view, so one launch of all
         * three animations clears it three times.
         */
        public void onAnimationStart(Animation animation) {
            Log.i("START", "...");
            //这里判断当布局不为空是做显示操作
            if (mVisibilityView != null) {
                CacheUtil.clearAllCache(Activity_Setting.this);
                mVisibilityView.setVisibility(View.VISIBLE);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Each listener restores lay and layFly and shows the toast, so a launch of all three
         * repeats these steps and the toast three times.
         */
        public void onAnimationEnd(Animation animation) {
            Log.i("END", "...");
            if (mVisibilityView != null)
                mVisibilityView.setVisibility(View.GONE);
            lay.setVisibility(View.VISIBLE);
            layFly.setVisibility(View.INVISIBLE);
            Toast.makeText(Activity_Setting.this, R.string.cache_no, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 主线程
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainThread(HomeEvent event) {
        switch (event.getCode()) {
            case BACK_SAVE_USER_INFO:
                // The nickname is re-read from the shared user_info, which the info screen may
                // have changed.
                tvName.setText(user_info.getNickname());
                break;
            case BACK_LOGIN_CANCEL:
                // The flag is cleared before setInfo runs, so setInfo takes its logged-out branch
                // and blanks the header.
                User.getInstance().setLogin_up(false);
                btnLoginCancel.setVisibility(View.INVISIBLE);
                setInfo();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are guarded, so a missing user_info leaves the name alone. The refresh picks up a
        // nickname edited while this screen was in the background.
        if (tvName != null && user_info != null)
            tvName.setText(user_info.getNickname());
    }

    private void setInfo() {
        if (User.getInstance().isLogin_up()) {
            // An empty nickname falls back to a fixed default name.
            tvName.setText(TextUtils.isEmpty(user_info.getNickname()) ? "普通用户" : user_info.getNickname());
            tvNumber.setText(User.getInstance().getPhone_number());
            if (!TextUtils.isEmpty(User.getInstance().getFile_path())) {
                // The avatar is decoded from the local file path kept in User. With no path,
                // ivHead keeps its current image.
                Bitmap bitmap = BitmapFactory.decodeFile(User.getInstance().getFile_path());
                ivHead.setBitmap(bitmap);
            }
        } else {
            tvName.setText("");
            tvNumber.setText("");
            // Logged-out users see the default profile picture.
            ivHead.setImageResource(R.mipmap.mine_profilepicture);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the registration in onCreate, so events stop reaching this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
