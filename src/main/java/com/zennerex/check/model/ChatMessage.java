/*
 * Holds one chat message, which Gson fills from or writes to the server's JSON, plus three flags
 * used only on screen. messageType decides which of content, duration, file name, thumbnail and
 * size matter for a message. The display flags are transient, so Gson and Java serialization both
 * skip them, and a message parsed again comes back with all three false.
 */
package com.zennerex.check.model;

/**
 * One chat message (Gson: field names are the server's JSON keys).
 * messageType: 0 text, 1 picture, 2 voice, 3 video. messageTime is in seconds.
 */
public class ChatMessage {

    private String fromID;
    private String headImageUrl;
    private String username;
    /**
     * Stays 0, which means text, when the JSON lacks the key, because Gson leaves an int field at
     * its default.
     */
    private int messageType;
    /**
     * In seconds, not milliseconds, so multiply by 1000 before building a Date or comparing with
     * System.currentTimeMillis.
     */
    private long messageTime;
    private String messageContent;
    private String duration;
    private String fileName;
    private String thumbImage;
    private String fileSize;

    // Local display state only, never sent or parsed.
    private transient boolean send;
    private transient boolean err;
    private transient boolean playAnimation;

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /** true while the message is being sent */
    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    /** true when sending failed */
    public boolean isErr() {
        return err;
    }

    public void setErr(boolean err) {
        this.err = err;
    }

    /** true while this voice message is playing */
    public boolean isPlayAnimation() {
        return playAnimation;
    }

    public void setPlayAnimation(boolean playAnimation) {
        this.playAnimation = playAnimation;
    }
}
