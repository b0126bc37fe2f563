package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The portal's answer with the patient's education titles.
 */
public class EducationTitleList {
    /**
     * Null when the answer has no Titles field.
     */
    @SerializedName("Titles")
    private List<EducationTitle> titles;

    public List<EducationTitle> getTitles() {
        return titles;
    }
}
