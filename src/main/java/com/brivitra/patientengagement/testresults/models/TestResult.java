package com.brivitra.patientengagement.testresults.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A test result: what was tested, when, whether it is out of range, and why it cannot be opened
 * when it cannot.
 */
public class TestResult {
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Date")
    private Date date;
    /**
     * False when the field is absent.
     */
    @SerializedName("IsAbnormal")
    private boolean abnormal;
    @SerializedName("OrderCSN")
    private String orderCsn;
    /**
     * When this is not blank, the result cannot be opened and this text is shown instead.
     */
    @SerializedName("ErrorMessage")
    private String errorMessage;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public boolean isAbnormal() {
        return abnormal;
    }

    public String getOrderCsn() {
        return orderCsn;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
