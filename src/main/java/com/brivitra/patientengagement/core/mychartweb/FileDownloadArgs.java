package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * A file the user chose to download from a portal web page.
 */
public class FileDownloadArgs {
    private final Uri _uri;
    private final String _userAgent;
    private final String _contentDisposition;
    private final String _mimeType;
    private final long _contentLength;

    public FileDownloadArgs(Uri uri, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        _uri = uri;
        _userAgent = userAgent;
        _contentDisposition = contentDisposition;
        _mimeType = mimeType;
        _contentLength = contentLength;
    }

    /**
     * A download of the file into the public Downloads folder, sent with the web view's cookies
     * (the portal session) and user agent, and titled with the organization's portal name.
     */
    public DownloadManager.Request getDownloadRequest(Context context, OrganizationContext organizationContext) {
        // Guessed from the URL, the Content-Disposition header and the MIME type; used both as the
        // title and as the saved file's name.
        String fileName = URLUtil.guessFileName(_uri.toString(), _contentDisposition, _mimeType);
        DownloadManager.Request request = new DownloadManager.Request(_uri);
        request.setMimeType(_mimeType);
        // The download manager fetches the file outside the web view, so the web view's cookies
        // for this URL are added by hand to keep the portal session.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(_uri.toString()));
        request.addRequestHeader("User-Agent", _userAgent);
        request.setTitle(fileName);
        // Without a known organization the request has no description.
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            request.setDescription(organizationContext.getOrganization().getMyChartBrandName());
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the public Downloads folder under the guessed name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        return request;
    }

    long getContentLength() {
        return _contentLength;
    }
}
