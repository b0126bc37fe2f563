package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

/**
 * A one-time login to the portal's web site: a URL to load, or (single sign-on) to post the given
 * form data to.
 */
public class GetLoginTokenResponse {
    /**
     * Gson fills these fields from the JSON keys named here; the fields can be renamed, the keys
     * cannot.
     */
    @SerializedName("RedirectURL")
    private String _redirectURL;
    @SerializedName("IsSSOPost")
    private boolean _isSSOPost;
    @SerializedName("SSOPostData")
    private String _uriEncodedSsoPostData;

    public String getRedirectURL() {
        return _redirectURL;
    }

    public boolean isSSOPost() {
        return _isSSOPost;
    }

    /** The form data to post, URI-encoded (name=value&...). */
    public String getUriEncodedSsoPostData() {
        // A missing value becomes "", so the caller posts an empty body instead of failing on
        // getBytes.
        return _uriEncodedSsoPostData == null ? "" : _uriEncodedSsoPostData;
    }
}
