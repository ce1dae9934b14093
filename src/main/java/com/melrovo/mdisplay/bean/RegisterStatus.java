/*
 * Carries the sign_up flag of the api/account/is_signup reply returned by getRegisterStatus.
 */
package com.melrovo.mdisplay.bean;

public class RegisterStatus {
    private boolean sign_up;

    public boolean isSign_up() {
        return sign_up;
    }

    public void setSign_up(boolean sign_up) {
        this.sign_up = sign_up;
    }
}
