/*
 * Holds string constants that other classes use as keys and option values.
 */
package com.qualetra.onechartpatient.global.utils

class Constants {

    companion object {
        const val Gender = "Gender"
        const val Doctors = "Doctors"
        const val Locations = "Locations"
        const val Single = "Single"
        const val Multiple = "Multiple"
        const val Suggestions = "Suggestions"
        /**
         * PlaceImageHolder compares its type argument with Radius and Circular to pick the
         * placeholder's corner shape.
         */
        const val Radius = "Radius"
        const val Circular = "Circular"
        const val list = "list"

        const val M = "M"
        const val F = "F"
        const val MD = "MD"
        const val PhysicianType = "PhysicianType"
        const val PCP = "PCP"
        const val SPECIALIST = "SPECIALIST"
        const val Mi = "mi"
        const val fax ="fax"

        const val flag = "flag"

        /**
         * PlaceImageHolder.getLocationImage treats any URL containing this fragment as having no
         * real image and shows the local placeholder.
         */
        const val imageCheck = "locations_placeholder_1020_"
    }
}
