package com.melrovo.mdisplay.bean;

import java.util.List;

/**
 * The image list a page hands to the viewer as JSON: the item to open first and the items.
 */
public class ImageDetail {
    private int index;
    private List<ListBean> list;

    public int getIndex() {
        return index;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        /** file id of the image on the media server */
        private String id;
        /** media id used for likes and favourites */
        private int sourceId;
        private String title;
        private int like_count;
        private boolean is_like;
        private boolean is_collect;

        public String getId() {
            return id;
        }

        public int getSourceId() {
            return sourceId;
        }

        public String getTitle() {
            return title;
        }

        public int getLike_count() {
            return like_count;
        }

        public void setLike_count(int like_count) {
            this.like_count = like_count;
        }

        public boolean isIs_like() {
            return is_like;
        }

        public void setIs_like(boolean is_like) {
            this.is_like = is_like;
        }

        public boolean isIs_collect() {
            return is_collect;
        }

        public void setIs_collect(boolean is_collect) {
            this.is_collect = is_collect;
        }
    }
}
