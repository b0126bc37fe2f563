package epic.mychart.android.library.utilities;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The web views' cookies and the URLs they load.
 */
public final class CookieManager2 {

    private CookieManager2() {
    }

    /** A URL given without a scheme is taken as https. */
    public static String prepareUrl(String url) {
        if (StringHelper.isNullOrEmpty(url) || url.contains("://")) {
            return url;
        }
        return "https://" + url;
    }

    /** A server base URL with its closing slash, e.g. "https://host/MyChart/". */
    public static String formatUrl(String url) {
        // The url must not be null, as trim is called on it before any check.
        String prepared = prepareUrl(url.trim());
        return prepared.endsWith("/") ? prepared : prepared + "/";
    }

    /**
     * Removes the cookies the web views hold for the URL's site, or all cookies.
     */
    public static void clearCookies(String url, boolean clearAll) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (clearAll || StringHelper.isNullOrEmpty(url)) {
            // A null callback means there is no notice when the removal finishes.
            cookieManager.removeAllCookies(null);
            return;
        }
        String cookies = cookieManager.getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // For example, "a=1; b=2" gives the names "a" and "b"; trim drops the space left
                // after ';'.
                String name = cookie.split("=")[0].trim();
                expireCookie(cookieManager, url, name);
            }
        }
    }

    /** Expires the named cookie for the URL, its parent paths and its parent domains. */
    private static void expireCookie(CookieManager cookieManager, String url, String name) {
        // An empty value with an expiry at the epoch makes the cookie expire as soon as it is set.
        String expired = name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
        cookieManager.setCookie(url, expired);
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        List<String> domains = new ArrayList<>();
        // "" is the variant with no Domain attribute, which is a host-only cookie.
        domains.add("");
        if (host != null) {
            domains.add("; Domain=" + host);
            // For host "a.b.example.com" this adds "b.example.com" and "example.com". It stops
            // before "com", because another dot must follow.
            for (int dot = host.indexOf('.'); dot >= 0 && host.indexOf('.', dot + 1) >= 0; dot = host.indexOf('.', dot + 1)) {
                domains.add("; Domain=" + host.substring(dot + 1));
            }
        }
        List<String> paths = new ArrayList<>();
        paths.add("/");
        String path = "";
        // For "/MyChart/app", the paths are "/", "/MyChart" and "/MyChart/app".
        for (String segment : uri.getPathSegments()) {
            path = path + "/" + segment;
            paths.add(path);
        }
        // Every domain and path pair is set, since a cookie is replaced only by one with the same
        // domain and path.
        for (String domain : domains) {
            for (String cookiePath : paths) {
                cookieManager.setCookie(url, expired + domain + "; Path=" + cookiePath);
            }
        }
    }

    /** The URI with the parameter set to the value, replacing any value it had. */
    public static Uri replaceQueryParameter(Uri uri, String name, String value) {
        // The other parameters keep their order and all their values. The named parameter goes
        // last with only the new value.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String parameter : uri.getQueryParameterNames()) {
            if (!parameter.equals(name)) {
                for (String old : uri.getQueryParameters(parameter)) {
                    builder.appendQueryParameter(parameter, old);
                }
            }
        }
        return builder.appendQueryParameter(name, value).build();
    }
}
