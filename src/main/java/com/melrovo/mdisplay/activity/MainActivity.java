/*
 * Hosts the app's five-tab shell, where a bottom RadioGroup and a separate hot-tab label switch
 * fragments inside one FrameLayout by hiding the current one and showing or lazily adding the
 * chosen one. On creation it binds views, registers for HomeEvents that hide or show the bottom
 * menu, and copies saved user fields from SpTool into the User singleton. It then runs a
 * login-status request that, on success, chains into a user-info request, and separately checks
 * the server for a newer app version. Several fields are static (currentIndex, jsInterface,
 * user_info, login_info, progressDialog, context), so MyHandler and other code can reach them;
 * onDestroy saves or clears them.
 */
package com.melrovo.mdisplay.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.LoginStatus;
import com.melrovo.mdisplay.bean.Login_info;
import com.melrovo.mdisplay.bean.UpDateJson;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.fragment.BaseFragment;
import com.melrovo.mdisplay.fragment.Fragment_Game;
import com.melrovo.mdisplay.fragment.Fragment_Image;
import com.melrovo.mdisplay.fragment.Fragment_Mine;
import com.melrovo.mdisplay.fragment.Fragment_Recommend;
import com.melrovo.mdisplay.fragment.Fragment_Video;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.FileUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;
import com.melrovo.mdisplay.view.JSharePop;
import com.melrovo.mdisplay.view.JsInterface;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;

