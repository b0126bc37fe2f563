/*
 * Builds the guest screen's feature rows. Each GuestFeature becomes a CALL_TO_ACTION row whose
 * header is the feature's title, and the rows are sorted by that header.
 */
package com.qualetra.onechartpatient.scenes.guest.viewModel

import com.qualetra.onechartpatient.global.models.GuestFeature
import com.qualetra.onechartpatient.global.models.UniversalFeatureType
import com.qualetra.onechartpatient.global.models.UniversalGuestFeatureRow

class GuestUserViewModel{
    companion object{
        fun buildAllRows(): List<UniversalGuestFeatureRow>{
            val universalGuestFeatureRowEmptyList: MutableList<UniversalGuestFeatureRow> = mutableListOf<UniversalGuestFeatureRow>();
            // sortedBy on strings is case-sensitive and stable: "Zeta" sorts before "alpha", and
            // equal titles keep their order from GuestFeature.all().
            val guestFeatureHeaderRows: List<UniversalGuestFeatureRow> = GuestFeature.all().map {
                UniversalGuestFeatureRow(UniversalFeatureType.CALL_TO_ACTION, it, it.title)
            }.sortedBy {
                (it.headerTitle)
            };

            // Either branch returns a new mutable list: the sorted rows, or an empty list when
            // there are no features.
            return if(guestFeatureHeaderRows.isNotEmpty()){
                (universalGuestFeatureRowEmptyList + guestFeatureHeaderRows).toMutableList()
            } else universalGuestFeatureRowEmptyList
        }
    }
}
