package com.qualetra.onechartpatient.scenes.findcare.models

import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement

data class LocationCard(
    var response: FindALocationSearchResponseElement?,
    var buttonData: List<FindCareRow>

    ) {
    /*
      Display values taken from the response and the first button row
     */
    var nid: Int
    var title: String?
    var description: String?
    var url: String?
    var callForAppointment: CallForAppointment?

    init {
        // The first nid value is required; a missing list, empty list or null value throws during
        // construction.
        nid = response!!.nid?.get(0)?.value!!
        title = response!!.title?.get(0)?.value
        description =
            if(response!!.fieldAddress?.get(0)?.value != null) response!!.fieldAddress?.get(0)?.value else ""
        url = response!!.fieldLocationImage?.get(0)?.url
        // A location with no address and no phone has no button row.
        callForAppointment = buttonData.firstOrNull()?.callAppointment
    }

}
