package com.qualetra.onechartpatient.scenes.findcare.helper

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.scenes.findcare.models.LocationStatus
import com.qualetra.onechartpatient.scenes.findcare.models.WeekDay
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime

class LocationTimeHelper {
    companion object {

        /**
         *   Get the Location status which holds all the information regarding Open Days, Start and End time
         */
        private fun getLocationStatus(locationObj: FindALocationLookupResponse): LocationStatus {
            val hoursSchema = getHoursSchema(locationObj)
            val openDaysList = getOpenDaysList(hoursSchema)
            val timeArray = getStartAndEndTimeIn24Hrs(hoursSchema)
            val startTime = timeArray[0]
            val endTime = timeArray[1]
            return LocationStatus(openDaysList, startTime, endTime)
        }

        /**
         * Returns the Current Status Regarding the Availability Of the selected location.
         */
        fun getCurrentStatus(locationObj: FindALocationLookupResponse): String {
            val locationStatus = getLocationStatus(locationObj)


            // English short names, to match the three-letter names in days_open such as "MON".
            val today = DateTime().toGregorianCalendar()
            val day = DateTime(today).dayOfWeek()

            val weekDayName = day.getAsShortText(Locale.US)
            // Current time is local wall-clock time in 24-hour "HH:mm", matching the format of
            // startTime and endTime.
            val currentTime = currentDateTimeFormatter("HH:mm")
            val currentDay = weekDayName

            // days_open!! assumes LocationStatus always receives the list built by
            // getOpenDaysList.
            return if (locationStatus.days_open!!.contains(currentDay.uppercase(Locale.getDefault()))) {
                if (checkCurrentTimeLiesInStartAndEndtime(
                        currentTime,
                        locationStatus.startTime,
                        locationStatus.endTime
                    )
                ) {
                    // The result is HTML font markup rather than plain text, so callers are
                    // expected to render it as HTML.
                    getColoredSpanned("OPEN", "#169000") + getColoredSpanned(
                        " - CLOSES AT " + convertTo12HrsFormat(locationStatus.endTime), "#000000"
                    )
                } else {
                    return getColoredSpanned("CLOSED", "#bd0023")
                }
            } else {
                return getColoredSpanned("CLOSED", "#bd0023")
            }
        }


        /**
         * Returns the list of weekly open hours
         */
        fun getWeeklyOpenHours(context: Context, locationObj: FindALocationLookupResponse): List<String> {
            val daysArr = context.resources.getStringArray(R.array.days_array)
            val weeklyHoursArr = mutableListOf<String>()
            val locationStatus = getLocationStatus(locationObj)
            daysArr.forEach {
                // Matches on the first three uppercased letters of each day in R.array.days_array,
                // so those entries must begin with English day names. Every open day shows the
                // same start and end time.
                if (locationStatus.days_open!!.contains(it.uppercase(Locale.getDefault()).substring(0, 3))) {
                    weeklyHoursArr.add(
                        it + "    " +
                                convertTo12HrsFormat(locationStatus.startTime) + " - "
                                + convertTo12HrsFormat(locationStatus.endTime)
                    )
                } else {
                    weeklyHoursArr.add(it + "    Closed")
                }
            }
            return weeklyHoursArr
        }


        /**
         *  Returns the Day in full name, taking Input as short name like Mon, Tue etc
         */
        private fun convertDayInFullName(context: Context, inputDay: String): String {
            val daysArr = context.resources.getStringArray(R.array.days_array)
            var fullDayName = ""
            daysArr.forEach {
                // Compares the three-letter prefix without case. Input with no match, including a
                // prefix carrying spaces, gives "".
                if (inputDay.take(3).equals(it.substring(0, 3), true)) fullDayName = it
            }
            return fullDayName
        }


        /**
         * Formats the Invalid Schema into a display text of full day names and 12 hour times
         */
        fun formatInvalidSchemaToDisplay(schema: String, context: Context): String {
            val tempSchema = generateConsistentHoursSchema(schema)
            // After the prefix and suffix quotes are removed here, any remaining quote stays
            // inside the day or time token.
            val invalidSchema = tempSchema.trim().removeSurrounding("\"").removeSuffix("\"").removePrefix("\"")
            val day = getDaysValueFromConsistentSchema(invalidSchema.trim())
            val time = getTimeValueFromConsistentSchema(invalidSchema.trim())
            return getFormattedDaySchema(context, day) + ": " + getFormattedTimeSchemaIn12Hours(time)
        }


        /**
         *  Returns the full name of the day
         *  Example : Friday - Monday , Thursday & Saturday etc
         */
        private fun getFormattedDaySchema(context: Context, day: String): String {
            var daySchema = ""
            // 1st Condition case for the schema having Day1 to Day2
            if (day.contains("to")) {
                val daysList = day.split("to")
                for (days in daysList) {
                    daySchema = if (daySchema.isNotEmpty()) {
                        "$daySchema - ${convertDayInFullName(context, days)}"
                    } else {
                        convertDayInFullName(context, days)
                    }
                }
            }
            // 2nd Condition case for the schema having Day1 , Day2 , Day3
            else if (day.contains(",")) {
                val daysList = day.split(",")
                for ((index, days) in daysList.withIndex()) {
                    // The last item joins with "&", and earlier items join with ",". For example,
                    // "Mon,Wed,Fri" becomes "Monday , Wednesday & Friday".
                    daySchema = if (daySchema.isNotEmpty() && index == daysList.size - 1) {
                        "$daySchema & ${convertDayInFullName(context, days)}"
                    } else if (daySchema.isNotEmpty() && index < daysList.size - 1) {
                        "$daySchema , ${convertDayInFullName(context, days)}"
                    } else {
                        convertDayInFullName(context, days)
                    }
                }
            }
            // 3rd Condition case for the schema having only 1 Day  like - "Tuesday" , "Wednesday "etc
            else {
                // A single unrecognised day token is shown as written rather than blanked.
                return if (WeekDay.values().map { it.name }.contains(day.uppercase(Locale.getDefault()))) {
                    convertDayInFullName(context, day)
                } else day
            }

            return daySchema
        }


        /**
         *  Returns the time schema in 12 hours format , Example : 02:30 PM - 09:00 AM
         */
        private fun getFormattedTimeSchemaIn12Hours(time: String): String {
            var timeSchema = ""
            // Each part is brought to 24-hour "HH:mm" form, converting any am/pm suffix, before
            // the 12-hour conversion.
            val timeList = time.split("to")
            for (times in timeList) {
                timeSchema = if (timeSchema.isNotEmpty()) {
                    "$timeSchema - ${convertTo12HrsFormat(to24HrsTime(times))}"
                } else {
                    convertTo12HrsFormat(to24HrsTime(times))
                }
            }
            return timeSchema
        }


        /**
         * Returns true if the Current Time lies in between start time and end time
         */
        private fun checkIfCurrentTimeIsInBeweenStartAndEndtime(
            startTime: String, endTime: String, checkTime: String
        ): Boolean {
            val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
            val givenStartTime = LocalTime.parse(startTime, timeFormatter)
            val givenEndTime = LocalTime.parse(endTime, timeFormatter)
            val givenCheckingTime = LocalTime.parse(checkTime, timeFormatter)
            // Both bounds are exclusive, so the exact opening or closing minute counts as outside.
            // When the end is not after the start, the hours are treated as running past midnight.
            // For example, 22:00 to 06:00 contains 23:30 and 05:00.
            if (givenEndTime.isAfter(givenStartTime)) {
                return givenStartTime.isBefore(givenCheckingTime) && givenEndTime.isAfter(givenCheckingTime)
            } else {
                return givenCheckingTime.isAfter(givenStartTime) || givenCheckingTime.isBefore(
                    givenEndTime
                )
            }
        }


        /**
         * Returns the Hours Schema for the selected location
         */
        fun getHoursSchema(locationObj: FindALocationLookupResponse?): String {
            return if (!locationObj?.fieldHoursSchema.isNullOrEmpty()) {
                // Only the first hours-schema entry is used. The !! is reached only when the list
                // is non-empty, yet it throws if that entry's value is null.
                locationObj?.fieldHoursSchema?.get(0)?.value!!.removeSurrounding("\"")
            } else {
                ""
            }
        }


        /**
         * Returns the list of Open Days in Short Name like Mon , Tue etc
         */
        private fun getOpenDaysList(hours: String): ArrayList<String> {
            val daysList = ArrayList<String>()
            val daysValue = getDaysValueFromConsistentSchema(hours)
            if (daysValue.contains("to")) {
                // Only the first three letters of each side are used, so "TuestoSaturday" gives
                // "Tue" and "Sat", and these must match WeekDay names once uppercased.
                val startDay = daysValue.split("to")[0].substring(0, 3)
                val endDay = daysValue.split("to")[1].substring(0, 3)
                return getDaysArray(startDay, endDay)
            } else if (daysValue.contains(",")) {
                val daysArray = daysValue.split(",")
                daysArray.forEach {
                    daysList.add(it.substring(0, 3).uppercase(Locale.getDefault()))
                }
            }
            // A single day with neither "to" nor "," falls through to here, so it gives an empty
            // list.
            return daysList
        }


        /**
         * Returns the Day Schema Value From Well Formatted Consistent Hours Schema.
         */
        private fun getDaysValueFromConsistentSchema(hours: String): String {
            val consistentSchema = generateConsistentHoursSchema(hours)
            // Takes the first space-separated token. A day list still holding a space, such as
            // "Mon ,Wed", leaves only part of the days here.
            return consistentSchema.split(" ")[0]
        }


        /**
         * Returns the ArrayList of Open Days in short Weekday name like Mon, Tue etc based on the Schema
         */
        private fun getDaysArray(startDay: String, endDay: String): ArrayList<String> {
            val daysList = ArrayList<String>()
            // valueOf throws IllegalArgumentException when the three-letter prefix is not a
            // WeekDay name.
            val startDayPos = WeekDay.valueOf(startDay.uppercase(Locale.getDefault())).ordinal
            val endDayPos = WeekDay.valueOf(endDay.uppercase(Locale.getDefault())).ordinal
            // A range such as "Fri to Mon" wraps past Saturday.
            var pos = startDayPos
            while (true) {
                daysList.add(WeekDay.values()[pos].name)
                if (pos == endDayPos) break
                pos = (pos + 1) % WeekDay.values().size
            }
            return daysList
        }


        /**
         * Returns the Time value from the consistent Hours Schema
         */
        private fun getTimeValueFromConsistentSchema(hours: String): String {
            val consistentSchema = generateConsistentHoursSchema(hours)
            // Indexing [1] needs at least one space after normalising. A schema holding only a
            // time range, such as "6:30amto3:00pm", has no second token and throws
            // IndexOutOfBoundsException.
            return consistentSchema.split(" ")[1]
        }


        /**
         * Returns the ArrayList which holds [0] -> StartTime and [1] -> EndTime
         */
        private fun getStartAndEndTimeIn24Hrs(hours: String): ArrayList<String> {
            var startTime = ""
            var endTime = ""
            val timeList = arrayListOf<String>()
            val timeValue = getTimeValueFromConsistentSchema(hours)
            if (timeValue.contains("to")) {
                val startTimeValue = timeValue.split("to")[0]
                var endTimeValue = timeValue.split("to")[1]
                startTime = to24HrsTime(startTimeValue)
                endTime = to24HrsTime(endTimeValue)
            }
            timeList.add(startTime)
            timeList.add(endTime)
            return timeList
        }


        /**
         * Zero-pads the hour and converts an am/pm time, in either case, to 24-hour "HH:mm"; a
         * time without am/pm is kept as written.
         */
        private fun to24HrsTime(time: String): String {
            val padded = getformattedTimeforAMPM(time)
            return if (padded.contains("am", true) || padded.contains("pm", true)) {
                convertTo24HrsFormat(padded.uppercase(Locale.US).replace("AM", " AM").replace("PM", " PM"))
            } else padded
        }


        /**
         * Returns the formatted time of 24 hours which reduces the ambiguity in srings having length = 1
         * Ex : 1:10
         * 2:10
         * 3:23
         * 3:20
         */
        private fun getformattedTimeforAMPM(time: String): String {
            val splitedTiming = time.split(":")
            // Pads a one-digit hour so that both "hh" and "HH" patterns accept it. For example,
            // "8:00am" becomes "08:00am". The value must contain a ":" or splitedTiming[1] throws.
            return if (splitedTiming[0].length == 1) {
                "0" + splitedTiming[0] + ":" + splitedTiming[1]
            } else {
                time
            }
        }


        /**
         * Converts the give time into 24 hours format,
         * Cases:
         *  Input - (11:00 AM , 03:00 PM)
         *  Output- (11:00,15:00)
         */
        @RequiresApi(Build.VERSION_CODES.O)
        private fun convert24HoursFormat(time: String): String {
            val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
            val localTime = LocalTime.parse(time, formatter)
            val formatter24Hours= DateTimeFormatter.ofPattern("HH:mm", Locale.US)
            return localTime.format(formatter24Hours);
        }


        /**
         * Converts the given time into 12 hours format
         * Cases :
         * Input - (17:00 , 02:23)
         * Output - (05:00 PM , 02:23 AM)
         */
        @RequiresApi(Build.VERSION_CODES.O)
        private fun convert12HoursFormat(time: String): String {
            val formatter= DateTimeFormatter.ofPattern("HH:mm", Locale.US)
            val localTime = LocalTime.parse(time, formatter)
            val formatter12Hours= DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
            return localTime.format(formatter12Hours)
        }


        /**
         * Converts the give time into 12 hours format,
         * Cases:
         * Input - (17:00 , 02:23)
         * Output - (05:00 PM , 02:23 AM)
         */
        private fun convert12HrsFormatforLowVersion(time: String): String {
            val date = SimpleDateFormat("HH:mm", Locale.US).parse(time)
            val calendar = Calendar.getInstance()
            calendar.time = date
            return SimpleDateFormat("hh:mm a", Locale.US).format(date)
        }

        /**
         * Converts the given time into 24 hours format,
         * Cases:
         * Input - (05:00 PM , 02:23 PM)
         * Output - (17:00 , 14:23)
         */
        private fun convert24HrsFormatforLowVersion(time: String): String {
            // "hh:mm a" with Locale.US needs a space before an uppercase AM or PM, for example
            // "05:00 PM".
            val date = SimpleDateFormat("hh:mm a", Locale.US).parse(time)
            val calendar = Calendar.getInstance()
            calendar.time = date
            return SimpleDateFormat("HH:mm", Locale.US).format(date)
        }


        /**
         * Returns true if the Current hour lies in between the start time and end time provided
         * which helps in checking of Current Status of the Selected Location.
         */
        private fun checkCurrentTimeLiesInStartAndEndtime(
            checkTime: String, startTime: String, endTime: String
        ): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                checkIfCurrentTimeIsInBeweenStartAndEndtime(startTime, endTime, checkTime)
            } else {
                checkTimeInBetween(checkTime, startTime, endTime);
            }
        }


        /**
         * Converts the 24 hours format time into 12 hours format according to sdk version
         */
        private fun convertTo12HrsFormat(time: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                convert12HoursFormat(time)
            } else {
                convert12HrsFormatforLowVersion(time)
            }
        }


        /**
         * Converts the 12 hours format time into 24 hours format according to sdk version .
         */
        private fun convertTo24HrsFormat(time: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                convert24HoursFormat(time)
            } else {
                convert24HrsFormatforLowVersion(time)
            }
        }


        /**
         * Returns the Current Date and Time format according to sdk under build.
         */
        private fun currentDateTimeFormatter(pattern: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern(pattern))
            } else {
                val currentDate = Date()
                SimpleDateFormat(pattern, Locale.US).format(currentDate)
            }
        }


        /**
         *  Returns True if the current time is in between start time and end time when sdk version is below 26
         */
        private fun checkTimeInBetween(time: String, startTime: String, endTime: String): Boolean {
            return try {
                val starDateTime = SimpleDateFormat("HH:mm", Locale.US).parse(startTime)
                val currentStarDateTime = Calendar.getInstance()
                currentStarDateTime.time = starDateTime
                // Every value gets the same one-day shift from the 1970 epoch date that the parse
                // produces, so only the time of day is compared. Unlike the API 26+ path, there is
                // no wrap past midnight, so an overnight range is never open. Bounds are exclusive
                // here as well.
                currentStarDateTime.add(Calendar.DATE, 1)

                val StopDateTime = SimpleDateFormat("HH:mm", Locale.US).parse(endTime)
                val currentStopDateTime = Calendar.getInstance()
                currentStopDateTime.time = StopDateTime
                currentStopDateTime.add(Calendar.DATE, 1)

                val dateFormatter = SimpleDateFormat("HH:mm", Locale.US)
                val date = dateFormatter.parse(time)
                val expired = Calendar.getInstance()
                expired.time = date
                expired.add(Calendar.DAY_OF_MONTH, 1) //Add one day
                return expired.time.after(currentStarDateTime.time) && expired.time.before(
                    currentStopDateTime.time
                )
            } catch (ex: ParseException) {
                ex.printStackTrace()
                false
            }
        }


        /**
         * Provides Consistent well formatted Hours Schema for each type of Schema Available and returns the same
         * Cases:
         * Tues to Saturday 8:00am - 5:30pm -> TuestoSaturday 8:00amto5:30pm
         * Mon , Wed                        -> Mon,Wed
         * 6:30am to 3:00pm                 -> 6:30amto3:00pm
         */
        private fun generateConsistentHoursSchema(hours: String): String {
            // Order matters: the spaced dash forms collapse to a bare "-" before every "-" becomes
            // "to", so "8:00am - 5:30pm" becomes "8:00amto5:30pm". The result is split on spaces,
            // so the day part must end up as the first token and the time part as the second.
            return hours.replace(" through ", "to")
                .replace(" -", "-")
                .replace("- ", "-")
                .replace(" - ", "-")
                .replace(" to ", "to")
                .replace("-", "to")
                .replace(" , ", ",")
                .replace(", ", ",")
                .replace(" am", "am")
                .replace(" pm", "pm")
                .replace(" AM", "AM")
                .replace(" PM", "PM")
                .replace(" a.m.", "am")
                .replace(" p.m.", "pm")
                .replace(" A.M.", "AM")
                .replace(" P.M.", "PM")
        }


        /**
         * Return the colored spanned text
         */
        fun getColoredSpanned(text: String, color: String): String {
            return "<font color=$color>$text</font>"
        }


        /**
         * Returns new line colored spanned text
         */
        fun getColoredSpannedNewLine(text: String, color: String): String {
            return "<br><font color=$color>$text</font></br>"
        }


        /**
         * Return the bold and colored spanned text
         */
        fun getBoldAndColoredSpanned(text: String, color: String): String {
            return "<br><b><font color=$color>$text</font></b></br>"
        }


        /**
         * Validates the Hours Schema by matching it against a day range followed by a time range pattern
         */
        fun  validateSchema(schema: String): Boolean {
            val lowerCaseSchema = schema.lowercase(Locale.getDefault())
            // Within the regex, "." in "a.m." matches any character. The "through" branch requires
            // the pattern to end with a dash or an a.m./p.m. suffix after the closing time; the
            // other allows an optional a.m./p.m. suffix.
            return if (lowerCaseSchema.contains("through")) {
                Regex(
                    "^(\\b((mon|tue(s)?|wed(nes)?|thu(rs)?|fri|sat(ur)?|sun)(day)?)\\b)(-|,\\s|\\sto\\s|\\sthrough\\s)" +
                            "(\\b((mon|tue(s)?|wed(nes)?|thu(rs)?|fri|sat(ur)?|sun)(day)?)\\b\\s)([0-1]?[0-9]|2[0-3]):[0-5][0-9]" +
                            "(-|-\\s|\\s-|(\\sa.m.|\\sp.m.)(\\sto\\s))([0-1]?[0-9]|2[0-3]):[0-5][0-9](-|-\\s|\\s-|(\\sa.m.|\\sp.m.))\$").matches(
                    lowerCaseSchema
                )
            } else {
                Regex(
                    "^(\\b((mon|tue(s)?|wed(nes)?|thu(rs)?|fri|sat(ur)?|sun)(day)?)\\b)(-|,\\s|\\sto\\s|\\sthrough\\s)" +
                            "(\\b((mon|tue(s)?|wed(nes)?|thu(rs)?|fri|sat(ur)?|sun)(day)?)\\b\\s)([0-1]?[0-9]|2[0-3]):" +
                            "[0-5][0-9](-|-\\s|\\s-|(\\sa.m.|\\sp.m.)(\\sto\\s))([0-1]?[0-9]|2[0-3]):[0-5][0-9](\\sa.m.|\\sp.m.)?\$").matches(
                    lowerCaseSchema
                )
            }
        }
    }
}
