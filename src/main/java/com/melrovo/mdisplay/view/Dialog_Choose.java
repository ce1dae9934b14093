/*
 * Shows one dialog that, depending on the int passed at construction, lets the user change an
 * avatar, pick a sex or type a nickname. Sex and nickname are written into the shared User_Info
 * object and announced with an EventBus MsgEvent, "sex" or "nick_name", so subscribers can refresh
 * from it. An avatar choice instead starts the album picker or the camera through the hosting
 * Activity_User_Info, which receives the result under SELECT_IMAGE_BACK or TAKE_PHOTO_BACK.
 * onCreate inflates the layout before initView looks up views, and hide_show_view runs before the
 * listeners are attached.
 */
package com.melrovo.mdisplay.view;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.activity.Activity_User_Info;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.eventbus.MsgEvent;
import com.donkingliang.imageselector.utils.ImageSelectorUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import static com.melrovo.mdisplay.Constant.SELECT_IMAGE_BACK;
import static com.melrovo.mdisplay.Constant.TAKE_PHOTO_BACK;

public class Dialog_Choose extends Dialog {

    private TextView tv_title, tv_choose, tv_photo;
    private LinearLayout lay_nick;
    private EditText et_nick;
    private TextView tv_nick_ok, tv_nick_cancel;
    private RadioGroup radioGroup_sex;
    private RelativeLayout lay_img;
    /**
     * Held as the concrete activity because it starts the picker and the camera for a result; the
     * one-argument constructor leaves it, user and type unset.
     */
    private Activity_User_Info context;
    private User_Info user;
    private Uri imageUri;
    /**
     * Kept between calls, so when no storage is mounted it still holds the previous photo file, or
     * null.
     */
    private File tempFile;
    /**
     * 1 selects the avatar panel, 2 the sex panel and 3 the nickname panel; only the
     * three-argument constructor sets it.
     */
    private int type;

    public Dialog_Choose(@NonNull Context context) {
        super(context);
    }

    public Dialog_Choose(@NonNull Activity_User_Info context, User_Info user, int t) {
        super(context);
        this.context = context;
        this.user = user;
        this.type = t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dailog);
        initView();
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_choose = findViewById(R.id.tv_choose_phone);
        tv_photo = findViewById(R.id.tv_take_phone);
        lay_img = findViewById(R.id.lay_takeimg);
        radioGroup_sex = findViewById(R.id.radio_sex);
        lay_nick = findViewById(R.id.lay_nick);
        et_nick = findViewById(R.id.et_nick);
        tv_nick_ok = findViewById(R.id.tv_nick_ok);
        tv_nick_cancel = findViewById(R.id.tv_nick_cancel);
        setCanceledOnTouchOutside(true);
        hide_show_view();
        initListener();
    }

    /**
     * Each listed mode shows exactly one of the three panels; INVISIBLE rather than GONE keeps the
     * hidden panels' space in the layout. Any other type leaves the title and visibility as the
     * layout defines them.
     */
    private void hide_show_view() {
        switch (type) {
            case 1:
                tv_title.setText("更换头像");
                radioGroup_sex.setVisibility(View.INVISIBLE);
                lay_img.setVisibility(View.VISIBLE);
                lay_nick.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tv_title.setText("选择性别");
                lay_img.setVisibility(View.INVISIBLE);
                radioGroup_sex.setVisibility(View.VISIBLE);
                lay_nick.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tv_title.setText("设置昵称");
                lay_img.setVisibility(View.INVISIBLE);
                radioGroup_sex.setVisibility(View.INVISIBLE);
                lay_nick.setVisibility(View.VISIBLE);
                et_nick.setHint(R.string.nickname_more);
                break;
        }
    }

    private void initListener() {
        //从相册选择头像
        tv_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SELECT_IMAGE_BACK is the request code that Activity_User_Info must match for the
                // album result; the camera uses TAKE_PHOTO_BACK.
                ImageSelectorUtils.openPhoto(context, SELECT_IMAGE_BACK, true, 0);
                dismiss();
            }
        });
        //拍照上传头像
        tv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        //设置性别
        radioGroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than these two leaves sex unchanged, but the event is still posted.
                switch (checkedId) {
                    case R.id.radio_female:
                        user.setSex("female");
                        break;
                    case R.id.radio_male:
                        user.setSex("male");
                        break;
                }
                // The 500 ms pause runs on a new thread, so the UI thread stays free while the
                // dialog waits to post the event and close.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //延迟后，关闭弹窗，并且更新数据
                            Thread.sleep(500);
                            EventBus.getDefault().post(new MsgEvent("sex"));
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        //取消设置昵称
        tv_nick_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //确定设置昵称
        tv_nick_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is stored before the length check, so the toast only warns. For
                // example, "abcdefgh" has length 8, which is more than 7, so the toast appears,
                // yet the name is still saved, the event posted and the dialog dismissed.
                user.setNickname(et_nick.getText().toString().trim());
                if(et_nick.getText().toString().trim().length()>7){
                    Toast.makeText(context, R.string.nickname_more, Toast.LENGTH_SHORT).show();
                }
                EventBus.getDefault().post(new MsgEvent("nick_name"));
                dismiss();
            }
        });
    }

    //打开相机拍照，照片地址保存到User中
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without mounted storage no output file is chosen, and the camera is launched with no
        // EXTRA_OUTPUT.
        if (hasSdcard()) {
            //照片的保存路径
            tempFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { //当前的版本小于7.0则用普通方法获取图片
                imageUri = Uri.fromFile(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {    //当前版本为7.0及以上则通过ContentResolver获取图片地址
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
                // Returning here leaves the dialog open and launches nothing, though tempFile
                // already points at the new name.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "请开启存储权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
        }
        // The path goes to the User singleton so the activity handling TAKE_PHOTO_BACK can locate
        // the photo.
        if (tempFile != null) {
            User.getInstance().setFile_path(tempFile.getAbsolutePath());
        }
        context.startActivityForResult(intent, TAKE_PHOTO_BACK);
        dismiss();
    }

    //判断当前是否有SD卡存在
    public static boolean hasSdcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


}
