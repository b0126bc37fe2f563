/*
 * Holds one title and value text pair for immediate care hours.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

data class ImmediateCareHour(
    val title: String,
    val value: String
)
