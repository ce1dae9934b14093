/*
 * Handles password login for the phone number already held by the User singleton, and a
 * forgot-password flow that checks the typed number, sends a captcha code and sets a new password.
 * The three layouts swap visibility: login, number entry, then code plus new password. A Handler
 * runnable counts count down on tvTime once a second; the retry label marks when a new code may be
 * requested. A successful login stores the password, token and login flag in SpTool and User,
 * posts a HomeEvent and closes the screen, and a successful password change chains into that same
 * login.
 */
package com.melrovo.mdisplay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.CaptchaCodeResult;
import com.melrovo.mdisplay.bean.LoginResult;
import com.melrovo.mdisplay.bean.PostPwdResult;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import static com.melrovo.mdisplay.Constant.BACK_LOGIN;

public class Activity_Login_Find extends AppCompatActivity {
    @BindView(R.id.iv_login_back)
    ImageView ivLoginBack;
    @BindView(R.id.lay_login)
    RelativeLayout layLogin;
    @BindView(R.id.lay_find_pwd)
    RelativeLayout layFindPwd;
    @BindView(R.id.lay_find_login)
    RelativeLayout layFindLogin;
    @BindView(R.id.et_pwd)
    EditText etPwd;
    @BindView(R.id.textView4)
    TextView textView4;
    @BindView(R.id.tv_go_login)
    TextView tvGoLogin;
    @BindView(R.id.tv_forget)
    TextView tvForget;
    @BindView(R.id.et_find_pwd)
    EditText etFindPwd;
    @BindView(R.id.tv_find_next)
    TextView tvFindNext;
    @BindView(R.id.et_find_code)
    EditText etFindCode;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.et_new_pwd)
    EditText etNewPwd;
    @BindView(R.id.tv_new_login)
    TextView tvNewLogin;
    private String patch_code;
    /**
     * Seconds left in the captcha countdown; reset to 60 before each new countdown.
     */
    private int count = 60;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_find);
        ButterKnife.bind(this);
    }


    @OnClick({R.id.iv_login_back, R.id.tv_go_login, R.id.tv_forget, R.id.tv_new_login, R.id.tv_find_next, R.id.tv_time})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_time:
                // The label text serves as the state: while the countdown shows seconds, taps are
                // ignored; only the retry label restarts it.
                if (!tvTime.getText().toString().equals("重新获取")) {
                    break;
                }
                count = 60;
                startTimerTask();
                send_captcha_code(User.getInstance().getPhone_number());
                break;
            case R.id.iv_login_back:
                finish();
                break;
            case R.id.tv_go_login:
                String pwd = etPwd.getText().toString().trim();
                // The trimmed password must be 6 to 20 characters.
                if (pwd.length() < 6 || pwd.length() > 20) {
                    Toast.makeText(this, R.string.pwd_length_wrong, Toast.LENGTH_SHORT).show();
                    break;
                }
                login(pwd);
                break;
            case R.id.tv_forget:
                layLogin.setVisibility(View.INVISIBLE);
                layFindPwd.setVisibility(View.VISIBLE);
                layFindLogin.setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_new_login:
                String pwd_new = etNewPwd.getText().toString().trim();
                String code = etFindCode.getText().toString().trim();
                // The code is checked first and must be exactly 6 characters; then the password
                // gets the same 6–20 rule as login.
                if (code.length() != 6) {
                    Toast.makeText(this, "请输入正确的6位验证码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (pwd_new.length() < 6 || pwd_new.length() > 20) {
                    Toast.makeText(this, "输入的密码长度不对", Toast.LENGTH_SHORT).show();
                    break;
                }
                login_new(code, pwd_new);
                break;


            case R.id.tv_find_next:
                String num = etFindPwd.getText().toString().trim();
                // Only a number equal to the one stored in User moves on, so the code is always
                // sent to that number.
                if (!TextUtils.isEmpty(num) && User.getInstance().getPhone_number().equals(num)) {
                    layLogin.setVisibility(View.INVISIBLE);
                    layFindPwd.setVisibility(View.INVISIBLE);
                    layFindLogin.setVisibility(View.VISIBLE);
                    // Shows 60s at once, because the runnable first ticks after one second.
                    tvTime.setText(count + "s");
                    startTimerTask();
                    send_captcha_code(num);
                } else {
                    Toast.makeText(this, R.string.num_no_num, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Sends the app id, the stored phone number and the encrypted password. Success needs both
     * non-null data and the error text "success"; otherwise the server's error text is shown.
     */
    private void login(String pwd) {
        LogUtil.e("info", User.getInstance().getPhone_number());
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_APP_ID");
        map.put("phone_number", User.getInstance().getPhone_number());
        map.put("user_password", AppUtil.encrypt(pwd));
        RetrofitFactory.getInstance("https://passport.example/").API()
                .getLoginResult(map)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())      //请求完成后在主线程中执行
                .subscribe(new BaseObserver<LoginResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<LoginResult> t) throws Exception {
                        if (t.getData() != null && TextUtils.equals(t.getError(), "success")) {
                            LoginResult result = t.getData();
                            SpTool.setParam(Activity_Login_Find.this, "pass_word", pwd);
                            SpTool.setParam(Activity_Login_Find.this, "token", result.getToken());
                            SpTool.setParam(Activity_Login_Find.this, "login_up", true);

                            User.getInstance().setPass_word(pwd);
                            User.getInstance().setLogin_up(true);
                            User.getInstance().setToken(t.getData().getToken());
                            // Other screens subscribed to HomeEvent learn of the login before this
                            // screen finishes.
                            EventBus.getDefault().post(new HomeEvent(BACK_LOGIN));
                            finish();
                        } else {
                            Toast.makeText(Activity_Login_Find.this, t.getError(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        // Failures that are not network errors show nothing.
                        if (isNetWorkError) {
                            Toast.makeText(Activity_Login_Find.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onCodeError(BaseEntity<LoginResult> t) throws Exception {
                        super.onCodeError(t);
                        if (!TextUtils.isEmpty(t.getError())) {
                            // Only error texts that contain "password" get a toast;
                            // super.onCodeError runs first.
                            if (t.getError().contains("password")) {
                                Toast.makeText(Activity_Login_Find.this, "输入的密码错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

    }

    private void login_new(String code, final String pwd_new) {
        RetrofitFactory.getInstance("https://passport.example/").API()
                .postPwd(User.getInstance().getPhone_number(), code, AppUtil.encrypt(pwd_new))
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())      //请求完成后在主线程中执行
                .subscribe(new BaseObserver<PostPwdResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<PostPwdResult> t) throws Exception {
                        LogUtil.e("post_pwd", new Gson().toJson(t));
                        if (TextUtils.equals(t.getError(), "success")) {
                            // After the password is changed, the normal login runs with the new
                            // password, so the stored credentials come from that login.
                            login(pwd_new);
                        } else {
                            Toast.makeText(Activity_Login_Find.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        Toast.makeText(Activity_Login_Find.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onCodeError(BaseEntity<PostPwdResult> t) throws Exception {
                        super.onCodeError(t);
                        if (t != null) {
                            // Code 303 is handled as an invalid captcha: the countdown stops and
                            // the label goes straight to retry so a new code can be requested. Any
                            // other code closes the screen.
                            if (t.getCode() == 303) {
                                stopTimerTask();
                                count = 60;
                                tvTime.setText("重新获取");
                                Toast.makeText(Activity_Login_Find.this, "无效的验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Activity_Login_Find.this, "登录失败", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }


                });
    }

    private void send_captcha_code(final String num) {
        RetrofitFactory.getInstance("https://passport.example/").API()
                .getcaptcharesult(num)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())      //请求完成后在主线程中执行
                .subscribe(new BaseObserver<CaptchaCodeResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<CaptchaCodeResult> t) throws Exception {
                        LogUtil.e("send_captcha_code", new Gson().toJson(t));
                        // The number is saved only after the server has accepted the send request.
                        User.getInstance().setPhone_number(num);//请求成功之后视为手机号码有效
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        Toast.makeText(Activity_Login_Find.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private Handler handler = new Handler();
    // 验证码倒计时，每秒更新一次
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            count--;
            tvTime.setText(count + "s");
            // The next tick is queued before the end check, so the stop call below cancels that
            // just-queued tick. Starting from 60, the label runs 59s down to 1s, and the 1s tick
            // replaces it with the retry label, about 59 seconds in all.
            startTimerTask();
            if (count <= 1) {
                stopTimerTask();
                tvTime.setText("重新获取");
            }

        }
    };

    private void startTimerTask() {
        // Removing first keeps repeated starts, such as a resend during a countdown, from stacking
        // several ticks per second.
        stopTimerTask();
        handler.postDelayed(runnable, 1000);//1秒后执行
    }

    private void stopTimerTask() {
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so that it cannot update tvTime after the screen is destroyed.
        stopTimerTask();
    }
}
