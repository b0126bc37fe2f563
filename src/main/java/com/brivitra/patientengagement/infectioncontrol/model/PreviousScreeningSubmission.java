/*
 * Represents one past screening answer from the status payload, exposing its answer date, its
 * scored and non-scored status, and its link.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A previous screening answer submission
 */
public class PreviousScreeningSubmission implements Serializable
{
    @SerializedName("AnswerID")
    private String answerId;
    @SerializedName("AnswerDateISO")
    private String answerDateIso;
    @SerializedName("ScreeningStatus")
    private ScreeningStatus screeningStatus;
    @SerializedName("NonScoredScreeningStatus")
    private NonScoredScreeningStatus nonScoredScreeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;

    /**
     * Parses the ISO string through DateUtil on each call instead of storing a Date.
     */
    public Date getAnswerDate()
    {
        return DateUtil.getDateFromServerDateFormat(answerDateIso);
    }

    /**
     * A missing non-scored status becomes ScreenedError, so this getter never returns null, unlike
     * getScreeningStatus.
     */
    public NonScoredScreeningStatus getNonScoredScreeningStatus()
    {
        return (nonScoredScreeningStatus != null) ? nonScoredScreeningStatus : NonScoredScreeningStatus.ScreenedError;
    }

    public String getScreeningEpicHttp()
    {
        return screeningEpicHttp;
    }

    /**
     * May be null when the JSON lacks the key or holds a code that no constant names.
     */
    public ScreeningStatus getScreeningStatus()
    {
        return screeningStatus;
    }
}
