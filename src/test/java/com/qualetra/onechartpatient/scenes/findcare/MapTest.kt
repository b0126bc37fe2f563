/*
 * Robolectric tests of the find-care map. A shadow Geocoder returns one address whose postal code
 * comes from a shared field, and the fused location client is shadowed as well. openMap simulates
 * a GPS fix, signs in, taps the map button on the find-doctor tab and returns the location list.
 * The tests vary when location permission is granted: before opening, through the permission
 * result callback, or never. With permission, the first page holds 15 locations, and a fling loads
 * more, for 18 in all.
 */
package com.qualetra.onechartpatient.scenes.findcare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.ShadowFusedLocationProviderClient
import com.qualetra.onechartpatient.scenes.findcare.fragments.MapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * instrumentedPackages lets Robolectric instrument the Play services location package, so the
 * fused location shadow can replace its client.
 */
@Config(shadows = [MapTest.Geocoder68105::class, ShadowFusedLocationProviderClient::class],
    instrumentedPackages = ["com.google.android.gms.location"])
class MapTest : AppTest() {
    /** The device's geocoder: every point is in zip code 68105, or the postal code a test gives. */
    @Implements(Geocoder::class)
    class Geocoder68105 {
        companion object {
            /**
             * This is shared across tests; a test that changes it must restore "68105", as the
             * zip-plus-four test does in its finally block.
             */
            var postalCode = "68105"
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { postalCode = Geocoder68105.postalCode })
    }

    private val app = RuntimeEnvironment.getApplication()
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Signs in with the device at Midtown and opens the map. */
    private fun openMap(): RecyclerView {
        // The fix is fed to the shadowed LocationManager before sign-in, with its time set to the
        // current clock.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.2441
            longitude = -95.9836
            time = System.currentTimeMillis()
        })
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.findDoctorMapBtn).performClick()
        idle()
        // Fails early if tapping the map button did not navigate to the map.
        assertTrue(screen() is MapFragment)
        return screen().requireView().findViewById(R.id.locationList)
    }

    @Test
    fun listsNearbyLocationsAndPages() {
        // The camera is granted along with both location permissions, so the map opens with
        // nothing left to request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, *location)
        val list = openMap()
        waitFor("the nearby locations") { list.adapter?.itemCount == 15 }
        assertEquals("Midtown Family Health", texts(rows(list)[0]).single())

        // A downward fling scrolls toward the end of the list, which loads the next page and
        // brings the total to 18.
        list.fling(0, 8000)
        waitFor("the next page") { list.adapter?.itemCount == 18 }
        assertTrue(rows(list).any { "Elkhorn Family Medicine" in texts(it) })
    }

    @Test
    fun listsNearbyLocationsForAZipPlusFourCode() {
        // The geocoder returns the zip-plus-four form, and the nearby list must still load the
        // same 15 locations.
        Geocoder68105.postalCode = "68105-2901"
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, *location)
            val list = openMap()
            waitFor("the nearby locations") { list.adapter?.itemCount == 15 }
        } finally {
            Geocoder68105.postalCode = "68105"
        }
    }

    @Test
    fun setsUpTheMapOnceLocationIsAllowed() {
        val list = openMap()
        // No permission was granted, so the list has no adapter yet.
        assertEquals(null, list.adapter)
        // in the permission dialog the user allows location but not the camera
        covered {
            shadowOf(app).grantPermissions(*location)
            // The results follow the order of the permissions: camera denied, then both location
            // permissions granted.
            screen().onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA, *location),
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        }
        // Location alone is enough to load the list, even with the camera denied.
        waitFor("the nearby locations") { list.adapter?.itemCount == 15 }
    }

    @Test
    fun leavesTheMapWhenLocationIsRefused() {
        val list = openMap()
        assertEquals(null, list.adapter)
        // Without location permission, pressing back has to leave the map.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen() !is MapFragment)
    }
}
