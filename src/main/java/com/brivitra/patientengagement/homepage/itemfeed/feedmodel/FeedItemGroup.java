/*
 * Gson model of one person's feed. getPerson resolves the PersonID against the user's persons, and
 * getItems turns entries of the MyChartNow type into MyChartNowFeedItem.
 */
package com.brivitra.patientengagement.homepage.itemfeed.feedmodel;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed of one of the user's persons.
 */
public class FeedItemGroup {
    /**
     * Filled by Gson from these JSON names.
     */
    @SerializedName("PersonID")
    private String personId;
    @SerializedName("Items")
    private List<FeedItem> items;

    public IPEPerson getPerson(UserContext userContext) {
        for (IPEPerson person : userContext.getPersonList()) {
            // The first person whose identifier matches wins; the result is null when none does,
            // and also when PersonID is missing.
            if (person.getIdentifier().equals(personId)) {
                return person;
            }
        }
        return null;
    }

    /** The entries, each as the kind it is. */
    public List<FeedItem> getItems() {
        // Returns a new list on each call, so each rebuild of the feed makes new
        // MyChartNowFeedItem copies; other entries are the same objects. Missing Items gives an
        // empty list.
        List<FeedItem> typed = new ArrayList<>();
        if (items != null) {
            for (FeedItem item : items) {
                // The constant is the receiver of equals, so entries with no type are kept as
                // plain items.
                typed.add(MyChartNowFeedItem.TYPE.equals(item.getType()) ? new MyChartNowFeedItem(item) : item);
            }
        }
        return typed;
    }
}
