package epic.mychart.android.library.api.shared;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A person the signed-in user can act for.
 */
public interface IWPPerson {
    String getName();

    String getNickname();

    /** The person's photo, or null when there is none. */
    Bitmap getPhoto(Context context, boolean circular);

    /**
     * Identifies the person's account in server paths and in alert broadcasts.
     */
    String getAccountId();
}
