package com.melrovo.mdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.melrovo.mdisplay.activity.Activity_Login_Find;
import com.melrovo.mdisplay.activity.Activity_Login_Register;
import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.http.RetrofitFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The backend stand-in answers the app's unchanged URLs: Activity_Number asks it whether a number
 * is registered and opens the login or the register screen from its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredNumberTest {

    @Test
    public void numberScreenFollowsTheServersAnswer() throws Exception {
        String known = "13700000001";
        RetrofitFactory.getInstence("").API().getcaptcharesult(known).blockingFirst();
        Map<String, String> map = new HashMap<>();
        map.put("phone_number", known);
        map.put("captcha_code", System.getProperty("stub.captcha." + known));
        map.put("user_password", "secret1");
        assertEquals("", RetrofitFactory.getInstence("").API().getRegisterresult(map).blockingFirst().getError());

        assertEquals(Activity_Login_Find.class.getName(), nextScreen(known));
        assertEquals(Activity_Login_Register.class.getName(), nextScreen("13700000002"));
    }

    private static String nextScreen(String phone) throws InterruptedException {
        Activity_Number number = Robolectric.buildActivity(Activity_Number.class).setup().get();
        number.findViewById(R.id.tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife drops a second click until then
        ((TextView) number.findViewById(R.id.et_number)).setText(phone);
        number.findViewById(R.id.tv_next).performClick();
        long end = System.currentTimeMillis() + 8000;
        while (shadowOf(number).peekNextStartedActivity() == null) {
            assertTrue("no answer from the server", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(number).getNextStartedActivity().getComponent().getClassName();
    }
}
