/*
 * Holds a location's open days, which are null by default, and its start and end times, which are
 * empty by default.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

class LocationStatus (

    var days_open:ArrayList<String>? = null,
    var startTime:String = "",
    var endTime:String = ""
)
