/*
 * Holds one news item parsed by Gson, and ScrollAdInfo reuses all of its fields. Only the share
 * count, the collection count and the collected flag have setters, so a screen can change those
 * three in memory after the user acts, without parsing the item again.
 */
package com.zennerex.check.model;

/**
 * A news item (Gson: field names are the server's JSON keys). time is in seconds;
 * isCollection is 0 when this user collected it, 1 otherwise.
 */
public class NewsInfo {

    private int newsId;
    private String title;
    private String pictureUrlStr;
    private String urlStr;
    private long time;
    private String descriptionStr;
    private int shareNum;
    private int collectionNum;
    /**
     * The opposite of a usual boolean: 0 means collected. A response without this key also parses
     * to 0, so it reads as collected.
     */
    private int isCollection;

    public int getNewsId() {
        return newsId;
    }

    public String getTitle() {
        return title;
    }

    public String getPictureUrlStr() {
        return pictureUrlStr;
    }

    public String getUrlStr() {
        return urlStr;
    }

    public long getTime() {
        return time;
    }

    public String getDescriptionStr() {
        return descriptionStr;
    }

    public int getShareNum() {
        return shareNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public int getCollectionNum() {
        return collectionNum;
    }

    public void setCollectionNum(int collectionNum) {
        this.collectionNum = collectionNum;
    }

    public int getIsCollection() {
        return isCollection;
    }

    public void setIsCollection(int isCollection) {
        this.isCollection = isCollection;
    }
}
