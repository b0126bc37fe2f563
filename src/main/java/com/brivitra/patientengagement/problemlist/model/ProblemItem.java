package com.brivitra.patientengagement.problemlist.model;

import com.brivitra.patientengagement.education.model.EducationTitle;
import com.google.gson.annotations.SerializedName;

/**
 * A problem treated in a hospital stay; the principal one is what the patient was admitted for.
 */
public class ProblemItem {
    @SerializedName("Name")
    private String name;
    /**
     * Gson leaves this false when the field is absent.
     */
    @SerializedName("IsPrincipal")
    private boolean principalProblem;
    @SerializedName("Education")
    private EducationTitle education;

    public String getName() {
        return name;
    }

    public boolean isPrincipalProblem() {
        return principalProblem;
    }

    /** The patient education about the problem, when there is some. */
    public EducationTitle getEducation() {
        return education;
    }

    /**
     * True only when the problem has education to link to; getEducation returns null otherwise.
     */
    public boolean hasEducationSource() {
        return education != null;
    }
}
