/*
 * Holds a single sign_up flag with a plain getter and setter.
 */
package com.melrovo.mdisplay.bean;

public class IsRegResult {
    private boolean sign_up;

    public boolean isSign_up() {
        return sign_up;
    }

    public void setSign_up(boolean sign_up) {
        this.sign_up = sign_up;
    }
}
