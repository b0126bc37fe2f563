package com.brivitra.patientengagement.core.utilities;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    private IntentUtil() {
    }

    /** An intent that opens the URL in the device's browser. */
    public static Intent getBrowserIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the handlers to activities that accept being opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }
}
