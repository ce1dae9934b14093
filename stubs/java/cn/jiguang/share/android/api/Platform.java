package cn.jiguang.share.android.api;

/**
 * Stand-in for the share SDK's platform: the client app that receives the share.
 */
public abstract class Platform {
    public static final int ACTION_SHARE = 9;
    public static final int ERROR_NOT_INSTALLED = 1;

    private final String packageName;

    protected Platform(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
