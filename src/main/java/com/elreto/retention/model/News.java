/*
 * One news list entry, holding four strings that are set once in the constructor, never changed,
 * and read through getters; none of them are checked for null.
 */
package com.elreto.retention.model;

/**
 * One item of the news list: title, date, thumbnail image URL and page URL.
 */
public class News {
    private String title, date, thumbnailUrl, url;

    public News(String title, String date, String thumbnailUrl, String url) {
        this.title = title;
        this.date = date;
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }
}
