/*
 * Exercises the Mine tab and the settings, safety and push screens it leads to. logIn first
 * registers the number with a nickname, uploads a portrait through api(), and then follows the
 * app's own screens from the login button. open clicks a view and returns the intent the activity
 * started, or null if none. Settings and Safe are built from those intents, so they see exactly
 * the extras the app passes. freshUser resets the User singleton before each test, and each test
 * uses its own phone number.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.api;
import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.login;
import static com.melrovo.mdisplay.Ui.openFromNumber;
import static com.melrovo.mdisplay.Ui.signUpWithProfile;
import static com.melrovo.mdisplay.Ui.text;
import static com.melrovo.mdisplay.Ui.type;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.melrovo.mdisplay.activity.Activity_Favorite;
import com.melrovo.mdisplay.activity.Activity_History;
import com.melrovo.mdisplay.activity.Activity_Login_Find;
import com.melrovo.mdisplay.activity.Activity_Number;
import com.melrovo.mdisplay.activity.Activity_Push;
import com.melrovo.mdisplay.activity.Activity_Safe;
import com.melrovo.mdisplay.activity.Activity_Setting;
import com.melrovo.mdisplay.activity.Activity_User_Info;
import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.SpTool;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Mine tab inside MainActivity, and Settings, Safe and Push as the app opens them, against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private static final String PWD = "secret900";
    private static final String NICK = "米粒";
    /**
     * Base64 text sent as the portrait field when registering a test account.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4YWODFTEMLQkAZZlQAS/gME0AAAAASUVORK5CYII=";

    @Before
    public void freshUser() throws Exception {
        // User is a process-wide singleton: a test in the same sandbox must not inherit a login.
        Field user = User.class.getDeclaredField("user");
        user.setAccessible(true);
        // With the field null, nothing of an earlier test's login is reachable through it.
        user.set(null, null);
    }

    @Test
    public void mineShowsLoginThenUserAndOpensRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb_mine);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        // Before login the user block is INVISIBLE rather than GONE, and the login button shows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_user_info).getVisibility());
        ImageView head = main.findViewById(R.id.iv_head);
        Drawable before = head.getDrawable();

        logIn(main, "13900000901");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_user_info).getVisibility());
        assertEquals("13900000901", text(main, R.id.tv_phone));
        // No local avatar yet: the portrait stored on the stand-in is fetched into a file.
        waitFor(() -> head.getDrawable() != before);
        assertTrue(new File(User.getInstance().getFile_path()).isFile());
        // The avatar path is held on the User and also saved under file_path.
        assertEquals(User.getInstance().getFile_path(), SpTool.getParam(main, "file_path", ""));

        assertEquals(Activity_Setting.class.getName(), open(main, R.id.iv_setting).getComponent().getClassName());
        assertEquals(Activity_Favorite.class.getName(), open(main, R.id.layout_collection).getComponent().getClassName());
        assertEquals(Activity_History.class.getName(), open(main, R.id.layout_history).getComponent().getClassName());
        assertEquals(Activity_User_Info.class.getName(), open(main, R.id.layout_user_info).getComponent().getClassName());
        // tv_data opens a screen with editor set to true; the default of false makes a missing
        // extra fail the check.
        assertTrue(open(main, R.id.tv_data).getBooleanExtra("editor", false));
    }

    @Test
    public void settingsShowsUserClearsCacheAndLogsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb_mine);
        logIn(main, "13900000902");
        String token = User.getInstance().getToken();
        try (FileOutputStream out = new FileOutputStream(new File(main.getCacheDir(), "cached.bin"))) {
            // 12800 bytes is 12800 / 1024 = 12.5 KB, which the cache row must show as 12.5KB.
            out.write(new byte[12800]);
        }
        Activity setting = Robolectric.buildActivity(Activity_Setting.class, open(main, R.id.iv_setting)).setup().get();
        assertEquals(NICK, text(setting, R.id.tv_name));
        assertEquals("13900000902", text(setting, R.id.tv_number));
        assertEquals(AppUtil.getAppVersionName(setting), text(setting, R.id.tv_version));
        assertEquals("12.5KB", text(setting, R.id.tv_cache));

        click(setting, R.id.layout_clear);
        // Clearing empties the cache directory and shows 0KB with cache_no; a second clear, with
        // nothing left, shows no_cache instead.
        assertEquals(0, main.getCacheDir().list().length);
        assertEquals("0KB", text(setting, R.id.tv_cache));
        assertEquals(setting.getString(R.string.cache_no), ShadowToast.getTextOfLatestToast());
        click(setting, R.id.layout_clear);
        assertEquals(setting.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());

        click(setting, R.id.tv_login_cancel);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setting.getString(R.string.cancel_confirm), shadowOf(ask).getMessage().toString());
        // Confirming the cancel_confirm dialog logs out: the Mine tab and Settings both update,
        // and the stored token, login flag and avatar path are emptied.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_user_info).getVisibility());
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.tv_login_cancel).getVisibility());
        assertEquals("", text(setting, R.id.tv_name));
        assertEquals("", SpTool.getParam(main, "token", ""));
        assertFalse((boolean) SpTool.getParam(main, "login_up", true));
        // The next account must not inherit this one's avatar file.
        assertEquals("", User.getInstance().getFile_path());
        assertEquals("", SpTool.getParam(main, "file_path", ""));
        // The server itself now reports the old token as not logged in.
        assertFalse(api().getLoginStatus("YOUR_CLIENT_ID", token).blockingFirst().getData().isStatus());
    }

    @Test
    public void safeRefusesBadPasswordsThenChangesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb_mine);
        logIn(main, "13900000903");
        Activity setting = Robolectric.buildActivity(Activity_Setting.class, open(main, R.id.iv_setting)).setup().get();
        Activity safe = Robolectric.buildActivity(Activity_Safe.class, open(setting, R.id.layout_safe)).setup().get();
        assertEquals("13900000903", text(safe, R.id.tv_phone_number));
        click(safe, R.id.layout_pwd);
        assertEquals(View.VISIBLE, safe.findViewById(R.id.lay_save).getVisibility());

        // Each row holds an old password, a new password and the expected string resource name.
        // The rows cover a wrong old password, new passwords of 5 and 21 characters, and a new
        // password equal to the old; none may close the screen.
        String[][] refused = {{"wrong900", "newpass903", "pwd_wrong"}, {PWD, "12345", "pwd_length_wrong"},
                {PWD, "123456789012345678901", "pwd_length_wrong"}, {PWD, PWD, "pwd_same"}};
        for (String[] r : refused) {
            save(safe, r[0], r[1]);
            // Resolves the resource name to its id at run time so the table can hold names.
            int id = safe.getResources().getIdentifier(r[2], "string", safe.getPackageName());
            assertEquals(safe.getString(id), ShadowToast.getTextOfLatestToast());
            assertFalse(safe.isFinishing());
        }
        // changed meanwhile on another device: the server refuses and the screen stays
        Map<String, String> map = new HashMap<>();
        // These direct api calls change the server password behind the screen: first to other903,
        // so the screen's save fails with the server's message, then back to PWD.
        map.put("phone_number", "13900000903");
        map.put("old_password", AppUtil.encrypt(PWD));
        map.put("new_password", AppUtil.encrypt("other903"));
        api().changePwdResult(map).blockingFirst();
        save(safe, PWD, "newpass903");
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(safe.isFinishing());
        map.put("old_password", AppUtil.encrypt("other903"));
        map.put("new_password", AppUtil.encrypt(PWD));
        api().changePwdResult(map).blockingFirst();

        // With the server password back at PWD, the same save succeeds, closes the screen and
        // stores the new password locally, and the server then accepts it at login.
        save(safe, PWD, "newpass903");
        waitFor(() -> safe.getString(R.string.change_pwd_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(safe.isFinishing());
        assertEquals("newpass903", SpTool.getParam(main, "pass_word", ""));
        assertEquals("success", login("13900000903", "newpass903").getError());
    }

    @Test
    public void loggedOutSettingsAndSafeRefuseAccountActions() {
        Activity setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        // Without a login, Settings hides the logout button, and rlayout_info starts nothing and
        // asks the user to log in first.
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.tv_login_cancel).getVisibility());
        assertNull(open(setting, R.id.rlayout_info));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        Activity safe = Robolectric.buildActivity(Activity_Safe.class, open(setting, R.id.layout_safe)).setup().get();
        // Safe still opens but refuses the password form, which stays GONE.
        click(safe, R.id.layout_pwd);
        assertEquals(safe.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, safe.findViewById(R.id.lay_save).getVisibility());
    }

    @Test
    public void pushKeepsEachSwitchAcrossVisits() throws Exception {
        Activity setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        Intent intent = open(setting, R.id.layout_msg);
        Activity push = Robolectric.buildActivity(Activity_Push.class, intent).setup().get();
        // Toggling switches 1 and 3 and leaving must persist each one separately. A new screen
        // shows 1 and 3 on and 2 off, and turning 1 off again carries into a third screen.
        click(push, R.id.switch_button1);
        click(push, R.id.switch_button3);
        click(push, R.id.iv_back);
        assertTrue(push.isFinishing());

        Activity again = Robolectric.buildActivity(Activity_Push.class, intent).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_button1)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_button2)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_button3)).isChecked());
        click(again, R.id.switch_button1);
        Activity third = Robolectric.buildActivity(Activity_Push.class, intent).setup().get();
        assertFalse(((CompoundButton) third.findViewById(R.id.switch_button1)).isChecked());
    }

    /**
     * Registers the number on the stand-in with a nickname and a portrait, then logs in the way
     * the Mine tab leads: login button, Activity_Number, Activity_Login_Find.
     */
    private void logIn(MainActivity main, String phone) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("token", signUpWithProfile(phone, PWD, "{\"nickname\":\"" + NICK + "\"}"));
        map.put("portrait", PNG);
        // blockingFirst waits for each call, so the profile and portrait exist on the server
        // before the login screens run.
        api().sendImgResult(map).blockingFirst();

        Intent it = open(main, R.id.btn_login);
        assertEquals(Activity_Number.class.getName(), it.getComponent().getClassName());
        // openFromNumber is given the intent from the login button, so the number screen starts
        // the way the app starts it.
        Activity find = openFromNumber(it, phone, Activity_Login_Find.class);
        type(find, R.id.et_pwd, PWD);
        click(find, R.id.tv_go_login);
        // logIn finishes only when the Mine tab in main shows the nickname registered above.
        waitFor(() -> NICK.equals(text(main, R.id.tv_nickname)));
    }

    private static void save(Activity safe, String oldPwd, String newPwd) {
        type(safe, R.id.et_old_pwd, oldPwd);
        type(safe, R.id.et_new_pwd, newPwd);
        click(safe, R.id.tv_save_pwd);
    }

    private static Intent open(Activity activity, int id) {
        click(activity, id);
        // Null when the click started no activity, which
        // loggedOutSettingsAndSafeRefuseAccountActions relies on.
        return shadowOf(activity).getNextStartedActivity();
    }
}
