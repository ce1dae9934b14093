/*
 * Shows the account tab. When signed out it shows a login button; when signed in it shows the
 * nickname, phone and avatar, with rows that open other account screens. It reads the shared User
 * record and MainActivity.user_info when the view is created, then updates itself from HomeEvent
 * codes posted on EventBus, such as login, logout, saved profile and changed avatar. After a login
 * it fetches the profile through Retrofit on an IO thread and applies it on the main thread. The
 * avatar is decoded at half size from a file path stored on User, or requested through HttpUtil
 * when no path is stored.
 */
package com.melrovo.mdisplay.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.activity.Activity_Favorite;
import com.melrovo.mdisplay.activity.Activity_History;
import com.melrovo.mdisplay.activity.Activity_Login_Find;
import com.melrovo.mdisplay.activity.Activity_Login_Register;
import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.activity.Activity_Setting;
import com.melrovo.mdisplay.activity.Activity_User_Info;
import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.RegisterStatus;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.HttpUtil;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.LogUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_BITMAP2FILE;
import static com.melrovo.mdisplay.Constant.BACK_CHANGE_HEAD;
import static com.melrovo.mdisplay.Constant.BACK_ISREGISTER;
import static com.melrovo.mdisplay.Constant.BACK_LOGIN;
import static com.melrovo.mdisplay.Constant.BACK_LOGIN_CANCEL;
import static com.melrovo.mdisplay.Constant.BACK_SAVE_USER_INFO;
import static com.melrovo.mdisplay.Constant.BACK_USER_INFO;

public class Fragment_Mine extends Fragment {

