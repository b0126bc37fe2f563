/*
 * Refreshes data from linked outside organizations. It can start a loading status request and
 * build the refresh screen's Intent for the screen a refresh starts from. It also builds a pop-up
 * listing the organizations whose data failed to load, such as the list
 * ProviderListViewModel.getH2GErrors returns.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Refreshing the data of linked (external) organizations.
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {
    /** The screen that a refresh is started from. */
    enum CommunityUpdateContext {
        /**
         * getValue returns the lowercase string, for example TESTRESULT gives "testresult", not
         * the constant's name.
         */
        TESTRESULT("testresult"),
        MANAGEMYACCOUNT("managemyaccount"),
        APPOINTMENTS("appointments");

        private final String _value;

        CommunityUpdateContext(String value) {
            _value = value;
        }

        public String getValue() {
            return _value;
        }
    }

    boolean canAsynLoadingExternalData();

    void setFeatureIsCurrentlyCheckingStatus(String featureName);

    void launchCommunityLoadingStatusRequest(Context context);

    Intent getCommunityRefreshActivityIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateContext);

    /**
     * Same signature as the two-argument getH2gErrorPopup of IH2GOrgPopupComponentAPI.
     */
    DialogFragment getH2gErrorPopup(List<PEOrganizationInfo> organizations, String title);
}
