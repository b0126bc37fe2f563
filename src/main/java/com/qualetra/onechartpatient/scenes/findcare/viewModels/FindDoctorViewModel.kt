/*
 * Builds the row lists for the find-care screens. Two companion builders pick a fixed pair of
 * features by title from every feature category, keeping only those that pass hasAccess.
 * updateViewAllProvider fills the dataCards LiveData for the care team view, and it publishes that
 * list twice: first the header alone, then, when the past-appointment callback returns, the header
 * plus one schedule card for each distinct provider name. navigateToMap moves to the map
 * destination when the view has a navigation controller.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Application
import android.content.Context
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.global.models.UniversalFeatureType
import com.qualetra.onechartpatient.global.network.epic.providers.Epic
import com.orhanobut.logger.Logger

class FindDoctorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Observed list of rows; each assignment replaces the whole list rather than appending to it.
     */
    var dataCards = MutableLiveData<List<UniversalFeatureRow>>()
    lateinit var context: Context

    companion object {
        /**
         * Walks the categories in declaration order. Within each category it keeps the features
         * whose title equals that of FindImmediateCare or ScheduleAppointment and that pass
         * hasAccess, then sorts them by title. Matching is by title, so a feature with the same
         * title in another category is kept too.
         */
        fun buildAllRows(): List<UniversalFeatureRow> {
            var allRows = mutableListOf<UniversalFeatureRow>()
            for (cat in Feature.Category.values()) {
                val sectionFeatures = Feature.all(cat.ordinal).filter {
                    (it.title == Feature.FindImmediateCare.title || it.title == Feature.ScheduleAppointment.title) && it.hasAccess()
                }
                val sectionRows = sectionFeatures.map {
                    UniversalFeatureRow(
                        type = UniversalFeatureType.CALL_TO_ACTION,
                        feature = it
                    )
                }.sortedBy { it.feature?.title }
                // A category with no match adds nothing, and concatenation keeps the rows grouped
                // in category order.
                if (sectionRows.isNotEmpty()) allRows = (allRows + sectionRows).toMutableList()
            }
            return allRows
        }

        /**
         * Does the same walk as buildAllRows but matches FindCareNow and OnDemandVideoVisit. It
         * leaves rows in category order without sorting and labels each row with its category's
         * title.
         */
        fun buildImmediateBottomSheetRows(): List<UniversalFeatureRow> {
            var allRows = mutableListOf<UniversalFeatureRow>()
            for (cat in Feature.Category.values()) {
                val sectionFeatures = Feature.all(cat.ordinal).filter {
                    (it.title == Feature.FindCareNow.title || it.title == Feature.OnDemandVideoVisit.title) && it.hasAccess()
                }
                val sectionRows = sectionFeatures.map {
                    UniversalFeatureRow(
                        type = UniversalFeatureType.CALL_TO_ACTION,
                        feature = it,
                        header = it._category.title
                    )
                }
                if (sectionRows.isNotEmpty()) allRows = (allRows + sectionRows).toMutableList()
            }
            return allRows
        }
    }


    /**
     * Replaces dataCards with the "My Care Team" header, then, once the past appointments arrive,
     * with the header followed by one card for each provider seen, using the application context
     * rather than an activity.
     */
    fun updateViewAllProvider() {
        val context = getApplication<Application>().applicationContext
        // Publishing the header alone first lets the view show it before the network callback
        // arrives.
        dataCards.value = mutableListOf(addHeader(context))
        getPCPCards(context) { cards ->
            dataCards.value = mutableListOf<UniversalFeatureRow>().apply {
                add(addHeader(context))
                addAll(cards)
            }
        }
    }

    // Add a heading to the Care Team view
    private fun addHeader(context: Context): UniversalFeatureRow {
        // The title is a fixed English string, not a string resource.
        return UniversalFeatureRow(
            type = UniversalFeatureType.HEADER,
            feature = Feature.ScheduleAppointment,
            header = "My Care Team"
        )
    }

    fun navigateToMap(view: View) {
        // Does nothing when the view has no navigation controller.
        view.findNavController?.let {
            it.navigate(R.id.map_fragment)
        }
    }

    /**
     * The last 20 appointments give the care team: one schedule card for each provider, headed by
     * the provider's name, in the order first seen.
     */
    private fun getPCPCards(context: Context, completionHandler: (List<UniversalFeatureRow>) -> Unit) {
        Epic.getPastAppointments(20) {
            Logger.i("Data response::::", it)
            // Missing appointment or department lists count as empty, and providers without a name
            // are dropped. Example: appointments whose providers are [A, B] and [A] give two
            // cards, A then B.
            val providers = it.appointments.orEmpty()
                .flatMap { appointment -> appointment.providerDepartments.orEmpty() }
                .mapNotNull { providerDepartment -> providerDepartment.provider?.name }
                .distinct()
            completionHandler(providers.map { name ->
                UniversalFeatureRow(
                    type = UniversalFeatureType.CALL_TO_ACTION,
                    feature = Feature.ScheduleAppointment,
                    header = name
                )
            })
        }
    }

}
