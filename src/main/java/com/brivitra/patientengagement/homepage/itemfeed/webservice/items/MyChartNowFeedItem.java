package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * The feed entry of a patient's current hospital stay, which opens the stay's page.
 */
public class MyChartNowFeedItem extends FeedItem {
    public static final String TYPE = "MyChartNow";

    /**
     * Copies every field of the given entry without checking its type. FeedItemGroup decides the
     * type.
     */
    public MyChartNowFeedItem(FeedItem item) {
        super(item);
    }

    public String getNowContextId() {
        return nowContextId;
    }
}
