/*
 * Hands out the theme screens draw with: the session web server's theme when a server is set,
 * otherwise one shared default branding configuration built once.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppSession;

/**
 * The theme of the organization signed in to, or the library's default one.
 */
public final class ThemeProvider {
    private static final IPETheme defaultTheme = new MyChartBrandingConfiguration();

    private ThemeProvider() {
    }

    public static IPETheme getDefaultTheme() {
        return defaultTheme;
    }

    public static IPETheme getCurrentTheme() {
        WebServer server = AppSession.getWebServer();
        // With no web server in the session, callers get the same default instance every time.
        return server == null ? defaultTheme : server.getTheme();
    }
}
