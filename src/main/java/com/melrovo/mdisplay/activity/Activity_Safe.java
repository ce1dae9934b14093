/*
 * Shows the account security screen and, for a logged-in user, swaps it in place for a
 * change-password form. Saving checks the typed old password against the one held in the User
 * singleton, requires a new one of 6 to 20 characters that differs from the old, then change_pwd
 * sends the phone number and both passwords, encrypted, through a Retrofit call observed with
 * RxJava. On success the new password is written through SpTool and into User, a HomeEvent with
 * BACK_CHANGE_PWD is posted on the EventBus and the activity closes. The EventBus registration
 * made in onCreate is removed in onDestroy.
 */
package com.melrovo.mdisplay.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.ChangePwdResult;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_CHANGE_PWD;

public class Activity_Safe extends AppCompatActivity {
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_save_pwd)
    TextView tvSavePwd;
    @BindView(R.id.et_old_pwd)
    EditText etOldPwd;
    @BindView(R.id.et_new_pwd)
    EditText etNewPwd;
    @BindView(R.id.lay_save)
    LinearLayout laySave;
    @BindView(R.id.layout_phone_number)
    RelativeLayout layoutPhoneNumber;
    @BindView(R.id.tv_phone_number)
    TextView tvPhoneNumber;
    @BindView(R.id.layout_pwd)
    RelativeLayout layoutPwd;
    @BindView(R.id.layout_qq)
    RelativeLayout layoutQq;
    @BindView(R.id.layout_wx)
    RelativeLayout layoutWx;
    @BindView(R.id.lay_safe)
    LinearLayout laySafe;
    @BindView(R.id.tv_qqname)
    TextView tvQqname;
    @BindView(R.id.tv_wx)
    TextView tvWx;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);
        // Binding must come before initView, which writes to tvPhoneNumber, a field that stays
        // null until ButterKnife fills it.
        ButterKnife.bind(this);
        // EventBus requires a registered class to declare at least one @Subscribe method, which
        // mainThread provides.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        // The phone number is read once at creation and is not refreshed while the screen stays
        // open.
        tvPhoneNumber.setText(User.getInstance().getPhone_number());
    }

    /**
     * layout_qq, layout_wx and layout_phone_number are routed here but fall through to default, so
     * tapping them has no effect.
     */
    @OnClick({R.id.iv_back, R.id.layout_pwd, R.id.tv_save_pwd, R.id.layout_qq, R.id.layout_wx,R.id.layout_phone_number})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_pwd:
                // The form is shown by hiding laySafe and revealing laySave plus the save button
                // in the same activity. iv_back therefore still finishes the whole screen rather
                // than returning to the list.
                if (User.getInstance().isLogin_up()) {
                    tvTitle.setText(R.string.change_pwd);
                    tvSavePwd.setVisibility(View.VISIBLE);
                    laySafe.setVisibility(View.GONE);
                    laySave.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(Activity_Safe.this, R.string.login_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_save_pwd:
                // Both inputs are trimmed, so leading or trailing spaces never reach the checks or
                // the request.
                String pwd_old = etOldPwd.getText().toString().trim();
                String pwd_new = etNewPwd.getText().toString().trim();
                // The checks run in this order, and the first one that fails shows its toast. With
                // the correct old password and a new "abc12" (5 chars), the length toast appears.
                // With new equal to old, for example "abcdef" and "abcdef", the pwd_same toast
                // appears.
                if (!User.getInstance().getPass_word().equals(pwd_old)) {
                    Toast.makeText(Activity_Safe.this, R.string.pwd_wrong, Toast.LENGTH_SHORT).show();
                } else {
                    // Both bounds are inclusive: lengths 6 and 20 pass.
                    if (pwd_new.length() < 6 || pwd_new.length() > 20) {
                        Toast.makeText(Activity_Safe.this, R.string.pwd_length_wrong, Toast.LENGTH_SHORT).show();
                    } else {
                        if (pwd_new.equals(pwd_old)) {
                            Toast.makeText(Activity_Safe.this, R.string.pwd_same, Toast.LENGTH_SHORT).show();
                        } else {
                            change_pwd(pwd_old, pwd_new);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The raw newpwd is kept in the closure so it can be stored locally after success. Only the
     * encrypted forms go into the request map.
     */
    private void change_pwd(String oldpwd, String newpwd) {
        Map<String, String> map = new HashMap<>();
        map.put("phone_number", User.getInstance().getPhone_number());
        map.put("old_password", AppUtil.encrypt(oldpwd));
        map.put("new_password", AppUtil.encrypt(newpwd));

        // subscribeOn(io) keeps the network call off the main thread. observeOn(mainThread) lets
        // the callbacks show Toasts and finish the activity.
        RetrofitFactory.getInstance("https://passport.vendor.example/")
                .API()
                .changePwdResult(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ChangePwdResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<ChangePwdResult> t) throws Exception {
                        LogUtil.e("change_pwd_result", new Gson().toJson(t));
                        // A response counts as success only when its error text is empty. A
                        // non-empty error is shown to the user as it stands.
                        if (TextUtils.isEmpty(t.getError())) {
                            // Local copies change only after the server accepts the request, so a
                            // later old-password check here compares against the new value.
                            SpTool.setParam(Activity_Safe.this, "pass_word", newpwd);
                            User.getInstance().setPass_word(newpwd);
                            // This activity's own mainThread also receives the event but does
                            // nothing further for BACK_CHANGE_PWD.
                            EventBus.getDefault().post(new HomeEvent(BACK_CHANGE_PWD));
                            Toast.makeText(Activity_Safe.this, R.string.change_pwd_ok, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(Activity_Safe.this, t.getError(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        // The same net_wrong message is shown whether or not isNetWorkError is
                        // set.
                        Toast.makeText(Activity_Safe.this, R.string.net_wrong, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onCodeError(BaseEntity<ChangePwdResult> t) throws Exception {
                        // The base handling runs first, then the server's error text is shown.
                        super.onCodeError(t);
                        Toast.makeText(Activity_Safe.this, t.getError(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 主线程
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainThread(HomeEvent event) {
        switch (event.getCode()) {
            case BACK_CHANGE_PWD:

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the registration in onCreate, so the bus stops delivering to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
