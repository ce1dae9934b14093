package com.melrovo.mdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.api.ApiService;
import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.bean.LoginResult;
import com.melrovo.mdisplay.http.RetrofitFactory;
import com.melrovo.mdisplay.util.AppUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: driving screens under Robolectric and signing up at the backend stand-in. */
final class Ui {

    private Ui() {
    }

    /** HTTP replies arrive on other threads: run the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** ButterKnife drops a second click until the main looper has run. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** type -1: no network */
    static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Enters the number on Activity_Number (started by the given intent, or as the launcher would
     * when it is null) and builds the screen that it opens.
     */
    static Activity openFromNumber(Intent intent, String phone, Class<? extends Activity> expected) throws InterruptedException {
        Activity_Number number = Robolectric.buildActivity(Activity_Number.class, intent).setup().get();
        click(number, R.id.checkBox);
        type(number, R.id.et_number, phone);
        click(number, R.id.tv_next);
        waitFor(number::isFinishing);
        Intent next = shadowOf(number).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static ApiService api() {
        return RetrofitFactory.getInstance("").API();
    }

    /** The captcha that the stand-in would text to the number. */
    static String captcha(String phone) {
        String code = System.getProperty("stub.captcha." + phone);
        assertNotNull(code);
        return code;
    }

    /** Registers a number straight through the app's API, as Activity_Login_Register sends it. */
    static void signUp(String phone, String pwd) {
        api().getcaptcharesult(phone).blockingFirst();
        Map<String, String> map = new HashMap<>();
        map.put("phone_number", phone);
        map.put("captcha_code", captcha(phone));
        map.put("user_password", AppUtil.encrypt(pwd));
        assertEquals(200, api().getRegisterresult(map).blockingFirst().getCode());
    }

    /** Logs in through the app's API, as Activity_Login_Find sends it. */
    static BaseEntity<LoginResult> login(String phone, String pwd) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_APP_ID");
        map.put("phone_number", phone);
        map.put("user_password", AppUtil.encrypt(pwd));
        return api().getLoginResult(map).blockingFirst();
    }

    /** Signs up, logs in and stores the profile (JSON) at the stand-in; returns the token. */
    static String signUpWithProfile(String phone, String pwd, String profile) {
        signUp(phone, pwd);
        String token = login(phone, pwd).getData().getToken();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("data", profile);
        assertEquals(200, api().putUserResult(map).blockingFirst().getCode());
        return token;
    }
}
