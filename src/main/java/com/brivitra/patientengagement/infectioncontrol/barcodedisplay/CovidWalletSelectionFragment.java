/*
 * Onboarding host that builds a three-page pager for exporting COVID records to a health wallet:
 * an intro page, the wallet-required page, and a selection page. newInstance stores the user
 * context, the available record types, the vaccine and test-result organizations and the status.
 * onCreate restores them, and addFragmentsToViewPager creates the pages and wires each one to the
 * onboarding view. When the superclass does not handle back, back navigation dismisses the pager,
 * and every dismissal deletes temporary external files first.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;

import java.util.ArrayList;
import java.util.HashSet;

public class CovidWalletSelectionFragment extends OnboardingHostFragment {

    private static final String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS";

    private HashSet<InfectionControlHelper.CovidRecordType> healthCards;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    private InfectionControlStatus covidStatus;

    public static CovidWalletSelectionFragment newInstance(PatientContext patientContext, HashSet<InfectionControlHelper.CovidRecordType> availableHealthCards, PEOrganizationInfo vaccineOrg, PEOrganizationInfo testResultOrg, InfectionControlStatus covidStatus) {
        CovidWalletSelectionFragment fragment = new CovidWalletSelectionFragment();
        Bundle bundle = new Bundle();
        // Stored under a literal key rather than a class constant; the pages below cast the
        // inherited _userContext field to PatientContext.
        bundle.putParcelable("ONBOARDING.KEY_USER_CONTEXT", patientContext);
        bundle.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, availableHealthCards);
        bundle.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        bundle.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        bundle.putSerializable(KEY_COVID_STATUS, covidStatus);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vaccine organization key gates all four reads. If it is absent the fields stay null
        // and covidStatus is dereferenced when the pages are built, so the fragment should come
        // from newInstance.
        if (getArguments() != null && getArguments().containsKey(KEY_VACCINE_ORG)) {
            vaccineOrg = getArguments().getParcelable(KEY_VACCINE_ORG);
            testResultOrg = getArguments().getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (InfectionControlStatus) getArguments().getSerializable(KEY_COVID_STATUS);
            // Unchecked cast of the stored Serializable back to the set of record types that
            // newInstance stored.
            healthCards = (HashSet<InfectionControlHelper.CovidRecordType>) getArguments().getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
        }
    }

    @Override
    protected void addFragmentsToViewPager(OnboardingView onboardingView) {
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        // The first page is wired with setListener and setComponentHost, while the other two pages
        // use setPageListener.
        OnboardingPageFragment fragment = PreloginOnboardingFragment.newInstance((PatientContext) _userContext, true, false);
        fragment.setListener(onboardingView);
        fragment.setComponentHost(_componentHost);
        fragmentList.add(fragment);

        // Middle page: back is allowed, it is not the last page, and it gets the wallet link
        // carried by the status.
        CovidWalletRequiredFragment walletRequiredFragment = CovidWalletRequiredFragment.newInstance((PatientContext) _userContext, true, false, covidStatus.getHealthWalletLink());
        walletRequiredFragment.setPageListener(onboardingView);
        fragmentList.add(walletRequiredFragment);

        // Final page, flagged as last, which receives every value restored in onCreate.
        CovidWalletSelectionFragment2 selectionFragment = CovidWalletSelectionFragment2.newInstance((PatientContext) _userContext, true, true, healthCards, vaccineOrg, testResultOrg, covidStatus);
        selectionFragment.setPageListener(onboardingView);
        fragmentList.add(selectionFragment);

        // The order of the list is the order of the pages in the pager.
        onboardingView.setAdapterFragmentList(fragmentList);
    }

    @Override
    public boolean handleBackNavigation() {
        // When the superclass does not consume back, the pager is dismissed as not completed. The
        // method always returns true, so back never passes beyond this host.
        if(!super.handleBackNavigation())
        {
            _onboardingView.dismissPager(false);
        }
        return true;
    }

    @Override
    public void onboardingDismissed(boolean completed) {
        // Temporary external files are deleted on every dismissal, completed or not, before the
        // superclass handles it.
        FileUtil.deleteExternalFiles(getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY);
        super.onboardingDismissed(completed);
    }
}
