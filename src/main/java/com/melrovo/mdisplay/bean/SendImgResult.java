package com.melrovo.mdisplay.bean;

/**
 * Data of the avatar upload reply: status tells whether the server stored the portrait.
 */
public class SendImgResult {

    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
