/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, birthday and city. Edits go
 * into the static info object, which the choice dialogs receive and which MsgEvent messages read
 * back into the labels. Saving fills gaps in info from user, sends info to the server as JSON, and
 * on success copies it into user, stores it and finishes. A new avatar from the camera or gallery
 * is shown at reduced size, its path is stored, and the file is uploaded as Base64 from a worker
 * thread.
 */
package com.melrovo.mdisplay.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.PutUserResult;
import com.melrovo.mdisplay.bean.SendImgResult;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.eventbus.MsgEvent;
import com.melrovo.mdisplay.http.BaseObserver;
import com.melrovo.mdisplay.http.HttpUtil;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.FileUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;
import com.melrovo.mdisplay.view.Dialog_Choose;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_CHANGE_HEAD;
import static com.melrovo.mdisplay.Constant.BACK_SAVE_USER_INFO;
import static com.melrovo.mdisplay.Constant.BACK_USER_INFO;
import static com.melrovo.mdisplay.Constant.SELECT_IMAGE_BACK;
import static com.melrovo.mdisplay.Constant.TAKE_PHOTO_BACK;

public class Activity_User_Info extends BaseActivity {

    @BindView(R.id.layout_head)
    RelativeLayout layoutHead;
    @BindView(R.id.iv_info_back)
    ImageView ivInfoBack;
    @BindView(R.id.iv_info_head)
    AvatarImageView ivInfoHead;
    @BindView(R.id.layout_nick)
    RelativeLayout layoutNick;
    @BindView(R.id.tv_nick)
    TextView tvNick;
    @BindView(R.id.layout_sex)
    RelativeLayout layoutSex;
    @BindView(R.id.tv_sex)
    TextView tvSex;
    @BindView(R.id.layout_birth)
    RelativeLayout layoutBirth;
    @BindView(R.id.layout_city)
    RelativeLayout layoutCity;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_birth)
    TextView tvBirth;
    @BindView(R.id.tv_city)
    TextView tvCity;

    
    /**
     * Shared profile object taken from MainActivity; it holds the values last accepted by the
     * server and supplies any field left empty in info.
     */
    public User_Info user;
    /**
     * Pending edits; static, so other code can reach it without this instance, and replaced with
     * an empty object on each onCreate, so edits from an earlier instance do not carry over.
     */
    public static User_Info info;

    /**
     * Request parameters for put_user_info; cleared before each save so no key from an earlier
     * request remains.
     */
    private Map<String, String> map = new HashMap<>();

    private Gson gson;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ButterKnife.bind(this);
        // Paired with unregister in onDestroy; without this registration onMsgEvent never receives
        // messages.
        EventBus.getDefault().register(this);
        gson = new Gson();
        user = MainActivity.user_info;
        info = new User_Info();
    }

    @Override
    protected void onInit() {
        super.onInit();
        initView();
    }

    private void initView() {
        // When not logged in, only a prompt is shown and every label stays empty.
        if (!User.getInstance().isLogin_up()){
            Toast.makeText(this, R.string.login_or_reg, Toast.LENGTH_SHORT).show();

        }else{
            //加载用户头像
            if (!TextUtils.isEmpty(User.getInstance().getFile_path())){
                // A locally stored avatar path is preferred; otherwise the image is requested from
                // the server with the session token.
                ivInfoHead.setBitmap(BitmapFactory.decodeFile(User.getInstance().getFile_path()));
            }else{
                HttpUtil.get_headimg_url(this,User.getInstance().getToken());
            }
            initInfo(user);
        }

    }

    private void initInfo(User_Info info) {
        //信息填充
        tvNick.setText(info.getNickname());
        tvBirth.setText(info.getBirthday());
        tvCity.setText(info.getLocation());
        // Only the values male and female map to a label; any other sex string leaves the label as
        // laid out.
        if (!TextUtils.isEmpty(info.getSex())) {
            if (info.getSex().equals("male")) tvSex.setText(R.string.male);
            if (info.getSex().equals("female")) tvSex.setText(R.string.female);
        }

    }

    private  void noPressed(){
        layoutBirth.setEnabled(false);
        layoutCity.setEnabled(false);
        layoutHead.setEnabled(false);
        layoutNick.setEnabled(false);
        layoutSex.setEnabled(false);

    }
    @OnClick({R.id.iv_info_back, R.id.layout_head, R.id.layout_nick, R.id.layout_sex, R.id.layout_birth, R.id.layout_city, R.id.tv_save})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_info_back:
                finish();
                break;
            case R.id.layout_head:
                // The number tells Dialog_Choose which field to edit, and passing the static info
                // makes its choice land among the pending edits.
                new Dialog_Choose(this, info, 1).show();
                break;
            case R.id.layout_nick:
                new Dialog_Choose(this, info, 3).show();
                break;
            case R.id.layout_sex:
                new Dialog_Choose(this, info, 2).show();
                break;
            case R.id.layout_birth:
                showDatePicker();
                break;
            case R.id.layout_city:
                //选择省份界面
                startActivity(new Intent(this, Activity_Select_Province.class));
                break;
            case R.id.tv_save:
                // Saving is ignored without login, since the request needs the session token.
                if (User.getInstance().isLogin_up()) {
                    put_user_info();
                }
                break;
        }
    }
    // 资料修改后刷新显示
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msg) {
        // Labels are re-read from info, so the sender must write info before posting; keys other
        // than these three are ignored.
        switch (msg.getMsg()) {
            case "sex":
                if (info.getSex().equals("male")) tvSex.setText(R.string.male);
                if (info.getSex().equals("female")) tvSex.setText(R.string.female);
                break;
            case "nick_name":
                tvNick.setText(info.getNickname());
                break;
            case "city":
                tvCity.setText(info.getLocation());
                break;

        }
    }

    //设置生日
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // The picker opens on today's date, not on the stored birthday.
        new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
               // monthOfYear is zero-based, so January arrives as 0 and is written as 1; no zero
               // padding is added, so month 3, day 5 becomes -3-5 after the year.
               String day = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                // The birthday is written to user, not info; put_user_info then picks it up
                // through its empty-field fallback unless info already holds a birthday.
                user.setBirthday(day);
                tvBirth.setText(day);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    //获取图片路径 响应startActivityForResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择照片的返回
        if (requestCode == TAKE_PHOTO_BACK) {
            try {
                // For a camera photo the image is read from the path stored in User beforehand,
                // not from data.
                LogUtil.e("拍照保存图片路径", User.getInstance().getFile_path());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;//图片大小减半
                Bitmap bitmap = BitmapFactory.decodeFile(User.getInstance().getFile_path(), options);
                ivInfoHead.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == SELECT_IMAGE_BACK && data != null) {
            // Only the first path in the select_result list is used.
            ArrayList<String> images = data.getStringArrayListExtra("select_result");

            User.getInstance().setFile_path(images.get(0));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;//图片大小减半
            Bitmap bitmap = BitmapFactory.decodeFile(images.get(0), options);
            ivInfoHead.setImageBitmap(bitmap);
            LogUtil.e("本地图片路径", images.get(0));

        }

        // Runs for every result, whatever the requestCode, storing the current path so initView
        // can load the avatar locally next time.
        SpTool.setParam(this, "file_path", User.getInstance().getFile_path());
            //// 传输头像
        if (!TextUtils.isEmpty(User.getInstance().getFile_path())) {
            // Base64 encoding of the whole file runs on a new thread to keep it off the UI thread,
            // so send_user_info is called from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String img = FileUtil.file2Base64(User.getInstance().getFile_path());
                    // An empty encoding skips the upload.
                    if (!TextUtils.isEmpty(img)) {
                        LogUtil.e("base64", img);
                        send_user_info(img);

                    }

                }
            }).start();

        }

    }

    private void send_user_info(String img) {
        // Called from the encoding thread, so it gets its own map rather than put_user_info's.
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_APP_ID");
        map.put("token", User.getInstance().getToken());
        map.put("portrait",img);
        // The request runs on the IO scheduler and its callbacks on the main thread, so onSuccess
        // can post events and touch views.
        RetrofitFactory.getInstance("https://passport.example/").API().sendImgResult(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<SendImgResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<SendImgResult> t) throws Exception {
                        LogUtil.e("send_img_result", gson.toJson(t));
                        if (t.getData() != null) {
                            // Only a non-null data field triggers BACK_CHANGE_HEAD; a failed
                            // upload produces no message.
                            EventBus.getDefault().post(new HomeEvent(BACK_CHANGE_HEAD));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {

                    }
                });
    }

    private void put_user_info() {
        if (User.getInstance().isLogin_up()) {
            // Each field still empty in info is taken from user, so the request carries the
            // current value of every field, not just the edited ones.
            if(TextUtils.isEmpty(info.getNickname()))info.setNickname(user.getNickname());
            if(TextUtils.isEmpty(info.getSex()))info.setSex(user.getSex());
            if(TextUtils.isEmpty(info.getBirthday()))info.setBirthday(user.getBirthday());
            if(TextUtils.isEmpty(info.getLocation()))info.setLocation(user.getLocation());
            String user_info = gson.toJson(info);
            map.clear();
            map.put("app_id", "YOUR_APP_ID");
            map.put("token", User.getInstance().getToken());
            map.put("data", user_info);

            RetrofitFactory.getInstance("https://passport.example/").API().putUserResult(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<PutUserResult>() {
                        @Override
                        protected void onSuccess(BaseEntity<PutUserResult> t) throws Exception {
                            LogUtil.e("put_user_result", gson.toJson(t));
                            if (t.getData() != null) {
                                // A response with status false ends here without a message and
                                // leaves the screen open.
                                boolean ok = t.getData().isStatus();
                                if (ok) {
                                    EventBus.getDefault().post(new HomeEvent(BACK_USER_INFO));
                                    Toast.makeText(Activity_User_Info.this, R.string.change_info_ok, Toast.LENGTH_SHORT).show();
                                    //保存用户信息
                                    user.setBirthday(info.getBirthday());
                                    user.setNickname(info.getNickname());
                                    user.setSex(info.getSex());
                                    user.setLocation(info.getLocation());
                                    SpTool.setParam(Activity_User_Info.this,"user_info",new Gson().toJson(user));
                                    EventBus.getDefault().post(new HomeEvent(BACK_SAVE_USER_INFO));
                                    finish();
                                }
                            }
                        }

                        @Override
                        protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                            Toast.makeText(Activity_User_Info.this, R.string.net_wrong, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void onCodeError(BaseEntity<PutUserResult> t) throws Exception {
                            super.onCodeError(t);
                            // After the base handling, the server's error text is shown.
                            Toast.makeText(Activity_User_Info.this, t.getError(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to this finished activity.
        EventBus.getDefault().unregister(this);
    }
}
