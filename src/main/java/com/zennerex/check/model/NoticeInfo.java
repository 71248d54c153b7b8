package com.zennerex.check.model;

/**
 * A notice of the notice list (Gson: field names are the JSON keys). noticeTime is in seconds.
 */
public class NoticeInfo {

    private int noticeID;
    private String noticeTitle;
    private boolean readed;
    private long noticeTime;

    public int getNoticeID() {
        return noticeID;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public long getNoticeTime() {
        return noticeTime;
    }
}
