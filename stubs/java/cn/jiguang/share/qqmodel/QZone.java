package cn.jiguang.share.qqmodel;

import cn.jiguang.share.android.api.Platform;

/**
 * Stand-in for the share SDK's QZone platform; its client app is com.tencent.mobileqq.
 */
public class QZone extends Platform {
    public static final String Name = "QZone";

    public QZone() {
        super("com.tencent.mobileqq");
    }
}
