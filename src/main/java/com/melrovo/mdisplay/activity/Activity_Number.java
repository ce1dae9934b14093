/*
 * Collects a phone number, requires the agreement checkbox, and asks the server whether that
 * number is already registered. A registered number goes to Activity_Login_Find and any other to
 * Activity_Login_Register. In both cases the number and the sign-up flag are saved in SpTool, and
 * the number is put into User for the next screen. The agreement text is loaded from an asset into
 * tvRong on creation. The layouts ry and scrollView are swapped by tv_3d, tv_rong and the back
 * key, and each switch makes one visible and the other gone.
 */
package com.melrovo.mdisplay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.RegisterStatus;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入手机号码
 */
public class Activity_Number extends AppCompatActivity {

    @BindView(R.id.iv_login_back)
    ImageView ivLoginBack;
    @BindView(R.id.textView2)
    TextView textView2;
    @BindView(R.id.tv_rong)
    TextView tvRong;
    @BindView(R.id.textView3)
    TextView textView3;
    @BindView(R.id.et_number)
    EditText etNumber;
    @BindView(R.id.checkBox)
    CheckBox checkBox;
    @BindView(R.id.tv_agree)
    TextView tvAgree;
    @BindView(R.id.tv_next)
    TextView tvNext;
    @BindView(R.id.linearLayout)
    LinearLayout linearLayout;
    @BindView(R.id.tv_3d)
    TextView tv3d;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.ry)
    RelativeLayout ry;
    private String phone_number;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_number);
        ButterKnife.bind(this);
        // Loaded once; if the asset cannot be read, tvRong is left with an empty string.
        tvRong.setText(getTxt());
    }

    @OnClick({R.id.iv_login_back, R.id.tv_rong, R.id.tv_next, R.id.tv_3d, R.id.tv_agree})
    public void onViewClicked(View view) {
        switch (view.getId()) {

            case R.id.iv_login_back:
                finish();
                break;

            case R.id.tv_3d:
                try {
                    // Hides the soft keyboard before replacing ry with scrollView; any exception
                    // here is only printed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
                    ry.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.tv_agree:
                // Tapping the label checks the box but never unchecks it.
                checkBox.setChecked(true);
                break;

            case R.id.tv_rong:


                scrollView.setVisibility(View.GONE);
                ry.setVisibility(View.VISIBLE);

                break;

            case R.id.tv_next:
                phone_number = etNumber.getText().toString().trim();
                // Agreement is checked before the number, so an unchecked box reports please_agree
                // even when the number is also wrong.
                if (!checkBox.isChecked()) {
                    Toast.makeText(this, R.string.please_agree, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Only the length is checked, so any 11 characters pass, while 10 or 12 are
                // rejected.
                if (phone_number.length() != 11) {
                    Toast.makeText(this, R.string.num_wrong, Toast.LENGTH_SHORT).show();
                    break;
                }
                isRegister(phone_number);
                break;

        }
    }


    private void isRegister(final String num) {

        RetrofitFactory.getInstance("https://passport.sample.example/").API()
                .getRegisterStatus(num)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<RegisterStatus>() {
                    @Override
                    protected void onSuccess(BaseEntity<RegisterStatus> t) throws Exception {
                        LogUtil.e("RegisterStatus: ", new Gson().toJson(t));

                        RegisterStatus registerStatus = t.getData();
                        // When the response has no data, nothing happens and this screen stays
                        // open.
                        if (registerStatus != null) {
                            if (registerStatus.isSign_up()) {
                                User.getInstance().setSign_up(true);
                                // A registered number also sets User's sign_up flag; an
                                // unregistered one leaves that flag unchanged.
                                startActivity(new Intent(Activity_Number.this, Activity_Login_Find.class));
                            } else {
                                startActivity(new Intent(Activity_Number.this, Activity_Login_Register.class));
                            }

                            // This runs in the same main-thread callback that started the next
                            // activity, so User holds the number before that screen is created.
                            SpTool.setParam(Activity_Number.this, "phone_number", num);
                            SpTool.setParam(Activity_Number.this, "sign_up", registerStatus.isSign_up());
                            User.getInstance().setPhone_number(num);
                            finish();
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {

                        LogUtil.e("onFailure --  RegisterStatus: ", e.getMessage());
                        Toast.makeText(Activity_Number.this, R.string.net_wrong, Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Reads the whole asset with one read into a buffer sized by available(), decodes it as GBK,
     * and returns an empty string if opening or reading throws.
     */
    private String getTxt() {
        String Result = "";
        try {
            InputStream is = getResources().getAssets().open("agree.txt");
            int size = is.available();
            byte[] buff = new byte[size];
            is.read(buff);
            is.close();
            Result = new String(buff, "GBK");//以GBK的方式读取
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Result;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the agreement view and restores ry; it leaves the screen only when
        // scrollView is not showing.
        if (scrollView.getVisibility() == View.VISIBLE) {
            scrollView.setVisibility(View.GONE);
            ry.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();

        }
    }
}