    @BindView(R.id.textView)
    TextView textView;
    @BindView(R.id.iv_head)
    AvatarImageView ivHead;
    @BindView(R.id.iv_setting)
    ImageView ivSetting;
    @BindView(R.id.iv_msg_count)
    ImageView ivMsgCount;
    @BindView(R.id.iv_message)
    ImageView ivMessage;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.tv_nickname)
    TextView tvNickname;
    @BindView(R.id.tv_data)
    TextView tvData;
    @BindView(R.id.rel_layout)
    RelativeLayout relLayout;
    @BindView(R.id.layout_user_info)
    RelativeLayout layoutUserInfo;
    private Unbinder unbinder;
    @BindView(R.id.layout_collection)
    RelativeLayout layoutCollection;
    @BindView(R.id.layout_abouot_us)
    RelativeLayout layoutAbouotUs;
    @BindView(R.id.layout_history)
    RelativeLayout layoutHistory;
    @BindView(R.id.layout_advice)
    RelativeLayout layoutAdvice;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    /**
     * Local profile, taken from MainActivity.user_info in initView and later filled or replaced by
     * getUserInfo. Null means there is no profile yet, which setUserInfo shows as the default
     * nickname.
     */
    private User_Info user_info;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Views must be bound before initView touches them. Registration comes after, so no event
        // handler runs against unbound fields.
        unbinder = ButterKnife.bind(this, view);
        initView();
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The idle handler only logs. Returning false removes it after the first time the main
        // queue goes idle.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                LogUtil.i("IdleHandler", "queueIdle");
                return false;
            }
        });
    }

    private void initView() {
        user_info = MainActivity.user_info;
        // When signed out, INVISIBLE hides the profile block but keeps its space in the layout.
        if (!User.getInstance().isLogin_up()) {
            btnLogin.setVisibility(View.VISIBLE);
            layoutUserInfo.setVisibility(View.INVISIBLE);
        } else {
            // The profile text needs user_info but the avatar does not, so setHead runs even when
            // user_info is null.
            if (user_info != null) {
                setUserInfo();
            }
            setHead();
        }
    }

    @OnClick({R.id.iv_head,
            R.id.iv_setting,
            R.id.btn_login,
            R.id.tv_data,
            R.id.layout_collection,
            R.id.layout_history,
            R.id.layout_user_info})
    public void onClick(View v) {
        // iv_head and layout_user_info open the profile screen plainly. tv_data opens the same
        // screen with the editor extra set to true.
        switch (v.getId()) {
            case R.id.iv_head:
                Intent it = new Intent(getActivity(), Activity_User_Info.class);
                startActivity(it);
                break;
            case R.id.iv_setting://设置
                startActivity(new Intent(getActivity(), Activity_Setting.class));
                break;

            case R.id.btn_login://登录注册
                startActivity(new Intent(getActivity(), Activity_Number.class));
                break;

            case R.id.tv_data:
                Intent intent = new Intent(getActivity(), Activity_User_Info.class);
                intent.putExtra("editor", true);
                startActivity(intent);
                break;

            case R.id.layout_collection:
                startActivity(new Intent(getActivity(), Activity_Favorite.class));
                break;

            case R.id.layout_history:
                startActivity(new Intent(getActivity(), Activity_History.class));
                break;

            case R.id.layout_user_info:
                Intent in = new Intent(getActivity(), Activity_User_Info.class);
                startActivity(in);
                break;
        }
    }


    //判断是否注册
    private void isRegister() {
        // Stores the sign-up flag on User, so BACK_ISREGISTER later picks the same screen without
        // asking the server again.
        RetrofitFactory.getInstance("https://account.app.example/").API()
                .getRegisterStatus(User.getInstance().getPhone_number())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<RegisterStatus>() {
                    // Runs on the main thread because of observeOn. With null data nothing is
                    // stored and no screen is opened.
                    @Override
                    protected void onSuccess(BaseEntity<RegisterStatus> t) throws Exception {
                        if (t.getData() != null) {
                            RegisterStatus status = t.getData();
                            User.getInstance().setSign_up(status.isSign_up());
                            if (status.isSign_up()) {
                                startActivity(new Intent(getActivity(), Activity_Login_Find.class));
                            } else {
                                startActivity(new Intent(getActivity(), Activity_Login_Register.class));
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        // Every failure, network or not, shows the same toast.
                        Toast.makeText(getActivity(), R.string.net_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Pairs with the register in onCreateView, so a new view of this fragment can register
        // again.
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainEvent(HomeEvent event) {
        LogUtil.e("event.getCode()", event.getCode());
        // Each code updates only the part of the screen it concerns; other codes are ignored.
        switch (event.getCode()) {
            case BACK_ISREGISTER://去登录界面
                if (User.getInstance().isSign_up()) {
                    startActivity(new Intent(getActivity(), Activity_Login_Find.class));
                } else {
                    startActivity(new Intent(getActivity(), Activity_Login_Register.class));
                }
                break;
            case BACK_BITMAP2FILE://更换头像
                String file_path = User.getInstance().getFile_path();
                // TextUtils.isEmpty is true for null as well as for an empty string, so without a
                // saved path the avatar stays unchanged.
                if (!TextUtils.isEmpty(file_path)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 keeps every second pixel in each direction. For example, a
                    // 1080×1080 file decodes to 540×540, a quarter of the memory.
                    options.inSampleSize = 2;
                    //调整分辨率
                    Bitmap bitmap = BitmapFactory.decodeFile(User.getInstance().getFile_path(), options);
                    ivHead.setBitmap(bitmap);
                }
                break;
            case BACK_LOGIN://登录成功
                // Login switches to the profile block and fills the phone and avatar at once.
                // getUserInfo fills the nickname when the server answers.
                btnLogin.setVisibility(View.INVISIBLE);
                layoutUserInfo.setVisibility(View.VISIBLE);
                tvPhone.setText(User.getInstance().getPhone_number());
                setHead();
                getUserInfo();
                break;
            case BACK_LOGIN_CANCEL://退出登录
                // Logout restores the login button and the default avatar. The nickname and phone
                // text keep their values inside the hidden block.
                btnLogin.setVisibility(View.VISIBLE);
                layoutUserInfo.setVisibility(View.INVISIBLE);
                ivHead.setImageResource(R.mipmap.mine_profilepicture);
                break;
            case BACK_SAVE_USER_INFO:
                // Shows the nickname already held in user_info, if any; nothing is fetched here.
                if (user_info != null) {
                    tvNickname.setText(user_info.getNickname());
                }
                break;
            case BACK_USER_INFO:
                // Re-renders from the current user_info and does nothing while logged out.
                setUserInfo();
                break;
            case BACK_CHANGE_HEAD:
                setHead();
                break;

        }
    }

    private void getUserInfo() {
        // The request runs on an IO thread, and its result is handled on the main thread, where
        // views may be touched.
        RetrofitFactory.getInstance("https://account.app.example/").API()
                .getUserInfo("3dworld", User.getInstance().getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<User_Info>() {
                    @Override
                    protected void onSuccess(BaseEntity<User_Info> t) throws Exception {
                        LogUtil.e("user_info", new Gson().toJson(t.getData()));
                        User_Info info = t.getData();
                        if (info != null) {
                            // Fields are copied into the existing object. When user_info came from
                            // MainActivity.user_info, that shared object changes too.
                            if (user_info == null) {
                                user_info = new User_Info();
                            }
                            // The nickname is also stored on User as its user name.
                            User.getInstance().setUser_name(info.getNickname());
                            user_info.setNickname(info.getNickname());
                            user_info.setSex(info.getSex());
                            user_info.setBirthday(info.getBirthday());
                            user_info.setLocation(info.getLocation());
                            // Both run after the copy so the screen shows the new data. A blank
                            // nickname shows the default label.
                            setHead();
                            setUserInfo();
                        } else {
                            // Null data leaves an empty profile, and the screen is not refreshed
                            // here.
                            user_info = new User_Info();
                        }
                    }

                    // Errors are ignored, and the screen keeps what it showed.
                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                    }
                });
    }

    private void setUserInfo() {
        // Does nothing when logged out, so a late BACK_USER_INFO cannot reveal the profile block
        // to a signed-out user.
        if (User.getInstance().isLogin_up()) {
            btnLogin.setVisibility(View.INVISIBLE);
            layoutUserInfo.setVisibility(View.VISIBLE);
            // Uses the fixed default label when there is no profile or when the nickname is null
            // or empty.
            tvNickname.setText(user_info == null || TextUtils.isEmpty(user_info.getNickname()) ? "普通用户" : user_info.getNickname());
            tvPhone.setText(User.getInstance().getPhone_number());
        }

    }

    private void setHead() {
        String file_path = User.getInstance().getFile_path();
        if (TextUtils.isEmpty(file_path)) {
            // With no local file the avatar is requested through HttpUtil with the login token.
            // This method sets no image on that path.
            HttpUtil.get_headimg_url(getActivity(), User.getInstance().getToken());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Same halving as BACK_BITMAP2FILE: each side is divided by 2.
            options.inSampleSize = 2;
            //调整分辨率
            Bitmap bitmap = BitmapFactory.decodeFile(User.getInstance().getFile_path(), options);
            ivHead.setBitmap(bitmap);
        }
    }
}
