/*
 * Document id and generation state for the vaccine PDF; the initializers make a missing key read
 * as an empty id and DocumentNotGenerated rather than null.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VaccinePdfInfo implements Serializable
{
    @SerializedName("DocumentID")
    private String documentId = "";
    @SerializedName("DocumentStatus")
    private DocumentStatus documentStatus = DocumentStatus.DocumentNotGenerated;

    public String getDocumentId()
    {
        return documentId;
    }

    public DocumentStatus getDocumentStatus()
    {
        return documentStatus;
    }
}
