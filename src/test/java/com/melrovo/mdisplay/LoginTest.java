/*
 * Drives the sign-up and sign-in screens reached from the phone-number screen through the Ui
 * helpers, typing into fields, clicking, and waiting for toasts, countdown texts and events. Each
 * test subscribes itself to the default EventBus for its duration and records the code of every
 * HomeEvent, so a finished login shows up as code 515 in events. Every test uses its own phone
 * number. Before a resend, the captcha property for that number is cleared, so waiting for it to
 * reappear proves a new one was requested.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.captcha;
import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.openFromNumber;
import static com.melrovo.mdisplay.Ui.signUp;
import static com.melrovo.mdisplay.Ui.type;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrovo.mdisplay.activity.Activity_Login_Find;
import com.melrovo.mdisplay.activity.Activity_Login_Register;
import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.util.SpTool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Phone register and login, forgotten password, from Activity_Number against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Codes of received HomeEvents in arrival order; staying empty means no login was reported.
     */
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(HomeEvent event) {
        events.add(event.getCode());
    }

    @Before
    public void register() {
        // Registration happens before any screen opens, so an event posted early in a test is not
        // missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void registersNewNumberAndLogsIn() throws Exception {
        String phone = "13800000801";
        Activity_Login_Register reg = (Activity_Login_Register) openFromNumber(null, phone, Activity_Login_Register.class);
        waitFor(() -> reg.findViewById(R.id.layout_reg).getVisibility() == View.VISIBLE);
        // The default is true, so this passes only if the screen stored false under sign_up.
        assertFalse((boolean) SpTool.getParam(reg, "sign_up", true));
        TextView again = reg.findViewById(R.id.tv_again);
        assertEquals("60s", again.getText().toString());
        // Advancing the main looper by 3 s must tick the countdown three times, from 60s to 57s,
        // so it counts once per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("57s", again.getText().toString());
        String code = captcha(phone);

        type(reg, R.id.et_code, code);
        type(reg, R.id.et_pwd, "secret801");
        click(reg, R.id.tv_reg);
        waitFor(() -> events.contains(515));
        assertTrue(reg.isFinishing());
        assertEquals(reg.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(((String) SpTool.getParam(reg, "token", "")).length() > 0);
    }

    @Test
    public void logsInRegisteredNumber() throws Exception {
        String phone = "13800000802";
        signUp(phone, "secret802");
        Activity find = openFromNumber(null, phone, Activity_Login_Find.class);
        type(find, R.id.et_pwd, "wrong802");
        click(find, R.id.tv_go_login);
        // A wrong password only produces the server's error toast; the empty events list shows
        // that no login completed.
        waitFor(() -> "输入的密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events.isEmpty());

        type(find, R.id.et_pwd, "secret802");
        click(find, R.id.tv_go_login);
        waitFor(() -> events.contains(515));
        assertTrue(find.isFinishing());
        assertTrue(((String) SpTool.getParam(find, "token", "")).length() > 0);
    }

    @Test
    public void resetsForgottenPasswordAndLogsIn() throws Exception {
        String phone = "13800000803";
        signUp(phone, "secret803");
        Activity find = openFromNumber(null, phone, Activity_Login_Find.class);
        click(find, R.id.tv_forget);
        type(find, R.id.et_find_pwd, "13800000899");
        click(find, R.id.tv_find_next);
        // A number that is not registered is refused at this step with num_no_num.
        assertEquals(find.getString(R.string.num_no_num), ShadowToast.getTextOfLatestToast());

        // Cleared before the next step, so the later wait succeeds only once a captcha for this
        // number is set anew after tv_find_next.
        System.clearProperty("stub.captcha." + phone);
        type(find, R.id.et_find_pwd, phone);
        click(find, R.id.tv_find_next);
        assertEquals(View.VISIBLE, find.findViewById(R.id.lay_find_login).getVisibility());
        waitFor(() -> System.getProperty("stub.captcha." + phone) != null);
        type(find, R.id.et_find_code, captcha(phone));
        type(find, R.id.et_new_pwd, "newpass803");
        click(find, R.id.tv_new_login);
        waitFor(() -> events.contains(515));
        assertTrue(find.isFinishing());
        // The reset password is the one saved locally, not the one used at sign-up.
        assertEquals("newpass803", SpTool.getParam(find, "pass_word", ""));
    }

    @Test
    public void numberScreenNeedsAgreementAndElevenDigits() {
        Activity_Number number = Robolectric.buildActivity(Activity_Number.class).setup().get();
        // tv_3d shows the agreement scroll view and tv_rong opens ry. Next checks agreement before
        // the number, so a valid number without agreement gets please_agree, and after agreeing a
        // ten-digit number gets num_wrong.
        click(number, R.id.tv_3d);
        assertEquals(View.VISIBLE, number.findViewById(R.id.scrollView).getVisibility());
        assertTrue(((TextView) number.findViewById(R.id.tv_rong)).getText().toString().contains("用户协议"));
        click(number, R.id.tv_rong);
        assertEquals(View.VISIBLE, number.findViewById(R.id.ry).getVisibility());
        type(number, R.id.et_number, "13800000804");
        click(number, R.id.tv_next);
        assertEquals(number.getString(R.string.please_agree), ShadowToast.getTextOfLatestToast());
        click(number, R.id.tv_agree);
        type(number, R.id.et_number, "1380000080");
        click(number, R.id.tv_next);
        assertEquals(number.getString(R.string.num_wrong), ShadowToast.getTextOfLatestToast());
        // Neither refusal started an activity.
        assertNull(shadowOf(number).getNextStartedActivity());
    }

    @Test
    public void refusesShortPasswordAndInvalidCaptchaThenResends() throws Exception {
        String phone = "13800000805";
        Activity_Login_Register reg = (Activity_Login_Register) openFromNumber(null, phone, Activity_Login_Register.class);
        waitFor(() -> reg.findViewById(R.id.layout_reg).getVisibility() == View.VISIBLE);
        String code = captcha(phone);
        type(reg, R.id.et_code, code);
        type(reg, R.id.et_pwd, "12345");
        click(reg, R.id.tv_reg);
        // A five-character password is refused with enten_6_12 even though the captcha is valid.
        assertEquals(reg.getString(R.string.enten_6_12), ShadowToast.getTextOfLatestToast());

        // Changes only the first digit to get a wrong code of the same length: 123456 becomes
        // 923456, while 912345 becomes 012345.
        type(reg, R.id.et_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        type(reg, R.id.et_pwd, "secret805");
        click(reg, R.id.tv_reg);
        waitFor(() -> "无效的验证码".equals(ShadowToast.getTextOfLatestToast()));
        TextView again = reg.findViewById(R.id.tv_again);
        // After the server rejects the code, the countdown shows the resend text instead of
        // seconds, and clicking it restarts at 60s.
        assertEquals("重新获取", again.getText().toString());
        assertTrue(events.isEmpty());

        System.clearProperty("stub.captcha." + phone);
        click(reg, R.id.tv_again);
        assertEquals("60s", again.getText().toString());
        waitFor(() -> System.getProperty("stub.captcha." + phone) != null);
    }
}
