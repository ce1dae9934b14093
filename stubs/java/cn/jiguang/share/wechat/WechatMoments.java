package cn.jiguang.share.wechat;

import cn.jiguang.share.android.api.Platform;

/**
 * Stand-in for the share SDK's WechatMoments platform; its client app is com.tencent.mm.
 */
public class WechatMoments extends Platform {
    public static final String Name = "WechatMoments";

    public WechatMoments() {
        super("com.tencent.mm");
    }
}
