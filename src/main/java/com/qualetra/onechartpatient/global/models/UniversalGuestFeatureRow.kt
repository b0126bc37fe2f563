package com.qualetra.onechartpatient.global.models

/**
 * One row of the guest list: a guest feature and the title it is sorted by.
 */
class UniversalGuestFeatureRow(
    val type: UniversalFeatureType,
    val guestFeature: GuestFeature,
    val headerTitle: String
)
