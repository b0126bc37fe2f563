// Stand-in for Google Maps' CameraUpdate (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition cameraPosition;

    /**
     * Builds the update from the position alone, with no check that the maps library was
     * initialized; the real factory throws until then.
     */
    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
