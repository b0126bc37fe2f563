/*
 * Turns a doctor facet response into an ordered list of filter pill rows when the object is
 * constructed. The init block checks each facet group of the response in turn and, for each group
 * that is present, appends rows built by FilterButtonHelper.pillsRow, passing doctorFilter and
 * flag through unchanged. A null response leaves pillsDoctor empty. The list is computed once, so
 * changing response or context afterwards does not rebuild it.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorFacetResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.FilterButtonHelper
import java.io.Serializable

data class DoctorLayoutFilterList(var response: FindADoctorFacetResponse?, var context: Context, val doctorFilter:List<FilterButton>?, val flag:Boolean):Serializable {


    /**
     * Filled only by init, in the order physician type, gender, specialty, then location.
     */
    var pillsDoctor: MutableList<FilterButton> = mutableListOf()





   init {
       response?.apply {
            if (physicianType != null) {
                // The key "BothType" is not localized; its count is the sum of both types, so pcp
                // 3 and specialist 5 give 8.
                pillsDoctor.add(FilterButtonHelper.pillsRow("BothType", "PhysicianType",
               physicianType!!.pcp + physicianType!!.specialist,null,doctorFilter,flag))
                var pcp = context.getString(R.string.Primary)
                pillsDoctor.add( FilterButtonHelper.pillsRow(pcp, "PhysicianType", physicianType!!.pcp,null,doctorFilter,flag))
                var specailist = context.getString(R.string.Specialist)
                pillsDoctor.add( FilterButtonHelper.pillsRow(specailist, "PhysicianType", physicianType!!.specialist,null,doctorFilter,flag))
            }
            // Gender
            if (gender != null) {
              pillsDoctor.add(  FilterButtonHelper.pillsRow("BothGender", "Gender", gender!!.m + gender!!.f,null,doctorFilter,flag))
                // Clear and NearMe rows sit in the Gender group with a fixed count of zero.
                pillsDoctor.add( FilterButtonHelper.pillsRow("Clear", "Gender", 0,null,doctorFilter,flag))
                pillsDoctor.add( FilterButtonHelper.pillsRow("NearMe", "Gender", 0,null,doctorFilter,flag))
                var m = context.getString(R.string.Male)
                pillsDoctor.add( FilterButtonHelper.pillsRow(m, "Gender", gender!!.m,null,doctorFilter,flag))
                var f = context.getString(R.string.Female)
                pillsDoctor.add( FilterButtonHelper.pillsRow(f, "Gender", gender!!.f,null,doctorFilter,flag))
            }

            // Specialization
            if (specialty?.isNotEmpty() == true) {
                var speciality = context.getString(R.string.Specialty)
                // List facets are passed as the fourth argument, with the count left at zero.
                pillsDoctor.add( FilterButtonHelper.pillsRow(speciality, "Multiple", 0, specialty!!,doctorFilter,flag))
            }

            // Location
            if (location?.isNotEmpty() == true) {
                // This local shadows the response's location, so the next line must read
                // this.location to get the list.
                var location = context.getString(R.string.Location)
                pillsDoctor.add(FilterButtonHelper.pillsRow(location, "Multiple", 0, this.location!!,doctorFilter,flag))
            }
        }

    }
}
