/*
 * Builds the flat row list for a searchable feature menu. For each feature category, in
 * declaration order, it wraps the category's features as activity rows and narrows them by an
 * optional title search. It then drops three features matched by title, plus any feature the user
 * cannot access, and emits a header row followed by the remaining rows sorted by title. A category
 * left empty gets no header.
 */
package com.qualetra.onechartpatient.scenes.more.viewModels

import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.global.models.UniversalFeatureType

class MoreViewModel {
    companion object {
        fun buildAllRows(queryString: String?): List<UniversalFeatureRow> {
            var returnList: List<UniversalFeatureRow> = listOf()

            for (category in Feature.Category.values()) {
                val allFeaturesFromCategory = Feature.all(category.ordinal)

                var rowsForCategory = allFeaturesFromCategory.map {
                    UniversalFeatureRow(
                        type = UniversalFeatureType.ACTIVITY,
                        feature = it,
                    )
                }

                // A null or empty query skips this filter, so every feature stays; with query
                // "lab", a title "Lab Results" still matches because case is ignored.
                if (queryString != null && !queryString.isEmpty()) {
                    rowsForCategory = rowsForCategory.filter {
                        it.feature!!.title.contains(
                            queryString,
                            ignoreCase = true
                        )
                    }
                }

                // Exclusion compares titles, not identities, so any feature sharing one of these
                // three titles is dropped as well.
                rowsForCategory = rowsForCategory.filter { feature ->
                    feature.feature?.title != Feature.LogOut.title &&
                            feature.feature?.title != Feature.GetHelp.title && feature.feature?.title != Feature.FindImmediateCare.title && feature.feature!!.hasAccess()
                }

                if (rowsForCategory.isNotEmpty()) {
                    returnList += UniversalFeatureRow(
                        UniversalFeatureType.HEADER,
                        header = category.title
                    )
                    returnList += rowsForCategory.sortedBy { it.feature?.title }
                }
            }

            return returnList
        }
    }
}
