/*
 * An onboarding page that confirms pre-login access to infection-control data, listing what is
 * shared and warning what to do about a lost device. onCreateView finds the views, takes its page
 * listener from a parent OnboardingHostFragment if none was set, then runs initView, which loads
 * the arguments, fills the text, applies the theme and hides the tests row without lab access. It
 * then sets up the navigation control, whose back, next and action taps come back through the
 * listener methods here and are forwarded to the page listener. The protected getters and
 * applyTheme let subclasses change button texts, primary button type and theming.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;

public class PreloginConfirmationFragment extends Fragment implements IOnboardingNavigationListener {

    /**
     * Defaults used when the fragment has no arguments; loadArguments overwrites both from the
     * Bundle.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;

    private PatientContext patientContext;
    private IOnboardingPageFragmentListener pageListener;

    private View rootView;
    private TextView overviewTitle;
    private TextView overviewText;
    private TextView testsItem;
    private TextView vaccsItem;
    private TextView demographicsItem;
    private TextView lostDeviceText;
    private OnboardingNavigationControlView navigationControl;
    private LinearLayout testsRow;

    /**
     * Keys written here must match those read in loadArguments.
     */
    public static PreloginConfirmationFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
        PreloginConfirmationFragment fragment = new PreloginConfirmationFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("Onboarding_PatientContext", patientContext);
        bundle.putBoolean("Onboarding_CanGoBack", canGoBack);
        bundle.putBoolean("Onboarding_IsLast", isLast);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A non-blank result makes onCreateView title and show the action button; a subclass returning
     * a blank string keeps it hidden.
     */
    protected String getEnableButtonText(){
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_enable_button);

    }

    @Override
    public void playTapped() {
    }

    /**
     * Child classes should override this method to apply a custom theme.
     * By default, this will just apply Organization themes.
     * @param rootView - the root page View
     */
    protected void applyTheme(View rootView) {
        // Needs overviewTitle, so it must run after the view lookups in onCreateView; with no
        // organization or no theme the layout's own colors stay.
        if ((patientContext != null) && (patientContext.getOrganization() != null)) {
            IPETheme orgTheme = patientContext.getOrganization().getTheme();
            if (orgTheme == null) {
                return;
            }
            rootView.setBackgroundColor(orgTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            overviewTitle.setTextColor(orgTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void attachComponentHost(IComponentHost componentHost) {
    }

    public void setPageListener(IOnboardingPageFragmentListener onboardingPageFragmentListener) {
        pageListener = onboardingPageFragmentListener;
    }

    /**
     * The action button closes the pager with true, while next on the last page closes it with
     * false.
     */
    @Override
    public void actionTapped() {
        if(pageListener != null){
            pageListener.dismissPager(true);
        }
    }

    /**
     * Runs on every view creation through initView, so the fields are always refreshed from the
     * arguments.
     */
    public void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            this.patientContext = args.getParcelable("Onboarding_PatientContext");
            this.canGoBack = args.getBoolean("Onboarding_CanGoBack");
            this.isLast = args.getBoolean("Onboarding_IsLast");
        }
    }

    /**
     * Order matters: populateText and applyTheme write to views found in onCreateView, and
     * applyTheme and the lab check read patientContext, which loadArguments sets first.
     */
    public void initView(View rootView) {
        loadArguments();
        populateText();
        applyTheme(rootView);
        if (!InfectionControlHelper.hasLabDetailsAccess(patientContext)) {
            testsRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void backTapped() {
        if(pageListener != null){
            pageListener.back();
        }
    }

    protected String getDeclineButtonText() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_decline_button);
    }

    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    /**
     * Without a page listener, tapping next has no effect.
     */
    @Override
    public void nextTapped() {
        if(pageListener != null){
            if(isLast){
                pageListener.dismissPager(false);
            } else {
                pageListener.next();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_prelogin_confirmation, container, false);
        testsRow = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_tests_row);
        overviewTitle = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_title);
        overviewText = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_text);
        testsItem = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_tests);
        vaccsItem = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_vaccs);
        demographicsItem = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_demographics);
        lostDeviceText = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_lost_text);
        navigationControl = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_control);

        // A listener given earlier through setPageListener wins; only otherwise is the parent host
        // asked for one.
        if((pageListener == null) && (getParentFragment() instanceof OnboardingHostFragment)){
            setPageListener(((OnboardingHostFragment)getParentFragment()).getOnboardingPageListener());
        }

        initView(rootView);

        // Called after initView so the control receives the patientContext loaded from the
        // arguments.
        navigationControl.setUpContent(patientContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());
        // On the last page the next button is relabeled with the decline text.
        if(isLast) {
            navigationControl.setNextTitle(getDeclineButtonText());
        }
        // The next/decline button is always styled as tertiary, whatever its label.
        navigationControl.setNextButtonStyle(ActionButton.ButtonStyle.TERTIARY);
        if(!canGoBack) {
            navigationControl.hideBack();
        }

        if(!StringUtils.isNullOrWhiteSpace(getEnableButtonText())) {
            navigationControl.setActionTitle(getEnableButtonText());
            navigationControl.showAction();
        }

        return rootView;
    }

    protected void populateText() {
        overviewTitle.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_title);
        overviewText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_intro_text);
        testsItem.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_tests_item);
        vaccsItem.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_vaccs_item);
        demographicsItem.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_demo_item);

        String unlinkWarningString = getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_mobile_unlink);
        // The organization here comes from ContextProvider, not from patientContext; when it is
        // missing the lost-device text keeps whatever the layout defines.
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if(organizationContext != null && organizationContext.getOrganization() != null) {
            String covidActivityTitle = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);
            String shareRecordString = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SHARE_MY_RECORD);
            CharacterStyle bold = new StyleSpan(Typeface.BOLD);

            // Each string gets its own style object: the same span instance can only be attached
            // once in a Spannable, so CharacterStyle.wrap makes distinct wrappers around the same
            // bold style.
            CharacterStyle[] tests = {bold};
            CharacterStyle[] vaccs = {CharacterStyle.wrap(bold)};
            CharacterStyle[] proxy = {CharacterStyle.wrap(CharacterStyle.wrap(bold))};

            // The three style arrays line up by index with the three strings below: unlink warning
            // with tests, activity title with vaccs, share-record string with proxy.
            CharacterStyle[][] formatArgs = {tests, vaccs, proxy};

            CharSequence formattedLost = UiUtil.formatStrings(getContext(), new String[] {unlinkWarningString, covidActivityTitle, shareRecordString}, R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_text, formatArgs);

            lostDeviceText.setText(formattedLost);
        }
        // Asks for a new layout pass because the text set above can change the views' sizes.
        rootView.requestLayout();
    }
}
