package com.qualetra.onechartpatient.global.viewModels

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import epic.mychart.android.library.api.shared.IWPPerson
import epic.mychart.android.library.api.shared.WPAPIPersonManager

/*
    Our ViewModel is how we keep the patient data.
 */

class DataViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Action string for the broadcast sent by invalidateData; receivers must register for this
         * exact value.
         */
        const val DATA_INVALIDATED = "DataViewModel.Data_Invalidated"

        // Static method to be called to broadcast that all data should be refreshed
        fun invalidateData(activity: Activity) =
            activity.sendBroadcast(Intent(DATA_INVALIDATED))
    }

    // We use our ViewModel to keep track of the initial and current Patient.
    var initialPatient : MutableLiveData<IWPPerson?> = MutableLiveData()
    var currentPatient : MutableLiveData<IWPPerson?> = MutableLiveData()

    // This method can be called to query the latest State of the data.  Right now it only queries
    // the 'current' patient from the Epic SDK.
    fun update() {
        // The first call that finds no initial patient records it and mirrors it into the current
        // patient; later calls only move the current patient, so the initial one is kept as the
        // first person seen.
        if(initialPatient.value == null) {
        initialPatient.value = WPAPIPersonManager.getCurrentPerson()
        currentPatient.value = initialPatient.value
    } else {
        currentPatient.value = WPAPIPersonManager.getCurrentPerson()
    }
}}
