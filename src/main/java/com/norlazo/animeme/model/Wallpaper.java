/*
 * Holds fourteen private fields behind plain getters and setters with no checks or conversions. A
 * new instance starts with null strings and dates, deleted false, and liked and comment at 0. The
 * setters accept any value, including negative counts and nulls.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Wallpaper {
    private String objectId;
    private String owner;
    private String profileUrl;
    private String wallpaperUrl;
    private String tagOne;
    private String tagTwo;
    private String tagThree;
    private String otherTag;
    /**
     * A boxed Boolean, unlike deleted, so it starts as null and may hold null. Using getDisplay()
     * where a primitive boolean is expected throws NullPointerException in that state.
     */
    private Boolean display;
    private boolean deleted;
    /**
     * Plain int counters that each setter replaces outright. Nothing here increments them, and a
     * fresh object reports 0 for both.
     */
    private int liked;
    private int comment;
    private Date updatedTime;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public String getWallpaperUrl() {
        return wallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        this.wallpaperUrl = wallpaperUrl;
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

    public String getOtherTag() {
        return otherTag;
    }

    public void setOtherTag(String otherTag) {
        this.otherTag = otherTag;
    }

    public Boolean getDisplay() {
        return display;
    }

    public void setDisplay(Boolean display) {
        this.display = display;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    /**
     * Returns the stored Date reference itself, so a caller that mutates it also changes this
     * instance.
     */
    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
