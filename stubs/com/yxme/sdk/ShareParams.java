// Stand-in for the Yxme channel SDK (sign-in, billing, share, analytics), which cannot be had here.
package com.yxme.sdk;

public class ShareParams {
    public String title, content, imgUrl, notifyIconText, sourceUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setNotifyIconText(String notifyIconText) {
        this.notifyIconText = notifyIconText;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
