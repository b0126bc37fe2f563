package com.qualetra.onechartpatient.global

import com.google.android.gms.maps.model.LatLng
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
        assertTrue(Validation.validationAlphaNumeric("Dr Smith 2"))
        assertTrue(Validation.validationAlphaNumeric(""))
        assertFalse(Validation.validationAlphaNumeric("smith!"))
        assertFalse(Validation.validationAlphaNumeric("o'brien"))
        assertFalse(Validation.validationAlphaNumeric(null))
    }

    @Test
    fun formatsTextForTheLists() {
        val bold = TextHandling.boldText("Cardiology", "CARD") as Spanned
        val span = bold.getSpans(0, bold.length, StyleSpan::class.java).single()
        assertEquals(listOf(0, 4, Typeface.BOLD), listOf(bold.getSpanStart(span), bold.getSpanEnd(span), span.style))
        assertEquals("Family medicine", TextHandling.firstCharacterCapital("fAMILY MEDICINE"))
        assertEquals("Park here. Enter", TextHandling.newLineReplaceWithSpace("Park here.\\n\\nEnter"))
    }

    @Test
    fun showsTheLocalPlaceholderForPlaceholderImages() {
        val context = RuntimeEnvironment.getApplication()
        val image = ImageView(context).apply { layout(0, 0, 100, 100) }
        PlaceImageHolder.getLocationImage(context, "https://www.health-system.example/locations_placeholder_1020_9.jpg", image)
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
        assertEquals("69.01 mi", DistanceHelper.getDistance(LatLng(42.2441, -95.9836)))
        DistanceHelper.resetCurrentLatLng()
    }
}
