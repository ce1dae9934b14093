package com.melrovo.mdisplay.bean;

/**
 * Data of the avatar reply: the portrait that sendImgResult stored, as Base64.
 */
public class GetImgResult {

    private String portrait;

    public String getPortrait() {
        return portrait;
    }
}
