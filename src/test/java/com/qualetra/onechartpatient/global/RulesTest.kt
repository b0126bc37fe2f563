/*
 * Robolectric tests of the helpers behind the find-care screens: search-text validation, text
 * formatting for lists, placeholder images, distances in miles, and Gson-parsed search and lookup
 * models that have missing fields or large numbers. DistanceHelper keeps its point and context in
 * shared fields, so the tests that use it set or reset that point themselves.
 */
package com.qualetra.onechartpatient.global

import android.Manifest
import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorLookupResponse
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorBasicDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorRatingDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCardList
import com.qualetra.onechartpatient.scenes.findcare.models.LocationDetailDirectionCard
import org.robolectric.Robolectric
import com.qualetra.onechartpatient.global.utils.Validation
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.ImageView
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.global.utils.TextHandling
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun searchTextIsLettersDigitsAndSpaces() {
        // Letters, digits and spaces pass, and so does the empty string; "!" or an apostrophe
        // fails, and null returns false instead of throwing.
        assertTrue(Validation.validationAlphaNumeric("Dr Smith 2"))
        assertTrue(Validation.validationAlphaNumeric(""))
        assertFalse(Validation.validationAlphaNumeric("smith!"))
        assertFalse(Validation.validationAlphaNumeric("o'brien"))
        assertFalse(Validation.validationAlphaNumeric(null))
    }

    @Test
    fun formatsTextForTheLists() {
        // The bold span covers characters 0 to 4 of "Cardiology" although the query is "CARD", so
        // the match ignores case.
        val bold = TextHandling.boldText("Cardiology", "CARD") as Spanned
        val span = bold.getSpans(0, bold.length, StyleSpan::class.java).single()
        assertEquals(listOf(0, 4, Typeface.BOLD), listOf(bold.getSpanStart(span), bold.getSpanEnd(span), span.style))
        // Every character after the first is lowercased, including the rest of the first word.
        assertEquals("Family medicine", TextHandling.firstCharacterCapital("fAMILY MEDICINE"))
        // The input holds literal backslash-n pairs, not newline characters; the two pairs
        // together become one space.
        assertEquals("Park here. Enter", TextHandling.newLineReplaceWithSpace("Park here.\\n\\nEnter"))
    }

    @Test
    fun showsTheLocalPlaceholderForPlaceholderImages() {
        val context = RuntimeEnvironment.getApplication()
        // The view is laid out at 100x100, so the image load has a size to work with.
        val image = ImageView(context).apply { layout(0, 0, 100, 100) }
        PlaceImageHolder.getLocationImage(context, "https://www.health-system.example/locations_placeholder_1020_9.jpg", image)
        // The load completes asynchronously, so the test idles the main looper every 20 ms for up
        // to 5 seconds, until a drawable appears.
        val end = System.currentTimeMillis() + 5000
        while (image.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(image.drawable != null)
    }

    @Test
    fun distancesAreInMilesFromTheDevice() {
        DistanceHelper.currentLatLng = LatLng(41.2441, -95.9836)
        assertEquals("0.00 mi", DistanceHelper.getDistance(LatLng(41.2441, -95.9836)))
        // One degree of latitude due north is expected to read 69.01 mi, with two decimals.
        assertEquals("69.01 mi", DistanceHelper.getDistance(LatLng(42.2441, -95.9836)))
        DistanceHelper.resetCurrentLatLng()
    }

    @Test
    fun findCareCardsTolerateMissingFields() {
        val app = RuntimeEnvironment.getApplication()
        // Near me before a fix: the 0,0 point has no address, so the zip is 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The helper needs a context for the location lookup; resetting the point afterwards
        // leaves it at 0,0.
        DistanceHelper.context = app
        DistanceHelper.resetCurrentLatLng()
        assertEquals(0, DistanceHelper.getCurrentZipCode())

        val doctor = Gson().fromJson("{\"first_name\":\"Ava\",\"specialties\":[]}", FindADoctorSearchResponse.Doctor::class.java)
        // An empty specialties list yields a null speciality, not an exception.
        assertEquals(null, FindDoctorBasicDetailCard(doctor, app, null).speciality)

        val location = Gson().fromJson("{\"nid\":[{\"value\":1}],\"title\":[{\"value\":\"Clinic\"}],\"field_phone_numbers\":[{\"phone\":\"402-555-0100\"}]}",
            FindALocationSearchResponseElement::class.java)
        // A location that has only an id, a title and phone numbers still produces one card.
        assertEquals(1, LocationCardList(arrayOf(location), app, Robolectric.buildActivity(Activity::class.java).get()).location.size)

        val detail = Gson().fromJson("{\"field_directions\":[{\"value\":\"Park in the visitor lot.\"}]}", FindALocationLookupResponse::class.java)
        // A lookup with directions but no address fields gives an empty address string.
        assertEquals("", LocationDetailDirectionCard(detail, app).address)
    }

    @Test
    fun tenDigitNpisAboveTheIntRangeParse() {
        // 2900000001 is above Int's maximum, 2147483647, so the npi must parse as a Long, both in
        // the search card and in the lookup's nested value.
        val doctor = Gson().fromJson("{\"npi\":2900000001}", FindADoctorSearchResponse.Doctor::class.java)
        assertEquals(2900000001L, FindDoctorRatingDetailCard(doctor, RuntimeEnvironment.getApplication()).npi)
        assertEquals(2900000001L, Gson().fromJson("{\"npi\":[{\"value\":2900000001}]}", FindADoctorLookupResponse::class.java).npi[0].value)
    }
}
