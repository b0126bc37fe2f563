/*
 * Envelope whose one VaccinePdfInfo field Gson fills; the field stays null when the response lacks
 * that key.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VaccinePdfResponse implements Serializable
{
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    public VaccinePdfInfo getVaccinePdfInfo()
    {
        return vaccinePdfInfo;
    }
}
