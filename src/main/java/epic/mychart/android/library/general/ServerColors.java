package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The login screen's colours of an organization.
 */
public class ServerColors {
    private final int loginBackgroundColor;

    public ServerColors(Context context, WebServer server) {
        loginBackgroundColor = server.getLoginBgColor();
    }

    public int getLoginBackgroundColor() {
        return loginBackgroundColor;
    }

    /** The background colour darkened by a fifth, for the status bar above it. */
    public int getStatusBarColor() {
        // Each channel is scaled by 4/5 with integer division, so 200 becomes 160 and 1 becomes 0;
        // Color.rgb makes the result fully opaque.
        return Color.rgb(Color.red(loginBackgroundColor) * 4 / 5, Color.green(loginBackgroundColor) * 4 / 5,
                Color.blue(loginBackgroundColor) * 4 / 5);
    }
}
