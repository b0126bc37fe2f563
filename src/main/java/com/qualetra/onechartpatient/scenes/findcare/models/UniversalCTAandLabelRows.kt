/*
 * Pairs a row type with an optional feature row and an optional array of hours; both default to
 * null.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import com.qualetra.onechartpatient.global.models.UniversalFeatureRow

data class UniversalCTAandLabelRows(var type: UniversalCTAandLabelRowType, var feature: UniversalFeatureRow? = null,
                                    var record: Array<ImmediateCareHour>? = null)
