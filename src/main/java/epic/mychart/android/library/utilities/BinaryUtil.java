package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.springboard.CustomFeature;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

/**
 * Helpers the library's screens share: streams, the session's end, and handing off to other apps.
 */
public final class BinaryUtil {
    private static boolean loggingOut;

    private BinaryUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String getUserAgent() {
        return UserAgentProvider.getInstance().getUserAgentString();
    }

    public static boolean isReleaseBuild() {
        Context context = MyChartManager.applicationContext;
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /** Keeps the activity's window out of screenshots unless they are enabled. */
    public static void applyScreenshotSetting(Activity activity, boolean screenshotEnabled) {
        if (screenshotEnabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static boolean isLoggedIn() {
        return AppSession.getCurrentUser() != null;
    }

    /** Results that arrive while the session is being ended are dropped. */
    public static boolean shouldHandleActivityResult() {
        return !loggingOut;
    }

    public static void clearWebCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Ends the session: timers stop, the web session goes and then its cookies, the session and the core
     * contexts are cleared. Then the app starts again at its login, or at the organization
     * picker when switching organization. A time-out, like Log Out, returns to the app's login.
     */
    public static void logout(Context context, boolean timedOut, boolean switchOrg) {
        if (!isLoggedIn()) {
            return;
        }
        loggingOut = true;
        IdleTimer.stop();
        WebSessionManager.onUserLogoutCleanUpSession(context);
        // the web session's logout page still needs its cookies
        WebSessionManager.waitForQueueCompletion(success -> clearWebCookies(context));
        AppSession.clear();
        ContextProvider.get().updateOrganization(null);
        MyChartManager.setRedirectToHomeUrl(null);
        loggingOut = false;

        Intent intent;
        if (switchOrg) {
            intent = new Intent(context, PreferredProvidersActivity.class);
        } else {
            intent = MyChartManager.getLaunchIntent(context);
            if (intent == null) {
                intent = new Intent(context, LoginActivity.class);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** The session timed out while the activity was shown. */
    public static void handleIdleTimeout(Activity activity, boolean timedOut, boolean switchOrg) {
        logout(activity, timedOut, switchOrg);
    }

    /** Opens a place in the device's map app. */
    public static void openMap(MyChartActivity activity, String name, String reason, String address, double latitude, double longitude) {
        Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude, latitude, longitude, Uri.encode(name)));
        launchExternalUri(activity, uri, name, false, 0, CustomFeature.WPFeatureType.UNKNOWN);
    }

    /** Opens a web link in the library's web page screen. */
    public static void openLink(MyChartActivity activity, String url) {
        Intent intent = TitledWebViewActivity.createIntent(activity, url, null);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /** Hands the link to the app that handles it; a toast when no app does. */
    public static void launchExternalUri(Activity activity, Uri uri, String name, boolean forResult, int requestCode, CustomFeature.WPFeatureType featureType) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.wp_generic_noapp, Toast.LENGTH_SHORT).show();
        }
    }
}
