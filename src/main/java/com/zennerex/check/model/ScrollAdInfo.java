package com.zennerex.check.model;

/**
 * A news item shown in the ad header of the news list (Gson: field names are the JSON keys).
 */
public class ScrollAdInfo {

    private int newsId;
    private String title;
    private String pictureUrlStr;
    private String urlStr;
    private String descriptionStr;
    private int shareNum;
    private int collectionNum;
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

    public String getDescriptionStr() {
        return descriptionStr;
    }

    public int getShareNum() {
        return shareNum;
    }

    public int getCollectionNum() {
        return collectionNum;
    }

    public int getIsCollection() {
        return isCollection;
    }
}
