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

    var dataCards = MutableLiveData<List<UniversalFeatureRow>>()
    lateinit var context: Context

    companion object {
        fun buildAllRows(): List<UniversalFeatureRow> {
            var allRows = mutableListOf<UniversalFeatureRow>()
            for (cat in Feature.Category.values()) {
                // Only two features pass this filter, matched by title, and each must also pass
                // hasAccess; a category with neither contributes nothing.
                val sectionFeatures = Feature.all(cat.ordinal).filter {
                    (it.title == Feature.FindImmediateCare.title || it.title == Feature.ScheduleAppointment.title) && it.hasAccess()
                }
                val sectionRows = sectionFeatures.map {
                    UniversalFeatureRow(
                        rowType = UniversalFeatureType.CALL_TO_ACTION,
                        feature = it
                    )
                }.sortedBy { it.feature?.title }
                // Empty categories are skipped, so the result can be an empty list when the user
                // has access to neither feature.
                if (sectionRows.isNotEmpty()) allRows = (allRows + sectionRows).toMutableList()
            }
            return allRows
        }

        /**
         * Rows for the immediate-care bottom sheet: only the care-now and on-demand video
         * features, each labelled with its own category title as the header.
         */
        fun buildImmediateBottomSheetRows(): List<UniversalFeatureRow> {
            var allRows = mutableListOf<UniversalFeatureRow>()
            for (cat in Feature.Category.values()) {
                val sectionFeatures = Feature.all(cat.ordinal).filter {
                    (it.title == Feature.FindCareNow.title || it.title == Feature.OnDemandVideoVisit.title) && it.hasAccess()
                }
                // These rows are left in the order Feature.all returns them; unlike buildAllRows,
                // there is no sort.
                val sectionRows = sectionFeatures.map {
                    UniversalFeatureRow(
                        rowType = UniversalFeatureType.CALL_TO_ACTION,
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
     * Replaces dataCards with the "My Care Team" header followed by the primary care rows, using
     * the application context rather than an activity.
     */
    fun updateViewAllProvider() {
        val context = getApplication<Application>().applicationContext
        dataCards.value = mutableListOf<UniversalFeatureRow>().apply {
            add(addHeader(context))
            addAll(getPCPCards(context))
        }
    }

    // Add a heading to the Care Team view
    private fun addHeader(context: Context): UniversalFeatureRow {
        return UniversalFeatureRow(
            rowType = UniversalFeatureType.HEADER,
            feature = Feature.ScheduleAppointment,
            header = "My Care Team"
        )
    }

    private fun navigateToMap(view: View) {
        view.findNavController?.let {
            it.navigate(R.id.map_fragment)
        }
    }

    /**
     * The appointment request passes a limit of 20, and its callback only logs the response; the
     * returned list is whatever is in cards when this method returns.
     */
    private fun getPCPCards(context: Context): List<UniversalFeatureRow> {
        val cards = mutableListOf<UniversalFeatureRow>()

        Epic.getPastAppointments(20) {
            Logger.i("Data response::::", it)
        }

        return cards
    }

}
