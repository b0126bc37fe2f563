/*
 * Exposes a doctor's treatment list for a services card, copied once at construction from the
 * doctor's treatments.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse

data class FindDoctorServiceDetailCard(

        private val serviceDetal: FindADoctorSearchResponse.Doctor,
        var context: Context
){

        /**
         * Stays an empty list when treatments are null or empty, so a doctor without treatments
         * gives an empty list rather than null.
         */
        var serviceist: List<FindADoctorSearchResponse.Doctor.Treatment>? = emptyList()

        init{

                if( serviceDetal !=null ){

                        if(!serviceDetal.treatments.isNullOrEmpty()){
                                serviceist = serviceDetal.treatments

                        }
                }


        }

}
