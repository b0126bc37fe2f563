/*
 * The guest version of the row model pairs a row type with an optional guest feature row.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import com.qualetra.onechartpatient.global.models.UniversalGuestFeatureRow

data class UniversalGuestCTAandLabelRows(var type: UniversalCTAandLabelRowType,
                                         var guestFeature: UniversalGuestFeatureRow? = null)
