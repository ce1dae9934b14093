package com.melrovo.mdisplay.bean;

/**
 * Body type of getLoginResult: the session token that the login screens save.
 */
public class LoginResult {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
