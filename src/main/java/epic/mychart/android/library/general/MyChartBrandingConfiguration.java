/*
 * Parses an organization's branding reply into image URLs, a licence flag and a map of colours,
 * and answers colour requests for the theme. A colour the server set is parsed from its hex text.
 * Otherwise fixed colours cover the background, button, negative, warning and positive cases, and
 * every other colour uses the theme colour given through setThemeColor, or the library's resource.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * An organization's website branding: its images and colours. Colours it does not set come from
 * its theme colour, or the library's own.
 */
public class MyChartBrandingConfiguration implements Serializable, XmlParsable, IPETheme {
    private String baseImageUrl;
    private String backgroundImageUrl;
    private String logoPath;
    private boolean acordexLicense;
    /**
     * Keyed by the server's key text; lookups use the BrandedColor constant name, so a key must
     * match it exactly, case included.
     */
    private final HashMap<String, String> colors = new HashMap<>();
    /**
     * 0 until setThemeColor is called; getBrandedColor treats both 0 and -1 as unset.
     */
    private int themeColor;
    private boolean loaded;

    public MyChartBrandingConfiguration() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Tag names are compared lowercased; other elements are stepped past event by event.
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("colors")) {
                    XmlParserUtil.readKeyValueArray(parser.getName(), "key", "value", parser, colors);
                } else if (tag.equals("baseimageurl")) {
                    baseImageUrl = parser.nextText().trim();
                } else if (tag.equals("backgroundimageurl")) {
                    backgroundImageUrl = parser.nextText().trim();
                } else if (tag.equals("logopath")) {
                    logoPath = parser.nextText().trim();
                } else if (tag.equals("acordexlicense")) {
                    acordexLicense = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            event = parser.next();
        }
        // Set even when the reply had no known elements, so it records that parsing ran, not that
        // any branding was found.
        loaded = true;
    }

    public String getBaseImageUrl() {
        return baseImageUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public boolean hasAcordexLicense() {
        return acordexLicense;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color) {
        String value = colors.get(color.name());
        if (!StringHelper.isNullOrEmpty(value)) {
            // A missing leading # is added, so 1A2B3C becomes #1A2B3C before Color.parseColor,
            // which throws IllegalArgumentException on text it cannot read.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        }
        switch (color) {
            case BACKGROUND_COLOR:
            case INFORMATIONAL_BACKGROUND_COLOR:
            case POSITIVE_BUTTON_TEXT_COLOR:
            case NEUTRAL_BUTTON_COLOR:
                return Color.WHITE;
            case NEGATIVE_TEXT_COLOR:
            case NEGATIVE_BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_negative);
            case WARNING_BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_warning);
            case POSITIVE_TEXT_COLOR:
            case POSITIVE_BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_positive);
            default:
                // Example: with themeColor 0 or -1, or before setThemeColor is called, the result
                // is the Branding_ThemeColor resource; any other value is returned as it is.
                return themeColor != 0 && themeColor != -1 ? themeColor : ContextCompat.getColor(context, R.color.Branding_ThemeColor);
        }
    }
}
