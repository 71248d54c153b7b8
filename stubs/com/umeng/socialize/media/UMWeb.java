/*
 * Stand-in for Umeng share's com.umeng.socialize.media.UMWeb (Umeng social share SDK), a library not
 * served here. A plain stand-in with only what the app's code uses: a web link to share, with its
 * title, description and thumbnail. ShareAction sends the title and the link (a plain text send
 * carries no picture), so only those two have getters.
 */
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
