/*
 * Holds eight private fields behind plain getters and setters, with no validation or derived
 * values. The implicit no-argument constructor leaves the strings and the date null and deleted
 * false until a setter runs.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Custom {
    private String objectId;
    private String owner;
    private String profileUrl;
    private String topText;
    private String botText;
    private String memeObjectId;
    private boolean deleted;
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

    public String getTopText() {
        return topText;
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public String getBotText() {
        return botText;
    }

    public void setBotText(String botText) {
        this.botText = botText;
    }

    public String getMemeObjectId() {
        return memeObjectId;
    }

    public void setMemeObjectId(String memeObjectId) {
        this.memeObjectId = memeObjectId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the same Date object that was passed to setCreated. Changing that object later also
     * changes what this getter reports.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
