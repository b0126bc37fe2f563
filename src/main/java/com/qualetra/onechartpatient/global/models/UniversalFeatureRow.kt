package com.qualetra.onechartpatient.global.models

/**
 * One row of a feature list: a header (headerTitle) or a feature; a call-to-action row may carry a
 * header shown above its feature.
 */
class UniversalFeatureRow(
    val type: UniversalFeatureType,
    val feature: Feature? = null,
    header: String? = null
) {
    /**
     * This is null for a feature row and for a call-to-action row without a header.
     */
    val headerTitle: String? = header
}
