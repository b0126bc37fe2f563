/*
 * Static helpers that resolve color and drawable resources through ContextCompat, plus two shared
 * charset constants; the class keeps no state and cannot be instantiated.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Resource lookups and the character sets of web-service replies.
 */
public final class ColorUtil2 {
    public static final Charset UTF16_CHARSET = StandardCharsets.UTF_16;
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private ColorUtil2() {
    }

    public static int getColor(Context context, int colorRes) {
        // ContextCompat resolves the color against the context's theme on platform versions that
        // support themed colors.
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
