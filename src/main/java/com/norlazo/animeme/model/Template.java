/*
 * Holds eight private fields behind plain getters and setters with no validation. A new instance
 * has null strings and dates, used at 0, and display and deleted both false. Here display is a
 * primitive boolean, so it can never be null.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Template {
    private String objectId;
    private String url;
    private String tags;
    private int used;
    private Date updatedTime;
    private boolean display;
    private boolean deleted;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    /**
     * Both date getters return the stored object itself, so callers that mutate the result change
     * this instance's value.
     */
    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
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
