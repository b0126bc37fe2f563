/*
 * Two kinds of call-to-action and label row: hours, or icon header.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

enum class UniversalCTAandLabelRowType {
    HOURS,
    CALL_TO_ACTION_ICON_HEADER
}
