/*
 * Holds five values that only the constructor assigns; with no setters, they cannot change after
 * construction. Only id, username and url have getters.
 */
package com.norlazo.animeme.model;

public class Friend {
    private String id;
    private String username;
    private String url;
    private String created;
    private Integer isFriend;

    public Friend(String id, String username, String url, String created, Integer isFriend) {
        this.id = id;
        this.username = username;
        this.url = url;
        this.created = created;
        this.isFriend = isFriend;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }
}
