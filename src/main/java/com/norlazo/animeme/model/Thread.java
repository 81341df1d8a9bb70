/*
 * Holds eleven private fields behind plain getters and setters that store and return values
 * unchanged. A new instance has null strings and date, zero for category and privates, and false
 * for all three booleans. Within the package com.norlazo.animeme.model, the simple name Thread
 * means this class rather than java.lang.Thread. Code in this package that needs the platform
 * thread must write java.lang.Thread.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Thread {
    private String objectId;
    private String title;
    private String creator;
    private String lastPostBy;
    private String url;
    private int category;
    private int privates;
    private boolean banned;
    private Date updateThreadTime;
    private boolean sticky;
    private boolean aniconnexOnly;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getLastPostBy() {
        return lastPostBy;
    }

    public void setLastPostBy(String lastPostBy) {
        this.lastPostBy = lastPostBy;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getPrivates() {
        return privates;
    }

    public void setPrivates(int privates) {
        this.privates = privates;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    /**
     * Returns the stored Date object, not a copy, so changes made through it show up in this
     * instance.
     */
    public Date getUpdateThreadTime() {
        return updateThreadTime;
    }

    public void setUpdateThreadTime(Date updateThreadTime) {
        this.updateThreadTime = updateThreadTime;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isAniconnexOnly() {
        return aniconnexOnly;
    }

    public void setAniconnexOnly(boolean aniconnexOnly) {
        this.aniconnexOnly = aniconnexOnly;
    }
}
