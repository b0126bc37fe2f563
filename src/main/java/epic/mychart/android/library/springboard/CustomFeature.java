/*
 * Represents a feature the organization defines, read from server XML. parse collects id, name and
 * url, then sorts the url into a WPFeatureType that decides how the feature opens. getIntent gives
 * an in-app intent only for epichttp deep links, while launchLink opens a url outside the app
 * through BinaryUtil, passing the type along.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * A feature the organization adds to the app: a portal page (epichttp link), a web site, or
 * another app.
 */
public class CustomFeature implements XmlParsable {
    public enum WPFeatureType {
        UNKNOWN,
        DEEP_LINK,
        WEB_LINK,
        EXTERNAL_APP
    }

    private String id;
    private String name;
    private String url;
    /**
     * Stays UNKNOWN until parse runs, and after parse whenever there is no url.
     */
    private WPFeatureType featureType = WPFeatureType.UNKNOWN;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("id")) {
                    id = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("url")) {
                    url = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
        featureType = StringHelper.isNullOrEmpty(url) ? WPFeatureType.UNKNOWN
                : url.startsWith("epichttp://") ? WPFeatureType.DEEP_LINK
                : url.startsWith("http") ? WPFeatureType.WEB_LINK : WPFeatureType.EXTERNAL_APP;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The app screen of a portal-page feature; null for features that open outside the app. */
    public Intent getIntent(Context context) {
        return featureType == WPFeatureType.DEEP_LINK ? DeepLinkManager.getIntentForDeepLink(context, url) : null;
    }

    public void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** Opens the feature's link, or the first of the given links, outside the app. */
    public void launchLink(Activity activity, List<SpringboardFeatureItem> links, String title) {
        // The first given link takes precedence over the feature's own url, and a null or empty
        // list falls back to that url. The title falls back to the feature name, and nothing opens
        // when the chosen link is null or empty.
        String link = links != null && !links.isEmpty() ? links.get(0).getUrl() : url;
        if (!StringHelper.isNullOrEmpty(link)) {
            BinaryUtil.launchExternalUri(activity, Uri.parse(link), title == null ? name : title, false, 0, featureType);
        }
    }
}
