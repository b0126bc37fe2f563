/*
 * Connects the host app to the home-page component. It maps the component's access answer onto
 * WPAccessResult, creates an empty FrameLayout that keeps the parent fragment in a view tag, and
 * later places the component's home-page fragment inside it. makeHealthFeed must run before
 * setHealthFeedContext, because the second method reads the parent back from the tag the first one
 * set. The container must also have a parent view when the posted task runs, or no fragment is
 * added.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.utilities.AppSession;

/**
 * The home page (health feed) of the home-page component, placed in the host app's screens.
 */
public final class WPAPIHomepage {

    private WPAPIHomepage() {
    }

    public static WPAccessResult accessResultForHomepage() {
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Both the component API and the user context must exist; if either is missing, the result
        // is UNKNOWN_ERROR, not a missing permission.
        IHomePageComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = AppSession.getUserContext();
        if (api == null || userContext == null) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        ComponentAccessResult result = api.hasAccessForHomePage(userContext);
        switch (result) {
            case ACCESS_ALLOWED:
                return WPAccessResult.ACCESS_ALLOWED;
            case NOT_AUTHENTICATED:
                return WPAccessResult.NOT_AUTHENTICATED;
            case MISSING_SECURITY:
                return WPAccessResult.MISSING_SECURITY;
            case MISSING_SERVER_UPDATE:
                return WPAccessResult.MISSING_SERVER_UPDATE;
            // Any component value without a matching case maps to UNKNOWN_ERROR.
            default:
                return WPAccessResult.UNKNOWN_ERROR;
        }
    }

    /**
     * A container for the health feed, shown in the parent fragment; null when nobody is signed
     * in. {@link #setHealthFeedContext} fills it.
     */
    public static View makeHealthFeed(Context context, Fragment parent) {
        if (context == null || WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return null;
        }
        FrameLayout feed = new FrameLayout(context);
        // The view needs a generated ID because the fragment transaction places the home page by
        // container ID.
        feed.setId(View.generateViewId());
        feed.setTag(R.id.wp_health_feed_parent, parent);
        return feed;
    }

    /**
     * Shows the home page of the person in the feed container, when the home page is available.
     */
    public static void setHealthFeedContext(View feed, IWPPerson person) {
        // A view not made by makeHealthFeed has no such tag, so parent is null and the method
        // returns without doing anything.
        Fragment parent = (Fragment) feed.getTag(R.id.wp_health_feed_parent);
        IHomePageComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // Access is checked again here, so a signed-out user or a denied home page leaves the
        // container empty.
        if (parent == null || api == null || accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return;
        }
        Fragment homePage = api.getHomePageFragment(AppSession.getUserContext(), IHomePageComponentAPI.HomepageOverlayType.NONE,
                person instanceof IPEPerson ? (IPEPerson) person : null);
        if (homePage != null) {
            // the app places the container after this call and may replace it by a newer one meanwhile
            feed.post(() -> {
                if (feed.getParent() != null) {
                    parent.getChildFragmentManager().beginTransaction().replace(feed.getId(), homePage).commit();
                }
            });
        }
    }
}
