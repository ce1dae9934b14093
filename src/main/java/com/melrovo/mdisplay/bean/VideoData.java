/*
 * Holds the data of the video stream reply from getVideoUrl: the playable video_url plus the way,
 * ts and dongdongid values sent with it.
 */
package com.melrovo.mdisplay.bean;

public class VideoData {
    private String way;
    private int ts;
    private String dongdongid;
    /**
     * The stream address a player would load; it is null until it is set or filled from a reply.
     */
    private String video_url;

    public String getDongdongid() {
        return dongdongid;
    }

    public void setDongdongid(String dongdongid) {
        this.dongdongid = dongdongid;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getWay() {
        return way;
    }

    public void setWay(String way) {
        this.way = way;
    }
}
