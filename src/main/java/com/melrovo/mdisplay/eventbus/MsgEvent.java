package com.melrovo.mdisplay.eventbus;

/**
 * EventBus message carrying a text, such as "city" once a city was chosen.
 */
public class MsgEvent {

    private String msg;

    public MsgEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
