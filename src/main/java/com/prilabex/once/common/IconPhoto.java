/*
 * Data holder for one photo-wall entry of a user, pairing the user and item ids, creation time as
 * text and as an int, image key and sort order with a local Uri kept in data; it has no logic
 * beyond getters and setters.
 */
package com.prilabex.once.common;

import android.net.Uri;

public class IconPhoto {
    private int userId;
    private int photoWallItemId;
    private String createTime;
    private int createTimeUnix;
    private String imgKey;
    private int sort;
    /**
     * Set and read independently of imgKey; nothing here ties the Uri to the key, so the two can
     * differ.
     */
    private Uri data;



    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPhotoWallItemId() {
        return photoWallItemId;
    }

    public void setPhotoWallItemId(int photoWallItemId) {
        this.photoWallItemId = photoWallItemId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getCreateTimeUnix() {
        return createTimeUnix;
    }

    public void setCreateTimeUnix(int createTimeUnix) {
        this.createTimeUnix = createTimeUnix;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public Uri getData() {
        return data;
    }

    public void setData(Uri data) {
        this.data = data;
    }
}