import net.lemonsoft.lemonbubble.LemonBubble;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.HIDE_RADIOGROUP;
import static com.melrovo.mdisplay.Constant.SHOW_RADIOGROUP;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.main_content)
    FrameLayout mainContent;

    @BindView(R.id.rb_video)
    RadioButton rbVideo;

    @BindView(R.id.rb_img)
    RadioButton rbImg;

    @BindView(R.id.rb_hot)
    RadioButton rbHot;

    @BindView(R.id.rb_game)
    RadioButton rbGame;

    @BindView(R.id.rb_mine)
    RadioButton rbMine;

    @BindView(R.id.rg_bottom_menu)
    RadioGroup rgBottomMenu;

    @BindView(R.id.tv_hot)
    TextView tvHot;

    @BindView(R.id.main)
    RelativeLayout main;


    /**
     * Passed to JSharePop in initData; messages sent to it may show a toast and always close the
     * progress dialog.
     */
    public MyHandler handler;
    private JSharePop jSharePop;
    /**
     * Index order is the contract used everywhere: 0 video, 1 image, 2 recommend (the hot tab), 3
     * game, 4 mine.
     */
    private Fragment[] mFragments;
    public static int currentIndex;//当前默认选中mtab
    /**
     * Time of the back press that last showed the exit toast; it starts at zero, so the first
     * press always shows the toast.
     */
    private long firstPressedTime;
    public static JsInterface jsInterface;
    /**
     * Static because MyHandler is a static nested class and reaches the dialog without an activity
     * reference.
     */
    private static ProgressDialog progressDialog;
    public static User_Info user_info;
    public static Login_info login_info;
    private Gson gson = new Gson();
    /**
     * Application context, so MyHandler can show toasts without holding the activity.
     */
    private static Context context;

    private int version_code;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        ButterKnife.bind(this);
        // Paired with the unregister in onDestroy; mainHomeEvent is the subscriber.
        EventBus.getDefault().register(this);
        // Must run before the network calls below because it creates the handler, the progress
        // dialog and the fragments, and starts the login chain through initData.
        initView();
        AppUtil.getScreenInfo(this);
        LogUtil.e("AES", AppUtil.encrypt("7894561230123456789"));
        getUpdate();
        AppUtil.downLoadConfigFile();
        // Runs last; if the storage permission is denied, onRequestPermissionsResult finishes the
        // activity.
        requestPermission();
    }

    private void initView() {
        context = getApplicationContext();
        handler = new MyHandler(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("请稍候");
        // The array holds fresh instances on every creation, and saved fragments are removed below
        // so the array is the only source of tabs.
        mFragments = new Fragment[]{new Fragment_Video(), new Fragment_Image(), new Fragment_Recommend(),
                new Fragment_Game(), new Fragment_Mine()};
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            ft.remove(fragment); // restored from a saved state: the new ones above take their place
        }
        // Only the recommend fragment is added at start; the other tabs are added on their first
        // selection in setIndexSelected.
        ft.add(R.id.main_content, mFragments[2]).commit();
        // currentIndex must name the fragment actually shown, because setIndexSelected hides
        // mFragments[currentIndex] before showing the new one.
        currentIndex = 2;
        User.getInstance().setCurrentIndex(2);
        rgBottomMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Maps each radio id to its index in mFragments; an unknown id changes nothing.
                switch (checkedId) {
                    case R.id.rb_game:
                        setIndexSelected(3);
                        break;
                    case R.id.rb_hot:
                        setIndexSelected(2);
                        break;
                    case R.id.rb_img:
                        setIndexSelected(1);
                        break;
                    case R.id.rb_mine:
                        setIndexSelected(4);
                        break;
                    case R.id.rb_video:
                        setIndexSelected(0);
                        break;
                    default:
                        break;
                }
            }
        });
        // Tapping the hot label checks rbHot, which fires the listener when the check state
        // changes; the direct call also covers the case where rbHot was already checked and no
        // change event fires.
        tvHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbHot.setChecked(true);
                setIndexSelected(2);
            }
        });
        initData();
    }


    private void initData() {
        jSharePop = new JSharePop(this, handler, main);
        jsInterface = new JsInterface(this, jSharePop, main);
        // Each default has the type the value was stored with, which the cast relies on.
        String sp_user_info = (String) SpTool.getParam(this, "user_info", "");
        String token = (String) SpTool.getParam(this, "token", "");
        String file_path = (String) SpTool.getParam(this, "file_path", "");
        String phone_number = (String) SpTool.getParam(this, "phone_number", "");
        String pwd = (String) SpTool.getParam(this, "pass_word", "");
        boolean sign_up = (boolean) SpTool.getParam(this, "sign_up", false);
        // Gson returns null for an empty string, which is the default when nothing was saved, so
        // the fallback below keeps user_info non-null.
        user_info = new Gson().fromJson(sp_user_info, User_Info.class);
        if (user_info == null) {
            user_info = new User_Info();
        }
        User.getInstance().setUser_name(user_info.getNickname());
        User.getInstance().setFile_path(file_path);
        User.getInstance().setToken(token);
        User.getInstance().setPhone_number(phone_number);
        User.getInstance().setPass_word(pwd);
        User.getInstance().setSign_up(sign_up);
        LogUtil.e("uer_info", phone_number);
        // The saved token, possibly empty, starts the login-status then user-info request chain.
        isLogin(token);
    }

    /**
     * Hides the shown fragment, then adds the target on first use or shows it, all in one
     * transaction. Example: from 2 to 0 the recommend fragment is hidden, Video is added and
     * shown, and currentIndex becomes 0.
     */
    private void setIndexSelected(int index) {
        LogUtil.e("current", index);
        User.getInstance().setCurrentIndex(index);
        // The hot label is white only while its tab is selected and grey otherwise.
        if (index == 2) {
            tvHot.setTextColor(Color.parseColor("#ffffff"));
        } else {
            tvHot.setTextColor(Color.parseColor("#606a83"));
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mFragments[currentIndex]);
        if (!mFragments[index].isAdded()) {
            ft.add(R.id.main_content, mFragments[index]).show(mFragments[index]);
        } else {
            ft.show(mFragments[index]);
        }
        ft.commit();
        // Updated after the commit so the next call hides the fragment now on screen.
        currentIndex = index;
    }

    /**
     * Stores the server's login flag in User and then asks for the user info; on failure it only
     * logs, so no user-info request is made.
     */
    private void isLogin(String token) {
        RetrofitFactory.getInstance("https://passport.app.example/").API()
                .getLoginStatus("YOUR_CLIENT_ID", token)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//请求完成后在主线程中更新UI
                .subscribe(new BaseObserver<LoginStatus>() {
                    @Override
                    protected void onSuccess(BaseEntity<LoginStatus> t) throws Exception {
                        LogUtil.e("is_login", gson.toJson(t));
                        if (t.getData() != null) {
                            LoginStatus status = t.getData();
                            User.getInstance().setLogin_up(status.isStatus());
                        }
                        // Called even when data is null, so user info is still requested whenever
                        // the status call succeeds.
                        getUserInfo(token);
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        LogUtil.e("error", e.getMessage());
                    }
                });
    }

    /**
     * Copies nickname, sex, birthday and location into the static user_info, keeping its other
     * fields, and saves it as JSON under the same key initData reads.
     */
    public void getUserInfo(String token) {
        RetrofitFactory.getInstance("https://passport.app.example/").API().getUserInfo("YOUR_CLIENT_ID", token)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//请求完成后在主线程中更新UI
                .subscribe(new BaseObserver<User_Info>() {
                    @Override
                    protected void onSuccess(BaseEntity<User_Info> t) throws Exception {
                        LogUtil.e("user_info", gson.toJson(t));
                        User_Info info = t.getData();
                        if (info != null) {
                            User.getInstance().setUser_name(info.getNickname());
                            user_info.setNickname(info.getNickname());
                            user_info.setSex(info.getSex());
                            user_info.setBirthday(info.getBirthday());
                            user_info.setLocation(info.getLocation());
                            SpTool.setParam(MainActivity.this, "user_info", new Gson().toJson(user_info));

                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        // A failed request leaves saved data as is and only guarantees user_info
                        // is not null.
                        if (user_info == null) {
                            user_info = new User_Info();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (jsInterface != null) {
            jsInterface = null;
        }
        if (jSharePop != null) {
            jSharePop = null;
        }
        // The user data is saved only when login_info is set; this class reads login_info but
        // never assigns it.
        if (login_info != null) {
            String logininfo = new Gson().toJson(login_info, Login_info.class);
            String userinfo = new Gson().toJson(user_info, User_Info.class);
            SpTool.setParam(this, "login_info", logininfo);
            SpTool.setParam(this, "user_info", userinfo);
        }
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Pending messages are dropped so MyHandler does not run after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The static field is cleared so it no longer holds a dialog built on this activity.
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // Hides any LemonBubble first, whatever the back action turns out to be.
        LemonBubble.forceHide();
        // The mine tab skips fragment back navigation and goes straight to the exit check.
        if (currentIndex == 4) {
            backup();
        } else {
            if (BaseFragment.canGoBack()) {
                BaseFragment.goBack();
                // After in-page back navigation the bottom menu is shown again, since a page may
                // have hidden it.
                showRadioGroup();
            } else {
                backup();
            }
        }
    }

    /**
     * Exits on a second press within 2000 ms. Example: a press at time t shows the toast; another
     * at t+1500 gives 1500 < 2000 and exits, while one at t+2500 shows the toast again and resets
     * the time.
     */
    private void backup() {
        if (System.currentTimeMillis() - firstPressedTime >= 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            firstPressedTime = System.currentTimeMillis();
        } else {
            System.exit(0);
            super.onBackPressed();
        }
    }

    /**
     * Delivered on the main thread, so posters on any thread may change view visibility this way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainHomeEvent(HomeEvent event) {
        if (event.getCode() == HIDE_RADIOGROUP) {//隐藏底部菜单
            hideRadioGroup();
        } else if (event.getCode() == SHOW_RADIOGROUP) {//显示底部菜单
            showRadioGroup();
        }
    }

    /**
     * Only changes VISIBLE views to GONE; a view in any other state is left as is.
     */
    private void hideRadioGroup() {
        if (rgBottomMenu != null && rgBottomMenu.getVisibility() == View.VISIBLE)
            rgBottomMenu.setVisibility(View.GONE);
        if (tvHot != null && tvHot.getVisibility() == View.VISIBLE)
            tvHot.setVisibility(View.GONE);
    }

    /**
     * Public so other code can restore the menu; it only turns GONE views back to VISIBLE.
     */
    public void showRadioGroup() {
        if (rgBottomMenu != null && rgBottomMenu.getVisibility() == View.GONE)
            rgBottomMenu.setVisibility(View.VISIBLE);
        if (tvHot != null && tvHot.getVisibility() == View.GONE)
            tvHot.setVisibility(View.VISIBLE);
    }


    private void requestPermission() {
        // Runtime requests apply only above API 21; on 21 and below sd_granted is not set here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 274 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 274);
            } else {
                User.getInstance().setSd_granted(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 274) {
            // An empty result array, as when the request is interrupted, counts as denied and
            // closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                User.getInstance().setSd_granted(true);
            } else {
                Toast.makeText(MainActivity.this, "未开启文件读写权限将无法进行部分操作", Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Static with a weak reference, so queued messages do not keep the activity alive;
     * handleMessage uses only the static context and dialog.
     */
    public static class MyHandler extends Handler {
        WeakReference<MainActivity> weakReference;

        private MyHandler(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Senders must put a String or null in obj; null or empty text skips the toast.
            String toastMsg = (String) msg.obj;
            if (!TextUtils.isEmpty(toastMsg)) {
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }
            // Every message closes a showing progress dialog, with or without toast text.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Joins the description lines, each followed by a newline; ["a","b"] becomes "a\nb\n". Without
     * a description the layout's own text stays.
     */
    private void showUpdateDialog(UpDateJson bean) {
        final Dialog dialog = new Dialog(this, R.style.mytime_dialog);
        dialog.setContentView(R.layout.dialog_update);
        dialog.setCanceledOnTouchOutside(true);
        TextView textView = dialog.findViewById(R.id.tv_content);
        dialog.show();
        List<String> str = bean.getDescription();
        if (str != null && str.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String ss : str) {
                sb.append(ss + "\n");
            }
            textView.setText(sb.toString());
        }
        dialog.findViewById(R.id.iv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The download starts through FileUtil and the dialog closes at once; the close icon only
        // dismisses.
        dialog.findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "  正在下载中  ", Toast.LENGTH_SHORT).show();
                FileUtil.downLoadApk(MainActivity.this, bean);
                dialog.dismiss();
            }
        });

    }

    /**
     * Signs the request with a Unix time in seconds and shows the update dialog only when the
     * server reports a higher version with a package URL; errors are ignored.
     */
    private void getUpdate() {
        version_code = (int) SpTool.getParam(this, "version_code", 0);
        long ts = System.currentTimeMillis() / 1000;
        // signature source for the update request, hashed with MD5 below
        String sign = "code_key=YOUR_CODE_KEY&key=k1&ts=" + ts;
        RetrofitFactory.getInstance("https://passport.app.example/").API().getUpdateUrl(ts, AppUtil.getId2MD5(sign), "k1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpDateJson>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UpDateJson upDateJson) {
                        LogUtil.e("upDateJson", gson.toJson(upDateJson));
                        if (upDateJson != null) {
                            LogUtil.e("update_apk", "server_code=" + upDateJson.getVersion() + "  current_code=" + AppUtil.getAppVersionCode(MainActivity.this));
                            // Example: installed code 5 and server version 6 with a non-empty URL
                            // shows the dialog, while equal codes or an empty URL show nothing.
                            if (AppUtil.getAppVersionCode(MainActivity.this) < upDateJson.getVersion() && !TextUtils.isEmpty(upDateJson.getPackage_url())) {
                                showUpdateDialog(upDateJson);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
