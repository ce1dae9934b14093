/*
 * Keeps app-wide session and screen state in one lazily created singleton. It holds the token,
 * phone number, password, the login and signup flags, a WebView, two URLs, a file path, a cookie,
 * several flags and an index. The constructor is private, so getInstance is the only way to get
 * the object and every caller shares the same fields. Setters that return User hand back that
 * singleton so calls can chain, as in getInstance().setToken(t).setLogin_up(true); the void
 * setters end a chain.
 */
package com.melrovo.mdisplay.bean;

import android.webkit.WebView;

public class User {

    private boolean hasError;

    /**
     * Keeping a WebView here also keeps it, and the Context it was built with, reachable for as
     * long as the singleton lives, until it is replaced or set to null.
     */
    private WebView webView; // 临时记录

    private boolean needFresh;

    private int currentIndex;

    private boolean sd_granted;

    private String url;

    private String user_name;

    private String phone_number;

    private String cookie;

    private boolean login_up;

    private boolean sign_up;

    private String detailUrl;

    private String token;

    private String pass_word;

    private String file_path;

    /**
     * The only instance; it is created on the first getInstance call and no code here resets it.
     */
    private static User user;

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public WebView getWebView() {
        return webView;
    }

    public User setWebView(WebView webView) {
        this.webView = webView;
        // Returns the static instance, which is this same object, because only getInstance
        // constructs a User.
        return user;
    }


    private User() { }

    public boolean isSd_granted() {
        return sd_granted;
    }

    public void setSd_granted(boolean sd_granted) {
        this.sd_granted = sd_granted;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public User setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
        return user;
    }

    public String getToken() {
        return token;
    }

    public User setToken(String token) {
        this.token = token;
        return user;
    }

    public String getFile_path() {
        return file_path;
    }

    public User setFile_path(String file_path) {
        this.file_path = file_path;
        return user;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public User setPhone_number(String phone_number) {
        this.phone_number = phone_number;
        return user;
    }

    public String getPass_word() {
        return pass_word;
    }

    public User setPass_word(String pass_word) {
        this.pass_word = pass_word;
        return user;
    }

    public boolean isNeedFresh() {
        return needFresh;
    }

    public void setNeedFresh(boolean needFresh) {
        this.needFresh = needFresh;
    }

    public boolean isSign_up() {
        return sign_up;
    }

    public User setSign_up(boolean sign_up) {
        this.sign_up = sign_up;
        return user;
    }

    public boolean isLogin_up() {
        return login_up;
    }

    public User setLogin_up(boolean login_up) {
        this.login_up = login_up;
        return user;
    }

    public static User getInstance(){
        // The outer check skips the lock once the instance exists; the inner check, under the
        // class lock, stops two threads that both saw null from creating two instances.
        if (user==null){
            synchronized (User.class){
                if (user==null){
                    user = new User();
                }
            }
        }
        return user;
    }

}
