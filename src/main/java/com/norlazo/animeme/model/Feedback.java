/*
 * Serializable bean that pairs a creator with feedback text; both strings start null and change
 * only through the setters.
 */
package com.norlazo.animeme.model;

import java.io.Serializable;

public class Feedback implements Serializable {
    private String creator;
    private String feedback;


    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

}
