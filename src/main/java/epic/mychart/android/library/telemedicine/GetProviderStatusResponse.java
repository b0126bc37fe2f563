package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Whether the provider of a video visit is in the visit yet.
 */
public class GetProviderStatusResponse implements XmlParsable {
    /**
     * False until an IsProviderReady element says true, so a reply without one reads as not ready.
     */
    private boolean providerReady;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG && "IsProviderReady".equalsIgnoreCase(parser.getName())) {
                // Only "true", in any case, counts as ready.
                providerReady = Boolean.parseBoolean(parser.nextText().trim());
            }
            event = parser.next();
        }
    }

    public boolean isProviderReady() {
        return providerReady;
    }
}
