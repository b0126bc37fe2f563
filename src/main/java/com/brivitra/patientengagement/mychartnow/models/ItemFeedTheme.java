package com.brivitra.patientengagement.mychartnow.models;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;

/**
 * How the home feed shows a Now context's items.
 */
public class ItemFeedTheme implements IMyChartNowComponentAPI.IMyChartNowItemFeedTheme {
    private final NowContextType contextType;

    public ItemFeedTheme(String contextId) {
        // Null when the id matches no NowContextType; matching ignores case.
        contextType = NowContextType.getValueFromString(contextId);
    }
}
