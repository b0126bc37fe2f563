package epic.mychart.android.library.general;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.MyChartWebClient;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads organizations' website branding from the portal server.
 */
public final class ThemeLoader {

    public interface BrandingCallback {
        void onBrandingLoaded(MyChartBrandingConfiguration brandingConfiguration);

        void onBrandingFailed();
    }

    private ThemeLoader() {
    }

    /**
     * Reads the branding at the URL; null when it cannot be had. Blocks: call it off the main
     * thread.
     */
    private static MyChartBrandingConfiguration fetch(String url) {
        MyChartWebClient client = new MyChartWebClient("branding");
        try {
            // A malformed URL gives null, the same as a failed or empty reply, so callers handle
            // one failure case.
            client.executeGet(new URL(url), false);
        } catch (MalformedURLException e) {
            return null;
        }
        HttpResponse result = client.getResult();
        // An empty body also counts as failure, so the parser is never given empty content.
        if (!result.isSuccessful() || StringHelper.isNullOrEmpty(result.getContent())) {
            return null;
        }
        return XmlParserUtil.parse(result.getContent(), "BrandingConfiguration", MyChartBrandingConfiguration.class);
    }

    /**
     * The server URL of a branding: by its path, or looked up by website name.
     */
    private static String brandingUrl(String nameOrPath, boolean lookup, String locale) {
        // Uri.Builder encodes each path segment and query value, so a website name with spaces or
        // slashes stays one segment. A null locale is sent as an empty value, not left out.
        return Uri.parse(MyChartManager.getUrlForWebServices()).buildUpon()
                .appendPath("branding").appendPath(nameOrPath)
                .appendQueryParameter("lookup", Boolean.toString(lookup))
                .appendQueryParameter("locale", locale == null ? "" : locale)
                .build().toString();
    }

    /** The user's branding at the path given by the login; blocks. */
    public static MyChartBrandingConfiguration load(String brandingPath, boolean lookup, String locale) {
        return fetch(brandingUrl(brandingPath, lookup, locale));
    }

    /** The website's branding, reported on the main thread. */
    public static void loadBranding(final String websiteName, final boolean lookup, final String locale, final BrandingCallback callback) {
        // The blocking fetch runs on the shared AsyncTask pool, and the result is posted to the
        // main thread so callbacks may touch views.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final MyChartBrandingConfiguration configuration = fetch(brandingUrl(websiteName, lookup, locale));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (configuration == null) {
                    callback.onBrandingFailed();
                } else {
                    callback.onBrandingLoaded(configuration);
                }
            });
        });
    }

    /**
     * The theme of a phonebook entry for the login screen: its website branding when it can be
     * had, else the entry itself.
     */
    public static void loadTheme(final IAuthenticationComponentAPI.IPhonebookEntry entry, boolean forceFresh, String version,
                                 final IAuthenticationComponentHostingApplication.IThemeListener listener) {
        // With no branding URL, the listener is called at once on the caller's thread. Otherwise
        // it is called later on the main thread.
        final String url = entry.getWebsiteBrandingUrl();
        if (StringHelper.isNullOrEmpty(url)) {
            listener.onThemeLoaded(entry.getTheme());
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final MyChartBrandingConfiguration configuration = fetch(url);
            // A null fetch result falls back to the entry's own theme, so the listener always gets
            // a theme.
            new Handler(Looper.getMainLooper()).post(() -> listener.onThemeLoaded(configuration == null ? entry.getTheme() : configuration));
        });
    }
}
