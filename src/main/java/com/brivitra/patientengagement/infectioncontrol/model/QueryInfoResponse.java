/*
 * Envelope whose single QueryInfo field Gson fills from the response's QueryInfo key.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

public class QueryInfoResponse
{
    @SerializedName("QueryInfo")
    private QueryInfo queryInfo;

    public QueryInfo getQueryInfo()
    {
        return queryInfo;
    }
}
