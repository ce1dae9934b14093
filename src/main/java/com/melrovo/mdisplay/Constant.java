/*
 * Gathers app-wide integer codes and endpoint strings that other classes read by static import, as
 * ActivityImg does with URL_IMG and BASE_LIKE_COLLECT and Activity_Detail does with BASE_URL.
 */
package com.melrovo.mdisplay;

/**
 * Constants
 */

public class Constant {

    /**
     * 拍照
     */
    public static final int TAKE_PHOTO_BACK = 0x0110;
    /**
     * 相册
     */
    public static final int SELECT_IMAGE_BACK = 0x0111;

    public static final String API_BASE = "https://passport.example/";

    public static final String SALT = "YOUR_SALT";

    public static final String API_ACCOUNT = "api/account";
    public static final String API_USER = "api/user";

    public static final int RELOAD_VIDEO = 0x4000;
    public static final int RELOAD_IMAGE = 0x4001;
    public static final int RELOAD_HOT = 0x4002;
    public static final int RELOAD_GAME = 0x4003;
    public static final int RELOAD_WEB = 0x4004;

    /**
     * Ends in "#/", so the "hot" that Activity_Detail appends becomes the fragment of the page URL
     * rather than a new path.
     */
    public static final String BASE_URL = "https://portal.example/#/";
    public static final String GAME_URL = "https://cdn.example/apks/";
    public static final int FINISH_ACTIVITY = 0x210;
    /**
     * ActivityImg fetches this with the GET parameters file_id, width and height and reads the
     * reply as a bitmap.
     */
    public static final String URL_IMG = "https://portal.example/api/feed/media/3dimage";
    /**
     * Used as a prefix: ActivityImg appends "favorite?media_id=" or "like?media_id=" to it, so the
     * trailing slash has to stay.
     */
    public static final String BASE_LIKE_COLLECT = "https://portal.example/api/feed/";
    public static final int BACK_ISREGISTER = 0x201;
    public static final int BACK_BITMAP2FILE = 0x202;
    public static final int BACK_LOGIN = 0x203;
    public static final int BACK_REGISTER_FINISH = 0x2041;
    public static final int BACK_USER_INFO = 0x205;
    public static final int BACK_LOGIN_CANCEL = 0x206;
    public static final int BACK_CHANGE_PWD = 0x207;
    public static final int BACK_CHANGE_HEAD = 0x208;
    public static final int BACK_SAVE_USER_INFO = 0x209;
    public static final int HIDE_RADIOGROUP=0x300;
    public static final int SHOW_RADIOGROUP=0x301;



}
