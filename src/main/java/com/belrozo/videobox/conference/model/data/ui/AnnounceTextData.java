package com.belrozo.videobox.conference.model.data.ui;

/**
 * A text to announce for accessibility, against the view with the given id.
 */
public class AnnounceTextData {
    public final int viewId;
    public final int stringResId;

    public AnnounceTextData(int viewId, int stringResId) {
        this.viewId = viewId;
        this.stringResId = stringResId;
    }
}
