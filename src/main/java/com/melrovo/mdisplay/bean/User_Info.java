/*
 * Plain holder of four profile strings, each with a getter and setter; no value is checked or
 * converted, so any format the server or caller supplies is kept as it is.
 */
package com.melrovo.mdisplay.bean;

public class User_Info {

    private String nickname;
    private String sex;
    private String birthday;
    private String location;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
