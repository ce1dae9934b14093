package com.melrovo.mdisplay.eventbus;

/**
 * EventBus message between screens, told apart by its code (515 logged in, 518 logged out, ...).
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
