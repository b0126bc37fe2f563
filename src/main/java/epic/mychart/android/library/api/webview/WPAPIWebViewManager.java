/*
 * Turns a page mode and a map of tokens into a signed-in portal URL for the host app's web views.
 * The map entries become Parameter objects, WebLoginTokenRequester asks the server for a token,
 * and the XML reply is parsed into a GetLoginTokenResponse. That response is then wrapped as an
 * IWPMyChartUrlResponse for the callback. The lock methods delegate to WebSessionManager.
 */
package epic.mychart.android.library.api.webview;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginTokenRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Portal web pages shown in the host app's own web views.
 */
public final class WPAPIWebViewManager {

    private WPAPIWebViewManager() {
    }

    public interface IWPMyChartUrlResponse {
        /** True when the URL must be opened by posting {@link #getUriEncodedSsoPostData()}. */
        boolean isSsoPost();

        String getMyChartUrl();

        String getUriEncodedSsoPostData();
    }

    public interface IWPCreateMyChartUrlCallback {
        void onUrlCreated(IWPMyChartUrlResponse response);

        void onUrlCreationFailed(WPError error);
    }

    /** Keeps the web session's jump tokens for this screen until the lock ends. */
    public static void startJumpTokenLaunchLock() {
        WebSessionManager.startJumpTokenLaunchLock();
    }

    public static void endJumpTokenLaunchLock() {
        WebSessionManager.endJumpTokenLaunchLock();
    }

    /**
     * Asks the portal for a signed-in URL of the page for the mode, with the tokens as its
     * parameters.
     */
    public static void createCustomMyChartUrlForMode(final Context context, String mode, Map<String, String> tokens,
                                                     final IWPCreateMyChartUrlCallback callback) {
        List<Parameter> parameters = new ArrayList<>();
        // A null map throws a NullPointerException here, before any request is made; an empty map
        // sends no parameters.
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            parameters.add(new Parameter(token.getKey(), token.getValue()));
        }
        try {
            // The fixed arguments are passed to the requester unchanged. HTTP failures arrive at
            // onFailure, while an IOException thrown by the request call itself is caught below.
            WebLoginTokenRequester.requestLoginToken(null, mode, parameters, true, 0, new WebLoginTokenRequester.LoginTokenListener() {
                @Override
                public void onSuccess(String responseContent, boolean isLogoutToken) {
                    final GetLoginTokenResponse response = XmlParserUtil.parse(responseContent, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                    // A reply that does not parse under the expected root element gives null and
                    // is reported as a generic server error instead of a URL.
                    if (response == null) {
                        callback.onUrlCreationFailed(new WPError(context.getString(R.string.wp_generic_servererror)));
                        return;
                    }
                    // The wrapper reads the parsed fields on each call rather than copying them,
                    // so it stays tied to that parsed object.
                    callback.onUrlCreated(new IWPMyChartUrlResponse() {
                        @Override
                        public boolean isSsoPost() {
                            return response.isSsoPost();
                        }

                        @Override
                        public String getMyChartUrl() {
                            return response.getUrl();
                        }

                        @Override
                        public String getUriEncodedSsoPostData() {
                            return response.getUriEncodedSsoPostData();
                        }
                    });
                }

                @Override
                public void onFailure(HttpResponse response) {
                    callback.onUrlCreationFailed(new WPError(context.getString(R.string.wp_generic_servererror)));
                }
            }, false, "");
        } catch (IOException e) {
            // Only this path uses the exception text as the error message; the other failures use
            // the localized generic server error.
            callback.onUrlCreationFailed(new WPError(e.toString()));
        }
    }
}
