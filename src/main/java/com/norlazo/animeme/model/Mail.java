/*
 * Holds eight private fields behind plain getters and setters that store and return values
 * unchanged. A fresh instance has null strings, a null date and both display flags false. There is
 * no link between receiverDisplay and senderDisplay; each is set on its own.
 */
package com.norlazo.animeme.model;

import java.util.Date;

public class Mail {
    private String objectId;
    private String receiver;
    private String sender;
    private String subject;
    private String content;
    private boolean receiverDisplay;
    private boolean senderDisplay;
    private Date created;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isReceiverDisplay() {
        return receiverDisplay;
    }

    public void setReceiverDisplay(boolean receiverDisplay) {
        this.receiverDisplay = receiverDisplay;
    }

    public boolean isSenderDisplay() {
        return senderDisplay;
    }

    public void setSenderDisplay(boolean senderDisplay) {
        this.senderDisplay = senderDisplay;
    }

    /**
     * The getter hands back the stored Date itself, so mutating the result alters this instance as
     * well.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
