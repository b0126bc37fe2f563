package com.qualetra.onechartpatient.global

import com.google.android.gms.maps.model.LatLng
import com.qualetra.onechartpatient.global.utils.Validation
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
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
    fun distancesAreInMilesFromTheDevice() {
        DistanceHelper.currentLatLng = LatLng(41.2441, -95.9836)
        assertEquals("0.00 mi", DistanceHelper.getDistance(LatLng(41.2441, -95.9836)))
        assertEquals("69.01 mi", DistanceHelper.getDistance(LatLng(42.2441, -95.9836)))
        DistanceHelper.resetCurrentLatLng()
    }
}
