/*
 * Holds the insurance card title, read once at construction from string resources through the
 * supplied Context; it carries no doctor data.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.R

data class FindDoctorInsuranceDetailCard(

        var context: Context
){
        var title = ""

        init {

                if(context != null){

                        title = context.getString(R.string.doctor_insurance_card_text)
                }

        }


}
