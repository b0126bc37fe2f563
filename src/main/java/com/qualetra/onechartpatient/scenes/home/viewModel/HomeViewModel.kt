/*
 * Builds a flat list of action rows by walking every Feature category in declaration order,
 * keeping only five features picked by title, dropping any whose hasAccess check fails, and
 * appending the survivors in order.
 */
package com.qualetra.onechartpatient.scenes.home.viewModel

import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.global.models.UniversalFeatureType

class HomeViewModel {
    companion object {
        fun buildAllRows() : MutableList<UniversalFeatureRow> {
            var allRows = mutableListOf<UniversalFeatureRow>()
            for(category in Feature.Category.values()){
                // Matching is by title, so any feature sharing one of these five titles passes in
                // every category that lists it.
                val categoryRows = Feature.all(category.ordinal).filter {
                    (it.title == Feature.ViewCovidVaccineStatus.title) || (it.title == Feature.ViewAppointments.title) || (it.title == Feature.MessageCenter.title) || (it.title == Feature.TestResult.title) || (it.title == Feature.Medication.title)
                }.filter {
                    it.hasAccess()
                }.map{
                    UniversalFeatureRow(UniversalFeatureType.ACTION_FEATURE, it)
                }
                if(categoryRows.isNotEmpty()){
                    // Empty categories add nothing, so if access is denied everywhere the result
                    // is an empty list.
                    allRows = (allRows + categoryRows).toMutableList()
                }
            }
            return allRows
        }
    }
}
