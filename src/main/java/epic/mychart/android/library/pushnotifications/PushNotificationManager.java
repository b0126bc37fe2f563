package epic.mychart.android.library.pushnotifications;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's push registration and the push notification the user tapped: its link waits here
 * until the deep link manager reads it, then its parameters (feature, orgid, wprid, id, ...) stay
 * until it is launched.
 */
public final class PushNotificationManager {
    /**
     * Created eagerly, one per process.
     */
    private static final PushNotificationManager instance = new PushNotificationManager();

    private String pushToken;
    private String registrationId;
    private boolean registered;
    private String pendingUrl;
    private Map<String, String> parameters = new HashMap<>();
    private String organizationId;

    private PushNotificationManager() {
    }

    public static PushNotificationManager getInstance() {
        return instance;
    }

    //region registration

    /** The token the push service gave this device; null when there is none. */
    public String getPushToken() {
        return pushToken;
    }

    public String getRegistrationId() {
        // Gives "" instead of null. getRegistrationIdOrNull tells "none" apart.
        return registrationId == null ? "" : registrationId;
    }

    public String getRegistrationIdOrNull() {
        return registrationId;
    }

    public void saveRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void markRegistered() {
        registered = true;
    }

    /** Asks the push service for this device's token; it comes later, on the main thread. */
    public void registerDevice() {
        // No failure listener is added, so if the request fails the token stays null and
        // registered is unchanged.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            pushToken = token;
            registered = true;
        });
    }

    //endregion

    //region the tapped notification

    /** The link of a tapped notification, e.g. epicmychart://labdetail?orgid=..&wprid=..&id=.. */
    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void clearPendingUrl() {
        pendingUrl = null;
    }

    public void setParameters(Map<String, String> parameters) {
        // The map is copied, so later changes by the caller do not show here. A null map throws.
        this.parameters = new HashMap<>(parameters);
    }

    public Map<String, String> getParameters() {
        // Returns the live map, not a copy.
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getWprId() {
        return parameters.get("wprid");
    }

    public String getFeature() {
        return parameters.get("feature");
    }

    /** The record the notification is about (result, message, appointment, ticket). */
    public String getDeepLinkDependency() {
        return parameters.get("id");
    }

    /** The notification's whole link, for a login screen to open after sign-in. */
    public String getMyChartUrl() {
        return parameters.get("url");
    }

    public void clearMyChartUrl() {
        // Removes only the link; the other parameters stay until clear.
        parameters.remove("url");
    }

    public void markDeepLinkLaunched() {
        // The marker lives in the same map, so clear removes it too.
        parameters.put("launched", "true");
    }

    public void clear() {
        // The pending link and the registration are left as they are; each has its own setter.
        parameters = new HashMap<>();
        organizationId = null;
    }

    //endregion
}
