/*
 * Holds ten private fields, each behind a plain getter and setter with no checks or conversions,
 * so an instance is a mutable bag of values. Without a declared constructor, a new instance starts
 * with null strings and dates, false booleans and a zero reply. Setters accept any value,
 * including null.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Comment {
    private String objectId;
    private String comment;
    private String owner;
    private String postCommentId;
    private String url;
    private boolean adminPost;
    private int reply;
    private boolean deleted;
    private boolean aniconnexOnly;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPostCommentId() {
        return postCommentId;
    }

    public void setPostCommentId(String postCommentId) {
        this.postCommentId = postCommentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAdminPost() {
        return adminPost;
    }

    public void setAdminPost(boolean adminPost) {
        this.adminPost = adminPost;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isAniconnexOnly() {
        return aniconnexOnly;
    }

    public void setAniconnexOnly(boolean aniconnexOnly) {
        this.aniconnexOnly = aniconnexOnly;
    }

    /**
     * The stored Date object itself is returned, so a caller who mutates it changes this
     * instance's value too.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
