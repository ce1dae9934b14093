package com.melrovo.mdisplay.eventbus;

/**
 * EventBus message between screens, told apart by its code, one of Constant's (BACK_LOGIN logged
 * in, BACK_LOGIN_CANCEL logged out, ...).
 */
public class HomeEvent {

    private int code;

    public HomeEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
