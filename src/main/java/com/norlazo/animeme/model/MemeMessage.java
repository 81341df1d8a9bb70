/*
 * Serializable bean carrying meme and template totals, a message, a popular-tags string and an
 * integer version. Every field starts at Java's defaults, 0 or null, and is read and written only
 * through plain getters and setters that do no validation.
 */
package com.norlazo.animeme.model;

import java.io.Serializable;

public class MemeMessage implements Serializable {
    private int totalMeme;
    private int totalTemplate;
    private String message;
    private String popularTags;
    /**
     * Plain int; nothing in this class compares it with Constants.VERSION.
     */
    private int version;

    public int getTotalMeme() {
        return totalMeme;
    }
    public int getTotalTemplate() {
        return totalTemplate;
    }

    public void setTotalTemplate(int totalTemplate) {
        this.totalTemplate = totalTemplate;
    }

    public void setTotalMeme(int totalMeme) {
        this.totalMeme = totalMeme;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPopularTags() {
        return popularTags;
    }

    public void setPopularTags(String popularTags) {
        this.popularTags = popularTags;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
