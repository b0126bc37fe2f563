package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal page URL for a mode, within the current web session, and the hosts it may use.
 */
public class GetMyChartUrlResponse {
    @SerializedName("RedirectURL")
    private String _redirectURL;
    @SerializedName("AllowedHosts")
    private List<String> _allowedHosts;

    public String getRedirectURL() {
        return _redirectURL;
    }

    public List<String> getAllowedHosts() {
        // A missing list gives a new empty list each call; it is not stored, so changes to it are
        // lost.
        return _allowedHosts == null ? new ArrayList<String>() : _allowedHosts;
    }
}
