package com.qualetra.onechartpatient.global.models

/**
 * Row kinds of the feature lists; the ordinal is the RecyclerView view type.
 */
enum class UniversalFeatureType {
    /**
     * Reordering or inserting entries renumbers the view types.
     */
    HEADER,
    CALL_TO_ACTION,
    ACTION_FEATURE,
    ACTIVITY
}
