/*
 * Holds seventeen private fields behind plain getters and setters that store and return values
 * unchanged. Most field names match fields of Meme, with memeObjectId and collector added. Nothing
 * here copies values between the two classes, and nothing keeps them in step. A fresh instance has
 * null strings and date, type 0 and deleted false.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class MemeCollection {
    private String objectId;
    /**
     * A plain string kept apart from objectId; the class neither checks nor resolves what it
     * refers to.
     */
    private String memeObjectId;
    private String collector;
    private String owner;
    private String profileUrl;
    private String botText;
    private String topText;
    private String tagOne;
    private String tagTwo;
    private String tagThree;
    private String otherTag;
    /**
     * A primitive int, so it reads 0 until setType runs, and an unset value looks the same as an
     * explicit 0.
     */
    private int type;
    private String description;
    private String memeUrl;
    private String videoUrl;
    private boolean deleted;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getMemeObjectId() {
        return memeObjectId;
    }

    public void setMemeObjectId(String memeObjectId) {
        this.memeObjectId = memeObjectId;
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

    public String getBotText() {
        return botText;
    }

    public void setBotText(String botText) {
        this.botText = botText;
    }

    public String getTopText() {
        return topText;
    }

    public void setTopText(String topText) {
        this.topText = topText;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMemeUrl() {
        return memeUrl;
    }

    public void setMemeUrl(String memeUrl) {
        this.memeUrl = memeUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The stored Date reference is returned as is, so mutating it changes this instance.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
