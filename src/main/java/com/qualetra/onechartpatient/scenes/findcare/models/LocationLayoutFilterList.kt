/*
 * Turns a facet response into the ordered row of filter pills. Category, service and campus each
 * add one pill only when that facet is non-null and non-empty, followed by a NearMe pill and a
 * Clear pill. Every pill comes from FilterButtonHelper.pillsRow with the same locationFilter and
 * flag passed through.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationFacetResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.FilterButtonHelper

import java.io.Serializable

data class LocationLayoutFilterList(
    var response : FindALocationFacetResponse?,
    var context: Context,
    val  locationFilter : List<FilterButton>?,
    val flag : Boolean
): Serializable {

    var pillsLocation: MutableList<FilterButton> = mutableListOf()
    init {


        if (response?.locationCategory != null && !response?.locationCategory!!.isEmpty()) {
            pillsLocation.add (FilterButtonHelper.pillsRow( context.getString(R.string.Category), "Multiple", 0, response?.locationCategory!!, locationFilter,flag))
        }

        if (response?.service != null && !response?.service!!.isEmpty()) {
            pillsLocation.add(FilterButtonHelper.pillsRow(context.getString(R.string.Service), "Multiple", 0, response?.service!!,  locationFilter,flag))
        }

        if (response?.campus != null && !response?.campus!!.isEmpty()) {
            // Campus pills are built as "Single" where category and service use "Multiple".
            pillsLocation.add(FilterButtonHelper.pillsRow(context.getString(R.string.Campus), "Single", 0, response?.campus!!, locationFilter,flag))
        }
        // These two are appended even when response is null, so pillsLocation always ends with
        // NearMe then Clear and never has fewer than two entries.
        pillsLocation.add(FilterButtonHelper.pillsRow("NearMe", "Gender", 0, null, locationFilter,flag))

        pillsLocation.add(FilterButtonHelper.pillsRow("Clear", "Gender", 0, null, locationFilter,flag))
    }
}
