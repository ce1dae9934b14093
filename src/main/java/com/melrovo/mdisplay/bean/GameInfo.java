package com.melrovo.mdisplay.bean;

/**
 * Download state of one game on the game page: its APK name, the state text the page shows, and
 * the download progress in percent.
 */
public class GameInfo {
    private String apkName;
    private String downState;
    private int progress;

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getDownState() {
        return downState;
    }

    public void setDownState(String downState) {
        this.downState = downState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
