package cn.jiguang.share.qqmodel;

import cn.jiguang.share.android.api.Platform;

/**
 * Stand-in for the share SDK's QQ platform; its client app is com.tencent.mobileqq.
 */
public class QQ extends Platform {
    public static final String Name = "QQ";

    public QQ() {
        super("com.tencent.mobileqq");
    }
}
