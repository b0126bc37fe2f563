/*
 * Keeps the device's last known position in shared companion state and answers distance and
 * ZIP-code queries from it. initialiseMembers must run first, since it stores the context and
 * activity and creates the location client and callback that the other methods use.
 * getCurrentLocationLatLng tries the cached last location and, if there is none, starts
 * high-accuracy updates whose first result makes it try again, until a fix lands in currentLatLng.
 * getDistance and getCurrentZipCode read only currentLatLng, which holds (0,0) until a fix arrives
 * and again after resetCurrentLatLng.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.qualetra.onechartpatient.global.QualeTraApplication

import java.util.Locale

class DistanceHelper {
    companion object {
        private lateinit var fusedLocationClient: FusedLocationProviderClient
        private lateinit var locationCallBack: LocationCallback
        @SuppressLint("StaticFieldLeak")
        var activity: Activity? = null
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
        var currentLatLng: LatLng = LatLng(0.0, 0.0)

        fun initialiseMembers(mContext: Context, mActivity: Activity?) {
            context = mContext
            activity = mActivity
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
            locationCallBack = object : LocationCallback() {
                override fun onLocationResult(p0: LocationResult) {
                    super.onLocationResult(p0)
                    // A later initialiseMembers may have replaced locationCallBack, so this one
                    // removes itself; with still no fix, a new request is made.
                    fusedLocationClient.removeLocationUpdates(this)
                    getCurrentLocationLatLng()
                }
            }
        }

        fun getCurrentLocationLatLng() {
            // Returns only when neither fine nor coarse location is granted, so one of them is
            // enough here, while checkPermission needs both.
            if (ActivityCompat.checkSelfPermission(
                            QualeTraApplication.applicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                            QualeTraApplication.applicationContext(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) return

            // The listener runs later, so currentLatLng is not yet updated when this method
            // returns.
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
                if (location != null) {
                    currentLatLng = LatLng(location.latitude, location.longitude)
                    // Ends any updates started by an earlier pass now that a fix is stored.
                    fusedLocationClient.removeLocationUpdates(locationCallBack)
                } else {
                    // A null looper delivers updates on the calling thread's looper; the callback
                    // removes itself and calls this method again.
                    fusedLocationClient.requestLocationUpdates(getLocationRequest(), locationCallBack, null)
                }
            }
        }

        fun getLocationRequest(): LocationRequest {
            val locationRequest = LocationRequest()
            // Intervals are in milliseconds: updates normally come every 10 s but are accepted as
            // often as every 5 s.
            locationRequest.interval = 10000
            locationRequest.fastestInterval = 5000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            return locationRequest
        }

        /**
         * activity must be set by initialiseMembers, or the !! throws. callback runs straight
         * after the system prompt is requested, before the user answers; the answer reaches the
         * activity under request code 100.
         */
        fun requestPermissions(callback: () -> Unit) {
            ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                    100
            )
            callback()
        }

        /**
         * For example, 1609.34 m times 0.00062137 is about 1.00, returned as "1.00 mi". The format
         * uses the default locale, so the decimal separator may be a comma.
         */
        fun getDistance(distanceLatLng: LatLng): String {
            val current = Location("gps")
            current.latitude = currentLatLng.latitude
            current.longitude = currentLatLng.longitude
            val destination = Location("gps")
            destination.latitude = distanceLatLng.latitude
            destination.longitude = distanceLatLng.longitude
            // metres to miles
            val distance = current.distanceTo(destination) * 0.00062137
            return "${"%.2f".format(distance)} mi"
        }

        fun resetCurrentLatLng() {
            currentLatLng = LatLng(0.0, 0.0)
        }

        fun checkPermission(mContext: Context): Boolean {
            val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)

            return (ActivityCompat.checkSelfPermission(mContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, permissions[1]) == PackageManager.PERMISSION_GRANTED)
        }

        /**
         * Returns 0 without permission; otherwise reverse-geocodes the stored point, returning 0
         * if no address or postal code comes back. A ZIP+4 code gives its five-digit zip; any other
         * non-numeric postal code throws.
         */
        fun getCurrentZipCode(): Int {
            var zipCode = 0
            // context comes from initialiseMembers; if it was never set, the !! throws.
            val isPermissions = checkPermission(context!!)
            if (isPermissions) {
                // Looks up the stored currentLatLng, not a fresh fix, and asks for at most one
                // address.
                val listAddress = Geocoder(context!!, Locale.getDefault()).getFromLocation(
                        currentLatLng.latitude, currentLatLng.longitude, 1)
                zipCode = listAddress?.firstOrNull()?.postalCode?.substringBefore('-')?.toInt() ?: 0
            }
            return zipCode
        }

    }
}
