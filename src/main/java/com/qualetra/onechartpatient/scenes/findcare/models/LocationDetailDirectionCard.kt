package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse

class LocationDetailDirectionCard(locationDetail : FindALocationLookupResponse?, var context: Context) {
    var direction = ""
    var address = ""
    init {
        if (locationDetail != null) {
            if(locationDetail.fieldDirections != null && locationDetail.fieldDirections!!.size > 0) {
                // Only the first direction entry is used; a null value in it throws.
                direction = locationDetail.fieldDirections?.get(0)?.value!!
            }
        }

        when {
            // A null locationDetail or null fieldAddress leaves the address empty,
            // as the direction check above does for a null locationDetail.
            locationDetail?.fieldAddress?.isNotBlank() == true -> {
                address = locationDetail?.fieldAddress!!
            }
        }
    }

    fun isDataAvailable(): Boolean {
        // Data is available when either the direction or the address is present
        if (direction.isBlank() && address.isBlank()) {
            return false
        }
        return true
    }
}
