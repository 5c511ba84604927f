/*
 * Holds the content the game passes to IShare.share; fields are null until set, and nothing here
 * checks or links them.
 */
package com.u8.sdk;

public class ShareParams {
    private String title;
    private String titleUrl;
    private String sourceName;
    private String sourceUrl;
    private String content;
    private String url;
    private String imgUrl;
    private String comment;
    private String notifyIconText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * url is kept apart from titleUrl, sourceUrl and imgUrl; setting one leaves the others
     * unchanged.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNotifyIconText() {
        return notifyIconText;
    }
}
