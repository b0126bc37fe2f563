/*
 * Holds one patient the signed-in user may view, built either from the login reply for the user's
 * own record or by parsing an XML patient element. The patient index set through setIndex and the
 * parsed home URL together decide the web-service URL for that patient. Display name, colour and
 * security-point checks serve the IPEPatient and IWPPatient interfaces. The hashed account ID and
 * the now-context ID are stored only through their setters.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A patient the signed-in user may see: the user themself or a proxy subject.
 */
public class PatientAccess implements XmlParsable, IPEPatient, IPEPatientIndex, IWPPatient {
    private String accountId = "";
    private String hashedAccountId;
    private String name = "";
    private String nickname = "";
    private String homeUrl = "";
    private String color;
    private String nowContextId;
    /**
     * -1 until setIndex is called; it is passed to MyChartManager.getUrlForWebServices when no
     * home URL is set.
     */
    private int index = -1;
    private final List<String> securityPoints = new ArrayList<>();

    public PatientAccess() {
    }

    /**
     * The signed-in user as their own patient.
     */
    public PatientAccess(AuthenticateResponse user) {
        // Names are copied as they stand, so they hold initialize's fallbacks only if it ran on
        // the user before this.
        accountId = user.getAccountId();
        name = user.getName();
        nickname = user.getNickname();
        // The points are copied into this object's own list, so later changes to the user's list
        // do not show here.
        securityPoints.addAll(user.getSecurityPoints());
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Tag names are lowercased, so matching ignores case; elements not listed are stepped
        // past.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("securitypoints")) {
                    XmlParserUtil.parseStringList(parser, event, securityPoints, parser.getName());
                } else if (tag.equals("accountid")) {
                    accountId = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("nickname")) {
                    nickname = parser.nextText().trim();
                } else if (tag.equals("homeurl")) {
                    homeUrl = parser.nextText().trim();
                } else if (tag.equals("color")) {
                    color = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
        // Runs after all elements are read, so an empty or absent nickname becomes the name
        // whatever order the two came in.
        if (StringHelper.isNullOrEmpty(nickname)) {
            nickname = name;
        }
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getHashedAccountId() {
        return hashedAccountId;
    }

    public void setHashedAccountId(String hashedAccountId) {
        this.hashedAccountId = hashedAccountId;
    }

    /** The web-service URL of this patient's home server; empty when it is the login server. */
    public String getHomeUrl() {
        return homeUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getPatientIndex() {
        return index;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    /** No photo is stored for a patient; callers show initials. */
    @Override
    public Bitmap getPhoto(Context context, boolean circular) {
        return null;
    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public String getWPRID() {
        return accountId;
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // The query is uppercased with Locale.US while stored points are not, so only upper-case
        // stored points can match.
        return securityPoints.contains(securityPoint.toUpperCase(Locale.US));
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // Example: an empty homeUrl with index 2 uses MyChartManager.getUrlForWebServices(2),
        // while a non-empty one is returned as it is; urlType is not used.
        return StringHelper.isNullOrEmpty(homeUrl) ? MyChartManager.getUrlForWebServices(index) : homeUrl;
    }

    @Override
    public int getColor(Context context) {
        // Without a colour from the reply the patient gets dark grey; otherwise the text must be
        // in a form Color.parseColor reads, such as #RRGGBB.
        return StringHelper.isNullOrEmpty(color) ? Color.DKGRAY : Color.parseColor(color);
    }

    @Override
    public int getTextColor(Context context) {
        // Text uses the same value as getColor.
        return getColor(context);
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public void setNowContextId(String contextId) {
        nowContextId = contextId;
    }
}
