/*
 * Passes the last chosen filter button to observers through bottomEvent. setData must be called on
 * the main thread.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton

class BottomSheetViewModel(application: Application):AndroidViewModel(application){

    var bottomEvent = MutableLiveData<FilterButton>()


    fun setData(filterButton: FilterButton){
        bottomEvent.value = filterButton
    }

    /**
     * Swaps in a new empty LiveData, so observers of the old one stop getting events and must
     * observe again.
     */
    fun reset(){
        bottomEvent =  MutableLiveData()
    }
}
