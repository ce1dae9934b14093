/*
 * Drives the profile screen and the province and city pickers end to end through the app's API, so
 * each check covers both the screen and what the backend then holds. Every profile test first goes
 * through openProfile, which registers a fresh phone number with a known profile, stores its
 * token, starts MainActivity and waits until login and the profile have loaded. Only then is the
 * profile screen built. The dialog, next and pick helpers click a row, then pick up the dialog or
 * started activity that the click produced, so they must run in the order the user would tap.
 */
package com.melrovo.mdisplay;

import static com.melrovo.mdisplay.Ui.api;
import static com.melrovo.mdisplay.Ui.click;
import static com.melrovo.mdisplay.Ui.signUpWithProfile;
import static com.melrovo.mdisplay.Ui.text;
import static com.melrovo.mdisplay.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.donkingliang.imageselector.ImageSelectorActivity;
import com.melrovo.mdisplay.activity.Activity_Select_City;
import com.melrovo.mdisplay.activity.Activity_Select_Province;
import com.melrovo.mdisplay.activity.Activity_User_Info;
import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.bean.User_Info;
import com.melrovo.mdisplay.util.SpTool;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screen, its choice dialog, the province and city lists, the location row, the
 * avatar pick and save, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void showsServersProfileWhenLoggedIn() throws Exception {
        // Each test uses its own phone number, so every test registers a separate account and no
        // test sees another's saved profile.
        Activity_User_Info profile = openProfile("13800001101");
        assertEquals("小明", text(profile, R.id.tv_nick));
        assertEquals(profile.getString(R.string.female), text(profile, R.id.tv_sex));
        // The birthday is shown exactly as the server stored it, without reformatting.
        assertEquals("1999-9-9", text(profile, R.id.tv_birth));
        assertEquals("浙江 杭州", text(profile, R.id.tv_city));
    }

    @Test
    public void nicknameOverSevenWarnsAndStillSets() throws Exception {
        Activity_User_Info profile = openProfile("13800001102");
        // The nickname has twelve characters, past the seven the warning is about.
        Dialog dialog = setNickname(profile, "十二个字的一个很长的昵称");
        assertEquals(profile.getString(R.string.nickname_more), ShadowToast.getTextOfLatestToast());
        assertEquals("十二个字的一个很长的昵称", text(profile, R.id.tv_nick));
        // The warning does not block the change: the dialog still closes.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void sexDialogSetsMale() throws Exception {
        Activity_User_Info profile = openProfile("13800001103");
        Dialog dialog = dialog(profile, R.id.layout_sex);
        dialog.findViewById(R.id.radio_male).performClick();
        waitFor(() -> profile.getString(R.string.male).equals(text(profile, R.id.tv_sex)) && !dialog.isShowing());
        // The stored value is the plain word sent to the server, not the localized label shown in
        // the row.
        assertEquals("male", Activity_User_Info.info.getSex());
    }

    @Test
    public void birthdayPickerSetsDate() throws Exception {
        Activity_User_Info profile = openProfile("13800001104");
        DatePickerDialog picker = (DatePickerDialog) dialog(profile, R.id.layout_birth);
        // DatePicker months count from zero, so month 0 is January and the row reads 1990-1-5,
        // with the month shifted by one and neither part zero-padded.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is written to the row by work posted to the main looper, so the looper is run
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-1-5", text(profile, R.id.tv_birth));
    }

    @Test
    public void provinceThenCityShowsProvinceCity() throws Exception {
        Activity_User_Info profile = openProfile("13800001105");
        Activity_Select_Province provinces = next(profile, Activity_Select_Province.class, R.id.layout_city).get();
        ListView list = provinces.findViewById(R.id.listView_province);
        // The province list holds 31 entries.
        assertEquals(31, list.getCount());

        // a province of many cities lists its cities
        ActivityController<Activity_Select_City> cities = pick(provinces, list, "河北");
        ListView cityList = cities.get().findViewById(R.id.listView_city);
        assertEquals(11, cityList.getCount());
        assertEquals("石家庄", name(cityList, 0));
        // Choosing a province finishes the province screen, so it must be opened again from the
        // profile for the second pick.
        cities.destroy();

        // a one-city province (municipality) lists its districts
        provinces = next(profile, Activity_Select_Province.class, R.id.layout_city).get();
        cities = pick(provinces, provinces.findViewById(R.id.listView_province), "北京");
        cityList = cities.get().findViewById(R.id.listView_city);
        // For a municipality, the city list holds its 16 districts rather than a single city.
        assertEquals(16, cityList.getCount());
        int chaoyang = indexOf(cityList, "朝阳区");
        cityList.performItemClick(cityList.getChildAt(chaoyang), chaoyang, chaoyang);
        assertTrue(cities.get().isFinishing());
        cities.destroy();
        // A list pick writes province and city to the profile row separated by one space.
        assertEquals("北京 朝阳区", text(profile, R.id.tv_city));
    }

    @Test
    public void locationRowOffersFoundPlace() throws Exception {
        Activity_User_Info profile = openProfile("13800001106");
        LocationManager lm = (LocationManager) profile.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the province screen opens, so that screen starts
        // locating instead of asking for location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity_Select_Province provinces = next(profile, Activity_Select_Province.class, R.id.layout_city).get();
        // The geocoder is read by reflection from the location client, so the test can make it
        // answer with a fixed address.
        Field field = LocationClient.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("广东省");
        address.setLocality("深圳市");
        shadowOf((Geocoder) field.get(provinces.mLocationClient)).setFromLocation(Collections.singletonList(address));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.54);
        location.setLongitude(114.06);
        shadowOf(lm).simulateLocation(location);
        // The row shows the address with the administrative suffixes dropped and two spaces
        // between the parts, unlike the one-space form of a list pick.
        waitFor(() -> "广东  深圳".equals(text(provinces, R.id.tv_location)));

        click(provinces, R.id.tv_location);
        assertTrue(provinces.isFinishing());
        assertEquals("广东  深圳", text(profile, R.id.tv_city));
    }

    @Test
    public void albumPickShowsAvatarAndUploadsIt() throws Exception {
        Activity_User_Info profile = openProfile("13800001107");
        dialog(profile, R.id.layout_head).findViewById(R.id.tv_choose_phone).performClick();
        // Choosing the album starts the image selector for a result; its intent is kept so the
        // result can be sent back to the profile.
        Intent open = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity selector = Robolectric.buildActivity(ImageSelectorActivity.class, open).setup().get();
        Intent system = shadowOf(selector).getNextStartedActivityForResult().intent;
        // The selector itself asks the system for any content, which the test answers by hand.
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());

        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The bytes are registered under the content URI, so the selector reads this exact image
        // when it opens the returned URI.
        shadowOf(selector.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        shadowOf(selector).receiveResult(system, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(selector.isFinishing());
        // The selector's result code and intent are forwarded to the profile as the system would
        // on return.
        shadowOf(profile).receiveResult(open, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        assertNotNull(((ImageView) profile.findViewById(R.id.iv_info_head)).getDrawable());
        String token = User.getInstance().getToken();
        String sent = Base64.encodeToString(png, Base64.NO_WRAP);
        // The upload must carry the same bytes, Base64 without line breaks, which the test
        // compares with the portrait the server now reports for this token.
        waitFor(() -> sent.equals(api().getImgResult("", token).blockingFirst().getData().getPortrait()));
    }

    @Test
    public void saveSendsMergedProfile() throws Exception {
        Activity_User_Info profile = openProfile("13800001108");
        setNickname(profile, "小红");
        // Only the nickname was changed, so saving must send it merged with the sex and location
        // loaded from the server.
        click(profile, R.id.tv_save);
        waitFor(() -> profile.getString(R.string.change_info_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile.isFinishing());

        User_Info saved = api().getUserInfo("", User.getInstance().getToken()).blockingFirst().getData();
        assertEquals("小红", saved.getNickname());
        assertEquals("female", saved.getSex());
        assertEquals("浙江 杭州", saved.getLocation());
        // The shared profile held by MainActivity is updated as well, not just the server copy.
        assertEquals("小红", MainActivity.user_info.getNickname());
    }

    @Test
    public void saveRefusedByServerKeepsScreen() throws Exception {
        Activity_User_Info profile = openProfile("13800001109");
        // Cancelling the token through the API makes the server refuse the later save; its message
        // becomes the toast.
        api().cancelResult(User.getInstance().getToken()).blockingFirst();
        click(profile, R.id.tv_save);
        waitFor(() -> "invalid token".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!profile.isFinishing());
    }

    @Test
    public void locationSettingsReturnStartsLocating() {
        // This screen is built directly, without openProfile, and with no location provider
        // enabled.
        Activity_Select_Province provinces = Robolectric.buildActivity(Activity_Select_Province.class).setup().get();
        assertEquals(provinces.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        // With no provider, the screen starts location settings for a result.
        Intent settings = shadowOf(provinces).getNextStartedActivityForResult().intent;
        LocationManager lm = (LocationManager) provinces.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Returning from settings, even as cancelled, makes the screen check again; the provider
        // is now enabled, so the location client is created.
        shadowOf(provinces).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(provinces.mLocationClient);
    }

    @Test
    public void loggedOutOnlyToasts() {
        // Clearing the login flag makes the profile screen skip loading: it shows a prompt, leaves
        // the fields empty and ignores save.
        User.getInstance().setLogin_up(false);
        Activity_User_Info profile = Robolectric.buildActivity(Activity_User_Info.class).setup().get();
        assertEquals(profile.getString(R.string.login_or_reg), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(profile, R.id.tv_nick));
        click(profile, R.id.tv_save);
        assertTrue(!profile.isFinishing());
    }

    /** Registers and logs in through the app's API, gives the stand-in a profile, starts the app, then the profile screen. */
    private static Activity_User_Info openProfile(String phone) throws Exception {
        // These values are what every profile test starts from and what the assertions compare
        // against.
        User_Info info = new User_Info();
        info.setNickname("小明");
        info.setSex("female");
        info.setBirthday("1999-9-9");
        info.setLocation("浙江 杭州");
        String token = signUpWithProfile(phone, "secret", new Gson().toJson(info));

        // The token is stored where the app reads it on start, so MainActivity logs in with it.
        SpTool.setParam(RuntimeEnvironment.getApplication(), "token", token);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for both the login flag and the loaded nickname keeps the profile screen from
        // being built before the user and profile are in place.
        waitFor(() -> User.getInstance().isLogin_up() && "小明".equals(MainActivity.user_info.getNickname()));
        return Robolectric.buildActivity(Activity_User_Info.class).setup().get();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type, int clicked) {
        click(from, clicked);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was started, so it gets the extras the
        // caller set.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static ActivityController<Activity_Select_City> pick(Activity_Select_Province from, ListView list, String province) {
        int i = indexOf(list, province);
        // Clicking the row must both finish the province screen and start the city screen with the
        // chosen province.
        list.performItemClick(list.getChildAt(i), i, i);
        assertTrue(from.isFinishing());
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Activity_Select_City.class, intent).setup();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(name(list, i))) {
                return i;
            }
        }
        // A missing name fails the test rather than clicking an invalid position.
        throw new AssertionError(name + " not listed");
    }

    private static String name(ListView list, int i) {
        // Both the province and city lists hold items of this type, so the same lookup serves
        // both.
        return ((com.melrovo.mdisplay.bean.Province_City_Info) list.getItemAtPosition(i)).getName();
    }

    /** Types the nickname in the nickname dialog and confirms it. */
    private static Dialog setNickname(Activity activity, String nickname) {
        Dialog dialog = dialog(activity, R.id.layout_nick);
        ((TextView) dialog.findViewById(R.id.et_nick)).setText(nickname);
        dialog.findViewById(R.id.tv_nick_ok).performClick();
        // The dialog is returned so callers can check that it closed.
        return dialog;
    }

    private static Dialog dialog(Activity activity, int clicked) {
        click(activity, clicked);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the click opened no dialog or the latest dialog is already gone.
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
