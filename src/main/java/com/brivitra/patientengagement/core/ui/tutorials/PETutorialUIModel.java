package com.brivitra.patientengagement.core.ui.tutorials;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial: the pages a screen shows the first time a user opens it. Read from JSON:
 * {"Identifier": "...", "Pages": [{"Title": "...", "Text": "..."}]}.
 */
public class PETutorialUIModel {
    /**
     * Static, so Gson can build it without an outer instance.
     */
    static class Page {
        @SerializedName("Title")
        String _title;
        @SerializedName("Text")
        String _text;
    }

    @SerializedName("Identifier")
    String _identifier;
    @SerializedName("Pages")
    List<Page> _pages = new ArrayList<>();
    /** The patient the tutorial is shown for (it is shown once per user of the organization). */
    transient String _viewerKey;
}
