/*
 * Holds one collection row as plain get and set properties: which wallpaper it points at, who
 * collected it and who owns it, copies of the wallpaper's three tags, image URL and owner profile
 * URL, a deleted flag and a creation date. In CollectionTest the fields are copied from a saved
 * Wallpaper, and the row is looked up by wallpaperObjectId together with collector.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class WallpaperCollection {
    private String objectId;
    /**
     * The collected Wallpaper's objectId; with collector it is the pair CollectionTest queries to
     * find the user's row for one wallpaper.
     */
    private String wallpaperObjectId;
    private String collector;
    private String owner;
    private String profileUrl;
    private String tagOne;
    private String tagTwo;
    private String tagThree;
    private String wallpaperUrl;
    /**
     * Uncollecting sets this true while the row stays on the server, as CollectionTest checks
     * after tapping the collect button a second time.
     */
    private boolean deleted;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getWallpaperObjectId() {
        return wallpaperObjectId;
    }

    public void setWallpaperObjectId(String wallpaperObjectId) {
        this.wallpaperObjectId = wallpaperObjectId;
    }

    public String getCollector() {
        return collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getTagOne() {
        return tagOne;
    }

    public void setTagOne(String tagOne) {
        this.tagOne = tagOne;
    }

    public String getTagTwo() {
        return tagTwo;
    }

    public void setTagTwo(String tagTwo) {
        this.tagTwo = tagTwo;
    }

    public String getTagThree() {
        return tagThree;
    }

    public void setTagThree(String tagThree) {
        this.tagThree = tagThree;
    }

    public String getWallpaperUrl() {
        return wallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        this.wallpaperUrl = wallpaperUrl;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
