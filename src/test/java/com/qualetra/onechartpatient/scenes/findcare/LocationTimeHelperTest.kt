/*
 * Unit-tests LocationTimeHelper's reading of hours schemas: validation, open or closed status now,
 * and the weekly list. location() wraps a schema string in the JSON field that Gson maps onto
 * FindALocationLookupResponse, and week() passes that to getWeeklyOpenHours with the application
 * context. everyDay() builds a Sun-Sat schema from the current clock, so the status tests use
 * hours relative to now rather than fixed hours.
 */
package com.qualetra.onechartpatient.scenes.findcare

import com.google.gson.Gson
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.LocationTimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationTimeHelperTest {
    private fun location(schema: String) =
        Gson().fromJson("{\"field_hours_schema\":[{\"value\":\"$schema\"}]}", FindALocationLookupResponse::class.java)

    private fun week(schema: String) = LocationTimeHelper.getWeeklyOpenHours(RuntimeEnvironment.getApplication(), location(schema))

    /** "Sun-Sat" hours from now+from to now+to hours, written "h:mm a.m." */
    private fun everyDay(from: Long, to: Long): String {
        val format = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
        // Seconds are zeroed and AM/PM rewritten as a.m./p.m.; for example, at 14:05, at(-2) gives
        // 12:05 p.m.
        fun at(hours: Long) = LocalTime.now().plusHours(hours).withSecond(0).format(format).replace("AM", "a.m.").replace("PM", "p.m.")
        return "Sun-Sat ${at(from)} to ${at(to)}"
    }

    @Test
    fun validatesDayAndTimeRanges() {
        assertTrue(LocationTimeHelper.validateSchema("Mon-Fri 8:00 a.m. to 5:00 p.m."))
        assertTrue(LocationTimeHelper.validateSchema("Mon-Fri 8:00-17:00"))
        assertFalse(LocationTimeHelper.validateSchema("Tuesday"))
        assertFalse(LocationTimeHelper.validateSchema("Mon-Fri by appointment"))
    }

    @Test
    fun isOpenOnlyWithinTheHours() {
        // A range from two hours ago to two hours ahead contains now, so the status starts with
        // OPEN and may carry more text.
        assertTrue(LocationTimeHelper.getCurrentStatus(location(everyDay(-2, 2))).startsWith("<font color=#169000>OPEN</font>"))
        // Ranges wholly in the future or the past both yield exactly the CLOSED markup.
        assertEquals("<font color=#bd0023>CLOSED</font>", LocationTimeHelper.getCurrentStatus(location(everyDay(2, 4))))
        assertEquals("<font color=#bd0023>CLOSED</font>", LocationTimeHelper.getCurrentStatus(location(everyDay(-4, -2))))
    }

    @Test
    fun readsAfternoonStartsAndWeekWrappingRanges() {
        // Index 1 is Monday, because the list starts on Sunday; 1:00 p.m. is shown as 01:00 PM.
        assertEquals("Monday    01:00 PM - 11:30 PM", week("Mon-Fri 1:00 p.m. to 11:30 p.m.")[1])
        val wrapping = week("Fri-Mon 8:00 p.m. to 6:00 a.m.")
        // Fri-Mon wraps past Saturday, so the open days are Friday through Monday, listed in week
        // order from Sunday.
        assertEquals(listOf("Sunday", "Monday", "Friday", "Saturday"), wrapping.filter { !it.endsWith("Closed") }.map { it.substringBefore(" ") })
        assertEquals("Sunday    08:00 PM - 06:00 AM", wrapping[0])
    }
}
