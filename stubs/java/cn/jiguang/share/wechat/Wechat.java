package cn.jiguang.share.wechat;

import cn.jiguang.share.android.api.Platform;

/**
 * Stand-in for the share SDK's Wechat platform; its client app is com.tencent.mm.
 */
public class Wechat extends Platform {
    public static final String Name = "Wechat";

    public Wechat() {
        super("com.tencent.mm");
    }
}
