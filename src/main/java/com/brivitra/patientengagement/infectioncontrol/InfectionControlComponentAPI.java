/*
 * Decides whether a patient may see COVID status and builds the fragments and widgets that show
 * it. hasAccessForCovidStatus is the base check, and the health wallet check, the prelogin check
 * and both fragment factories build on its result, so a change to it changes all of them.
 * canAnyPatientAccessCovidStatusAndHealthWallet looks up a PatientContext for each of the user's
 * patients through ContextProvider. The prelogin check adds proxy and feature conditions on top of
 * the base check. Each widget factory creates a PreloginCovidStatusWidget and starts it with an
 * InfectionControlViewModel scoped to the given fragment or activity.
 */
package com.brivitra.patientengagement.infectioncontrol;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidOnboardingFragment;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlViewModel;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusWidget;

import java.util.List;

/**
 * <p>
 * The implementation of the Infection Control component API.
 */

public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {
    @Override
    public boolean canAnyPatientAccessCovidStatusAndHealthWallet(UserContext userContext) {
        List<IPEPatient> patients = userContext.getPatients();
        IPEOrganization organization = userContext.getOrganization();
        IPEUser user = userContext.getUser();
        // If the patient list is null or empty, or the organization or user is missing, no
        // contexts are looked up and the method returns false.
        if (patients != null && patients.size() != 0 && organization != null && user != null) {
            for (IPEPatient patient : patients) {
                // A context is looked up for each patient, and a patient whose context is null is
                // skipped.
                PatientContext patientContext = ContextProvider.get().getContext(organization, user, patient);
                if (patientContext != null) {
                    // Returns true at the first patient that passes the base COVID check and also
                    // holds COVIDHEALTHWALLET. For example, with two patients where only the
                    // second holds that point, the loop returns true on the second.
                    if (hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED
                            && patientContext.getPatient() != null && patientContext.getPatient().hasSecurityPoint("COVIDHEALTHWALLET")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public ComponentAccessResult hasAccessForCovidStatus(PatientContext patientContext) {
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();
        if (patient != null && organization != null) {
            // When COVID_STATUS_ALWAYS_ON is available, both the COVID_STATUS feature check and
            // the deny point are bypassed, so any patient whose organization is present is
            // allowed.
            if (!organization.isFeatureAvailable(SupportedFeature.COVID_STATUS_ALWAYS_ON)) {
                if (!organization.isFeatureAvailable(SupportedFeature.COVID_STATUS)) {
                    return ComponentAccessResult.MISSING_SERVER_UPDATE;
                }
                // Holding this point blocks access, which is the opposite of the health wallet
                // point that grants it.
                if (patient.hasSecurityPoint("DENYINFECTIOUSDISEASESTATUS")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            }
            return ComponentAccessResult.ACCESS_ALLOWED;
        }

        // A missing patient or organization is reported as NOT_AUTHENTICATED.
        return ComponentAccessResult.NOT_AUTHENTICATED;
    }

    @Override
    public ComponentAccessResult hasAccessForPreloginCovidStatus(PatientContext patientContext) {
        // The checks run in a fixed order: base check, then proxy, then the PRELOGIN_COVID_STATUS
        // feature. The caller gets the first failure unchanged.
        ComponentAccessResult accessResult = hasAccessForCovidStatus(patientContext);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return accessResult;
        } else if (patientContext.isPatientProxy()) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment makeCovidPreloginOnboardingFragment(PatientContext patientContext) {
        // Returns null rather than a fragment when the context is missing or access is not
        // allowed, so callers must handle null.
        if (patientContext != null
                && hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return CovidOnboardingFragment.newInstance(patientContext);
        } else {
            return null;
        }
    }

    @Override
    public Fragment makeCovidStatusFragment(PatientContext patientContext, String orgName) {
        // Uses the same gate as the onboarding fragment, and orgName is passed through to the
        // fragment unchanged.
        if (patientContext != null
                && hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return CovidStatusFragment.newInstance(patientContext, orgName);
        } else {
            return null;
        }
    }

    @Override
    public View makePreloginCovidStatusWidget(Context context, Fragment fragment, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        PreloginCovidStatusWidget view = new PreloginCovidStatusWidget(context);
        // The view model is scoped to the fragment, so widgets started on the same fragment share
        // one InfectionControlViewModel instance.
        view.start(fragment, ViewModelProviders.of(fragment).get(InfectionControlViewModel.class), phonebookEntry, theme);
        return view;
    }

    @Override
    public View makePreloginCovidStatusWidget(Context context, FragmentActivity fragmentActivity, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        PreloginCovidStatusWidget view = new PreloginCovidStatusWidget(context);
        // This activity-scoped variant shares the view model with everything else that uses the
        // same activity's store.
        view.start(fragmentActivity, ViewModelProviders.of(fragmentActivity).get(InfectionControlViewModel.class), phonebookEntry, theme);
        return view;
    }
}
