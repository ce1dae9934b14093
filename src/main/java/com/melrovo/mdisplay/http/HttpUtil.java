/*
 * Runs two account requests on the IO scheduler and handles their replies on the main thread
 * through BaseObserver, so onSuccess runs only for code 200. Each success updates both the
 * in-memory User and the SpTool copy before posting a HomeEvent, so a screen reacting to the event
 * reads the new state; failures are only logged and leave local state unchanged.
 */
package com.melrovo.mdisplay.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.melrovo.mdisplay.MyApplication;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.CancelResult;
import com.melrovo.mdisplay.bean.GetImgResult;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

import static com.melrovo.mdisplay.Constant.BACK_CHANGE_HEAD;
import static com.melrovo.mdisplay.Constant.BACK_LOGIN_CANCEL;

/**
 * Account calls shared by several screens: the avatar download and the logout.
 */
public class HttpUtil {

    /**
     * Fetches the stored portrait for the token, writes it to the app's files dir, keeps its path
     * in User and SpTool "file_path" and posts BACK_CHANGE_HEAD. No portrait leaves the default
     * avatar.
     */
    public static void get_headimg_url(Context context, String token) {
        // The application context is captured so the callback, which runs after the request
        // finishes, does not hold on to the calling screen.
        final Context app = context.getApplicationContext();
        RetrofitFactory.getInstance("https://passport.example/").API()
                .getImgResult("YOUR_APP_ID", token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<GetImgResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<GetImgResult> t) throws Exception {
                        // A missing data object or an empty portrait ends here without touching
                        // the stored path or posting an event.
                        if (t.getData() == null || TextUtils.isEmpty(t.getData().getPortrait())) {
                            return;
                        }
                        // Decoding and writing run on the main thread; a malformed Base64 string
                        // throws, which BaseObserver catches and prints, so nothing is saved.
                        byte[] img = Base64.decode(t.getData().getPortrait(), Base64.DEFAULT);
                        // The same file name is used each time, so a new portrait replaces the old
                        // one.
                        File file = new File(app.getFilesDir(), "head.jpg");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(img);
                        }
                        // The path is stored only after the bytes are written, so a listener of
                        // BACK_CHANGE_HEAD finds a complete file.
                        User.getInstance().setFile_path(file.getAbsolutePath());
                        SpTool.setParam(app, "file_path", file.getAbsolutePath());
                        EventBus.getDefault().post(new HomeEvent(BACK_CHANGE_HEAD));
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        LogUtil.e("get_headimg_url", e.getMessage());
                    }
                });
    }

    /**
     * Logs the token out on the server, then clears the login and the avatar path locally and
     * posts BACK_LOGIN_CANCEL.
     */
    public static void login_cancel(String token) {
        RetrofitFactory.getInstance("https://passport.example/").API()
                .cancelResult(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<CancelResult>() {
                    @Override
                    protected void onSuccess(BaseEntity<CancelResult> t) throws Exception {
                        // Local state is cleared only once the server confirms; on failure the
                        // user stays logged in on this device.
                        User.getInstance().setLogin_up(false);
                        User.getInstance().setToken("");
                        User.getInstance().setFile_path("");
                        // The persisted copies are cleared too, so a restart does not bring the
                        // old login back.
                        SpTool.setParam(MyApplication.getContext(), "token", "");
                        SpTool.setParam(MyApplication.getContext(), "file_path", "");
                        SpTool.setParam(MyApplication.getContext(), "login_up", false);
                        EventBus.getDefault().post(new HomeEvent(BACK_LOGIN_CANCEL));
                    }

                    @Override
                    protected void onFailure(Throwable e, boolean isNetWorkError) throws Exception {
                        LogUtil.e("login_cancel", e.getMessage());
                    }
                });
    }
}
