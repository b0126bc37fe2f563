package epic.mychart.android.library.appointments.ViewModels;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The requests of the time, place and wait-list section: messages, links, the map.
 */
public interface TimeAndWaitListListener {
    void onMessageEvent(String message);

    /**
     * The name is the label to show; the URI arrives as a string.
     */
    void onLinkEvent(String name, String uri);

    void onOrganizationEvent(String orgId, OrganizationInfo orgInfo);

    void onLocationEvent(String locationName, LatLng locationCoordinates);
}
