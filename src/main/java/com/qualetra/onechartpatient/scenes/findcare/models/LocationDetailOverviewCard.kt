/*
 * Builds the text for a location's overview card from one lookup response. The init block fills
 * the description from the metatag. It also uses LocationTimeHelper to set either a current-status
 * line with weekly hours, or the raw hours schema. isOverviewCardHasData then reports whether
 * there is anything to show.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.LocationTimeHelper

data class LocationDetailOverviewCard (
    private var locationDetail : FindALocationLookupResponse?,
    var context: Context
) {
    var weeklyTimeList  : List<String> = emptyList()
    var description  : String = ""
    var hours  : String = ""


    private fun getDescriptionText()  :String{
        var des = ""
        if(locationDetail?.metatag != null){
            if(locationDetail?.metatag?.description != null  && locationDetail?.metatag?.description!!.isNotEmpty() && locationDetail?.metatag?.description!!.isNotBlank()){
                // Triple newlines become a colon here, before init turns each remaining single
                // newline into a period, so "A\n\n\nB\nC" ends as "A:B.C".
                des = locationDetail?.metatag?.description!!.replace("\n\n\n",":")
                return des
            }
        }

        return des
    }


    init {
        if(locationDetail != null) {
            description = getDescriptionText().replace("\n",".")

            // When the schema fails validation, hours holds the schema text itself and
            // weeklyTimeList stays empty.
            if (LocationTimeHelper.validateSchema(LocationTimeHelper.getHoursSchema(locationDetail!!))) {
                hours = LocationTimeHelper.getCurrentStatus(locationDetail!!)
                weeklyTimeList = LocationTimeHelper.getWeeklyOpenHours(context, locationDetail!!)
            } else {
                hours = LocationTimeHelper.getHoursSchema(locationDetail!!)
            }
        }
        }


      /**
       * weeklyTimeList is not checked, so the card counts as empty only when both hours and
       * description are blank.
       */
      fun isOverviewCardHasData() : Boolean{
          if(hours.isBlank() && description.isBlank()){
              return  false
          }
          else{
              return  true

          }
      }
  }
