/*
 * Wraps each search result in a LocationCard, in response order, and every card receives the same
 * buttonData list, which starts empty.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement

import java.io.Serializable

data class LocationListBottomSheet(
    var response : Array<FindALocationSearchResponseElement>?
) :Serializable{

    var location: MutableList<LocationCard> = mutableListOf()
    var buttonData: MutableList<FindCareRow> = mutableListOf()
    init {



        // A null response leaves location empty.
        val dataHelper= response?.map{
              location.add(LocationCard(it,buttonData))
        }

    }
}
