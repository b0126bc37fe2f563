/*
 * Builds a GetMyChartLoginTokenRequest XML body from the page mode, organization, session flags,
 * redirect path and parameters. It posts the body to the getMyChartLoginToken service in the 2014
 * service namespace through a CustomAsyncTask. The reply text, or the failed HTTP response, goes
 * to the caller's LoginTokenListener. The class has only static members and cannot be
 * instantiated.
 */
package epic.mychart.android.library.webapp;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the portal for a one-time signed-in URL of a page (its mode), so that a web view opens it
 * within the user's session.
 */
public final class WebLoginTokenRequester {

    public interface LoginTokenListener {
        /** The portal's GetMyChartLoginTokenResponse. */
        void onSuccess(String responseContent, boolean isLogoutToken);

        void onFailure(HttpResponse response);
    }

    private WebLoginTokenRequester() {
    }

    /** A signed-in URL can be had while the user is signed in. */
    public static boolean isAvailable() {
        return BinaryUtil.isLoggedIn();
    }

    /** The headers of a page load in a web view; none are added. */
    public static Map<String, String> getRequestHeaders() {
        return new HashMap<>();
    }

    public static void requestLoginToken(Object owner, String mode, List<Parameter> parameters, boolean useMyChartLogin, int orgId,
                                         final LoginTokenListener listener, boolean forceNewSession, String redirectPath) throws IOException {
        XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);
        xml.startDocument();
        xml.startTag("GetMyChartLoginTokenRequest");
        xml.writeElement("Mode", mode);
        xml.writeElement("OrgId", Integer.toString(orgId));
        xml.writeElement("UseMyChartLogin", Boolean.toString(useMyChartLogin));
        xml.writeElement("ForceNewSession", Boolean.toString(forceNewSession));
        xml.writeElement("RedirectPath", redirectPath);
        xml.startTag("Parameters");
        // A null parameter list still writes an empty Parameters element, so the body always
        // contains one.
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                xml.startTag("Parameter");
                xml.writeElement("Name", parameter.getName());
                xml.writeElement("Value", parameter.getValue());
                // Each parameter becomes one Parameter element with a Name and a Value child, in
                // list order.
                xml.endTag("Parameter");
            }
        }
        xml.endTag("Parameters");
        xml.endTag("GetMyChartLoginTokenRequest");
        xml.endDocument();

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // isLogoutToken is true only when mode is exactly "logout", case included. A null
                // mode gives false rather than throwing.
                listener.onSuccess(result, "logout".equals(mode));
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        // The task gets the same namespace the XmlBuilder was created with, so the body and the
        // call agree.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.executePost("getMyChartLoginToken", xml.toString());
    }
}
