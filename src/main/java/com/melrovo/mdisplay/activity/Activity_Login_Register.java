/*
 * Completes sign-up for a phone number that is already held in the User singleton. On creation it
 * requests a captcha SMS, and only when that succeeds does it reveal the registration form and
 * start a 60-second countdown on the resend label. Submitting a 6-character code and a 6–20
 * character password posts them to the registration endpoint. On success the credentials are
 * written to SpTool preferences and to User, then login is called with the same password. The
 * countdown state (count, handler, runnable) is shared by the resend click, the server's 303 error
 * path and onDestroy.
 */
package com.melrovo.mdisplay.activity;

import android.content.Intent;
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
import com.melrovo.mdisplay.bean.RegistResult;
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

import org.greenrobot.eventbus.EventBus;

import static com.melrovo.mdisplay.Constant.BACK_LOGIN;

public class Activity_Login_Register extends AppCompatActivity {

    @BindView(R.id.iv_login_back)
    ImageView ivLoginBack;
    @BindView(R.id.tv_to_phone)
    TextView tvToPhone;
    @BindView(R.id.et_code)
    EditText etCode;
    @BindView(R.id.tv_again)
    TextView tvAgain;
    @BindView(R.id.et_pwd)
    EditText etPwd;
    @BindView(R.id.tv_reg)
    TextView tvReg;
    @BindView(R.id.layout_reg)
    RelativeLayout layoutReg;
    /**
     * Trimmed form values captured at the moment the register button is tapped.
     */
    private String code;
    private String captcha_code;
    private String pwd;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_reg);
        ButterKnife.bind(this);
        // The phone number must already be in User before this activity starts; the form stays
        // hidden until this captcha request succeeds (see showView).
        send_captcha_code(User.getInstance().getPhone_number());
    }



    /**
     * Called only from the captcha success callback, so both the first send and every resend
     * restart the countdown here.
     */
    private void showView() {
        startTimerTask();
        layoutReg.setVisibility(View.VISIBLE);
        tvToPhone.setText("验证码已发送至手机: "+User.getInstance().getPhone_number());
    }

    @OnClick({R.id.iv_login_back, R.id.tv_again, R.id.tv_reg})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_login_back:
                finish();
                break;
            case R.id.tv_again:
                // The resend label equals the code_again string only after the countdown has
                // reached zero, so taps during the countdown are ignored.
                if (!tvAgain.getText().toString().equals(getString(R.string.code_again))) {
                    break;
                }
                // Resets to 60 and shows "60s" at once; the first tick one second later shows
                // "59s". The later showView call restarts the timer again, but startTimerTask
                // clears the pending tick first, so it still advances once per second.
                count = 60;
                tvAgain.setText(count + "s");
                startTimerTask();
                send_captcha_code(User.getInstance().getPhone_number());
                break;
            case R.id.tv_reg:
                code = etCode.getText().toString().trim();
                pwd = etPwd.getText().toString().trim();
                // Only the length is checked; the server judges the code's content and answers
                // code 303 when it rejects it (see onCodeError).
                if (code.length() != 6) {
                    Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    break;
                }

                // Accepts 6 to 20 characters inclusive: a 5-character password is rejected, and
                // one of 20 is accepted.
                if (pwd.length() < 6  || pwd.length() > 20) {
                    Toast.makeText(this, R.string.enten_6_12, Toast.LENGTH_SHORT).show();
                    break;
                }

                register(User.getInstance().getPhone_number(),pwd,code);

                break;
        }
    }

    private void send_captcha_code(String num) {

        // Runs the request on the IO scheduler and delivers callbacks on the main thread, so the
        // callbacks may touch views directly.
        RetrofitFactory.getInstance("https://passport.sample.example/").API()
                .getcaptcharesult(num)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<CaptchaCodeResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<CaptchaCodeResult> t) throws Exception {
                        LogUtil.e("send_captcha_code",new Gson().toJson(t));
                        showView();
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        Toast.makeText(Activity_Login_Register.this, R.string.net_wrong, Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * Sends the phone number, the captcha and the password run through AppUtil.encrypt. The raw
     * pwd is kept for storage and for the follow-up login, which encrypts it again itself.
     */
    private void register(final String phone_number, final String pwd, String captcha_code) {

        HashMap<String, String> map = new HashMap<>();
        map.put("phone_number", phone_number);
        map.put("captcha_code", captcha_code);
        map.put("user_password", AppUtil.encrypt(pwd));

        RetrofitFactory.getInstance("https://passport.sample.example/").API()
                .getRegisterresult(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<RegistResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<RegistResult> t) throws Exception {
                        LogUtil.e("register_result", new Gson().toJson(t));
                        // Success needs both a data payload and an empty error string. Anything
                        // else falls through to the checks below, which react to only two specific
                        // messages and show nothing otherwise.
                        if (t.getData() != null && TextUtils.isEmpty(t.getError())) {
                            // Values are persisted so a later launch sees the account as signed
                            // up, and the same values are mirrored in User, where login reads the
                            // phone number from.
                            SpTool.setParam(Activity_Login_Register.this, "phone_number", phone_number);
                            SpTool.setParam(Activity_Login_Register.this, "file_path", "");
                            SpTool.setParam(Activity_Login_Register.this, "pass_word", pwd);
                            SpTool.setParam(Activity_Login_Register.this, "sign_up", true);

                            User.getInstance().setSign_up(true);
                            User.getInstance().setPhone_number(phone_number);
                            User.getInstance().setPass_word(pwd);
                            User.getInstance().setFile_path("");
                            Toast.makeText(Activity_Login_Register.this, R.string.register_ok, Toast.LENGTH_SHORT).show();
                            login(pwd);
                        } else {

                            if (t.getError().equals("invalid captcha code")) {
                                Toast.makeText(Activity_Login_Register.this, "无效的验证码", Toast.LENGTH_SHORT).show();
                            }

                            // An already registered number is routed to Activity_Login_Find with
                            // the number kept in User, and this screen closes.
                            if (t.getError().equals("already sign up")) {
                                Toast.makeText(Activity_Login_Register.this, "手机号码已注册，请直接输入密码登录", Toast.LENGTH_SHORT).show();
                                User.getInstance().setPhone_number(phone_number);
                                startActivity(new Intent(Activity_Login_Register.this, Activity_Login_Find.class));
                                finish();
                            }
                        }

                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        Toast.makeText(Activity_Login_Register.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onCodeError(BaseEntity<RegistResult> t) throws Exception {
                        super.onCodeError(t);
                        if (t==null){
                            return;
                        }
                        // 303 means the captcha was rejected: the countdown is stopped and count
                        // is reset, so the next resend starts from 60, and the form stays open for
                        // another try. Any other code closes the screen.
                        if (t.getCode() == 303) {
                            stopTimerTask();
                            count = 60;
                            tvAgain.setText("重新获取");
                            Toast.makeText(Activity_Login_Register.this, "无效的验证码", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(Activity_Login_Register.this, "注册失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    }
                });

    }


    /**
     * Logs in with the phone number that register stored in User and the same raw password,
     * encrypted again for this request.
     */
    private void login(final String pwd) {

        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_APP_ID");
        map.put("phone_number", User.getInstance().getPhone_number());
        map.put("user_password", AppUtil.encrypt(pwd));

        RetrofitFactory.getInstance("https://passport.sample.example/").API()
                .getLoginResult(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<LoginResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<LoginResult> t) throws Exception {
                        // the response carries the token, so only its status is logged
                        LogUtil.e("login_result", t.getCode() + " " + t.getError());
                        // Login counts as successful only when data is present and the error field
                        // is exactly "success".
                        if (t.getData() != null && TextUtils.equals(t.getError(), "success")) {
                            LoginResult result = t.getData();
                            User.getInstance().setLogin_up(true);
                            User.getInstance().setToken(result.getToken());
                            SpTool.setParam(Activity_Login_Register.this, "login_up", true);
                            SpTool.setParam(Activity_Login_Register.this, "token", result.getToken());
                            SpTool.setParam(Activity_Login_Register.this, "pass_word", pwd);
                            // The cookie is the token with a domain attribute appended. The
                            // HomeEvent posted next carries BACK_LOGIN to EventBus subscribers.
                            User.getInstance().setCookie(result.getToken()+";domain=.sample.example");
                            //通知主页刷新
                            EventBus.getDefault().post(new HomeEvent(BACK_LOGIN));
                        } else {
                            Toast.makeText(Activity_Login_Register.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        Toast.makeText(Activity_Login_Register.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
        // This runs right after subscribing, so the screen closes while the login request is still
        // in flight, and the callbacks above run after finish.
        finish();
    }

    /**
     * Seconds left in the resend countdown, shared by the tick runnable, the resend click and the
     * 303 path.
     */
    private int count = 60;
    private Handler handler = new Handler();

    /**
     * Removing any queued tick before posting keeps at most one pending runnable, so repeated
     * starts never make the countdown run faster.
     */
    private void startTimerTask() {
        stopTimerTask();
        handler.postDelayed(runnable, 1000);
    }

    private void stopTimerTask() {
        handler.removeCallbacks(runnable);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reschedules itself before checking for zero. At 0 the tick it just posted
            // is removed and the label returns to code_again, which re-enables resend. Starting
            // from 60, that happens on the 60th tick.
            count--;
            tvAgain.setText(count + "s");
            startTimerTask();
            if (count <= 0) {
                stopTimerTask();
                tvAgain.setText(R.string.code_again);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the runnable stops updating tvAgain once the activity is
        // destroyed.
        stopTimerTask();
    }
}
