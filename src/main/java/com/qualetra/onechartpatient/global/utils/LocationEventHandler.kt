package com.qualetra.onechartpatient.global.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

class LocationEventHandler {
    companion object {
        /**
         * Returns null when there is no address, so the view gets no click handler.
         */
        fun locationMap(address: String?, activity: Activity) : View.OnClickListener? {
            return if (address != null) {
                View.OnClickListener {
                    // The address is encoded after q=, and the intent is limited to one
                    // maps package, so starting it fails if that app is missing.
                    val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    activity.startActivity(mapIntent)
                }
            }
            else null
        }
    }
}
