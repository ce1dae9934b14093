package com.melrovo.mdisplay.bean;

/**
 * Data of the profile update reply: status tells whether the server stored the new values.
 */
public class PutUserResult {

    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
