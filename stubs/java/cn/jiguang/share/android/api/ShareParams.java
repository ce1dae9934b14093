package cn.jiguang.share.android.api;

/**
 * Stand-in for the share SDK's share content.
 */
public class ShareParams {
    /**
     * Never read in this stub; the SDK uses it to choose what kind of share to send.
     */
    private int shareType;
    private String title;
    private String text;
    private String url;

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
