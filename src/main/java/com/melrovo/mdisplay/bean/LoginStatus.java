/*
 * Bean with one boolean, status, and its getter and setter.
 */
package com.melrovo.mdisplay.bean;

public class LoginStatus {

    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
