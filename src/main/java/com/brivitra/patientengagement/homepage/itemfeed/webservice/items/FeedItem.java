package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of a person's home page feed: what it tells, and the page it opens.
 */
public class FeedItem {
    /**
     * Package-private so that MyChartNowFeedItem reads it directly.
     */
    @SerializedName("Type")
    String type;
    @SerializedName("Title")
    private String title;
    @SerializedName("Text")
    private String text;
    @SerializedName("DeepLink")
    private String deepLink;
    @SerializedName("WebLink")
    private String webLink;
    @SerializedName("NowContextID")
    String nowContextId;

    /**
     * A field added to this class must be copied here too, or entries rewrapped as
     * MyChartNowFeedItem lose it.
     */
    protected FeedItem(FeedItem item) {
        type = item.type;
        title = item.title;
        text = item.text;
        deepLink = item.deepLink;
        webLink = item.webLink;
        nowContextId = item.nowContextId;
    }

    /** The kind of entry, e.g. MyChartNow; null for a plain one. */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getWebLink() {
        return webLink;
    }
}
