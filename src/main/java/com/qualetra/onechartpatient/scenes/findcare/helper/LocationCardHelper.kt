/*
 * Wraps one location search result, together with rows already built for its buttons, into a
 * LOCATION_CARD row; the button rows are passed to LocationCard unchanged.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCard

class LocationCardHelper {

    companion object {
        fun locationCard(response: FindALocationSearchResponseElement, buttonData: List<FindCareRow>): FindCareRow {
            val row = FindCareRow(FindCareRowType.LOCATION_CARD)
            row.locationCard = LocationCard(response, buttonData)
            return row
        }
    }
}
