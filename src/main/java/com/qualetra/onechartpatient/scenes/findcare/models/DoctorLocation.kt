/*
 * Wraps one search-result location for a card row, copying its label into title and description
 * and its image field into url. When both coordinate strings are non-empty and the current
 * position's latitude is above zero, it computes a distance through DistanceHelper and adds a
 * click listener that opens the location's display address on a map; otherwise distance stays
 * empty and the listener stays null.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper

data class DoctorLocation(
    var response: FindADoctorSearchResponse.Doctor.Location,
    var latRes: String,
    var lngRes: String
) {
    var address: String? = null
    var title: String? = ""
    var distance = ""
    var url: String?
    var description: String?
    var lat: String?
    var lng: String?
    var clickListener: View.OnClickListener? = null

    init {
        title = response.label
        url = response.fieldLocationImage
        description = response.label
        lat = latRes
        lng = lngRes
        if (lat!!.isNotEmpty() && lng!!.isNotEmpty()) {
            if (DistanceHelper.currentLatLng.latitude > 0) {
                val latLng = LatLng(latRes.toDouble(), lngRes.toDouble())
                distance = DistanceHelper.getDistance(latLng)
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        SendTo.locationMap(this@DoctorLocation.response.fieldDisplayAddress)
                    }
                }
            }
        }
    }
}
