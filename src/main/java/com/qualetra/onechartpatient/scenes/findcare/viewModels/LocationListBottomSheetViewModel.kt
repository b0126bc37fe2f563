/*
 * Holds the location cards for the bottom sheet. setData publishes a list. reset swaps in a new
 * LiveData set to an empty list, so observers must attach to bottomEvent again after reset.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCard

class LocationListBottomSheetViewModel(application: Application) : AndroidViewModel(application) {
    var bottomEvent = MutableLiveData<List<LocationCard>>()
    fun setData(locationList: List<LocationCard>) {
        bottomEvent.value = locationList
    }

    fun reset() {
        bottomEvent = MutableLiveData<List<LocationCard>>()
        bottomEvent.value = listOf()
    }
}
