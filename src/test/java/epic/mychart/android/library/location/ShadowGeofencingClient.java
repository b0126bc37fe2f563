package epic.mychart.android.library.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test shadow of the device's geofencing service (Google Play services' GeofencingClient, which
 * needs the Play services app): it keeps the geofences registered, and a test tells it the device
 * entered one; the geofence's PendingIntent is then sent with the event, as the service sends it.
 * {@link Event} reads that event back for GeofencingEvent.fromIntent.
 */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {
    /**
     * The two keys only need to agree between enter and Event.fromIntent.
     */
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_REQUEST_IDS = "geofence request ids";
    /**
     * Static, so every GeofencingClient sees the same geofences; adding again under a request id
     * replaces its intent.
     */
    private static final Map<String, PendingIntent> REGISTERED = new ConcurrentHashMap<>();

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences()) {
            REGISTERED.put(geofence.getRequestId(), intent);
        }
        // An already completed task, so success listeners run without Play services.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> requestIds) {
        // Ids not registered are skipped.
        for (String id : requestIds) {
            REGISTERED.remove(id);
        }
        return Tasks.forResult(null);
    }

    /** The device entered the registered geofence; false when none has the id. */
    public static boolean enter(Context context, String requestId) throws PendingIntent.CanceledException {
        PendingIntent intent = REGISTERED.get(requestId);
        if (intent == null) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        // The extras are merged into the geofence's PendingIntent when it is sent, as an event
        // from the service would carry them.
        intent.send(context, 0, new Intent().putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, ids));
        return true;
    }

    /** The event of an intent the shadow sent. */
    @Implements(GeofencingEvent.class)
    public static class Event {
        @Implementation
        protected static GeofencingEvent fromIntent(Intent intent) {
            // An intent without the transition extra is not a geofence event, so null is returned.
            if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
                return null;
            }
            List<Geofence> geofences = new ArrayList<>();
            // enter always adds both extras together, so the id list is present whenever the
            // transition is.
            for (String id : intent.getStringArrayListExtra(EXTRA_REQUEST_IDS)) {
                // Builder.build needs a region, an expiry and a transition type set; only the
                // request id comes from the intent.
                geofences.add(new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 1)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
            }
            // The constructor is not public and is found by parameter types and order, so a change
            // to that class breaks this call at run time.
            return ReflectionHelpers.callConstructor(GeofencingEvent.class,
                    ReflectionHelpers.ClassParameter.from(int.class, -1),
                    ReflectionHelpers.ClassParameter.from(int.class, intent.getIntExtra(EXTRA_TRANSITION, -1)),
                    ReflectionHelpers.ClassParameter.from(List.class, geofences),
                    ReflectionHelpers.ClassParameter.from(android.location.Location.class, null));
        }
    }
}
