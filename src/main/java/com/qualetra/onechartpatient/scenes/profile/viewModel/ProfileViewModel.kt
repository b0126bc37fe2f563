/*
 * Builds the profile menu rows. It walks the categories in declaration order and keeps only
 * features whose titles are in a fixed list of five and that the user can access. These are
 * appended as activity rows, with no headers, so all categories merge into one flat list.
 */
package com.qualetra.onechartpatient.scenes.profile.viewModel

import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.global.models.UniversalFeatureType

class ProfileViewModel {
    companion object {
        fun buildAllRows(): List<UniversalFeatureRow> {
            var returnList: List<UniversalFeatureRow> = listOf()

            for (category in Feature.Category.values()) {
                val allFeaturesFromCategory = Feature.all(category.ordinal)

                var featuresFromCategoryInProfile: MutableList<Feature> = mutableListOf()
                // Matching is by title, and rows follow the order Feature.all returns rather than
                // this list's order.
                val featuresInProfile = listOf(Feature.ProxyChange.title, Feature.Setting.title, Feature.Personalize.title, Feature.GetHelp.title, Feature.LogOut.title)

                for (feature in allFeaturesFromCategory) {
                    // A feature must pass both checks; for example, a listed feature without
                    // access is left out.
                    if (featuresInProfile.contains(feature.title) && feature.hasAccess()) {
                        featuresFromCategoryInProfile.add(feature)
                    }
                }

                val universalFeatureRows = featuresFromCategoryInProfile.map {
                    UniversalFeatureRow(
                        type = UniversalFeatureType.ACTIVITY,
                        feature = it,
                    )
                }

                if (universalFeatureRows.isNotEmpty()) {
                    returnList += universalFeatureRows
                }
            }

            return returnList
        }
    }
}
