/*
 * One onboarding page explaining that a health wallet is required, with an optional external link
 * described by a ResourceLink. newInstance stores the patient context, the can-go-back and is-last
 * flags, and the link in the arguments. onCreateView inflates and finds the views, takes the
 * parent host's page listener if none was set, and runs loadContent to read arguments, bind texts,
 * apply the theme and bind the link. It then configures the navigation control. The navigation
 * callbacks forward next, back or dismiss to the page listener.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.ResourceLink;

public class CovidWalletRequiredFragment extends Fragment implements IOnboardingNavigationListener {

    /**
     * Only the link key is a constant. The other three keys are string literals that must match
     * between newInstance and readArguments.
     */
    private static final String KEY_HEALTH_WALLET_LINK = ".infectioncontrol.CovidWalletRequiredFragment.KEY_HEALTH_WALLET_LINK";

    private TextView titleText;
    private ConstraintLayout vciContainer;
    private TextView vciLinkText, requiredText, definitionTitle, definitionText, descriptionRow, shareRow, storeRow;
    private ImageView vciLinkIcon;
    private View rootView;
    private OnboardingNavigationControlView navigationControl;

    private PatientContext patientContext;
    /**
     * Defaults that apply when there is no arguments bundle; readArguments replaces them
     * otherwise.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;
    private IOnboardingPageFragmentListener pageListener;
    private ResourceLink healthWalletLink;

    public static CovidWalletRequiredFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast, ResourceLink healthWalletLink) {
        CovidWalletRequiredFragment fragment = new CovidWalletRequiredFragment();
        Bundle bundle = new Bundle();
        // These literal keys are repeated in readArguments and must stay identical there.
        bundle.putParcelable("Onboarding_PatientContext", patientContext);
        bundle.putBoolean("Onboarding_CanGoBack", canGoBack);
        bundle.putBoolean("Onboarding_IsLast", isLast);
        bundle.putSerializable(KEY_HEALTH_WALLET_LINK, healthWalletLink);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_required_fragment, container, false);
        titleText = rootView.findViewById(R.id.covid_onboarding_wallet_required_title);
        vciContainer = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_container);
        vciLinkText = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_link);
        vciLinkIcon = rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_link_icon);
        requiredText = rootView.findViewById(R.id.covid_onboarding_wallet_required_text);
        definitionTitle = rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_title);
        definitionText = rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_text);
        descriptionRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_description_row);
        shareRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_share_row);
        storeRow = rootView.findViewById(R.id.covid_onboarding_wallet_required_store_row);
        navigationControl = rootView.findViewById(R.id.covid_onboarding_wallet_required_control);
        // A listener already set through setPageListener, as the selection host does, takes
        // precedence. The parent host's listener is used only when none was set and the parent is
        // an OnboardingHostFragment.
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment)
        {
            setPageListener(((OnboardingHostFragment)getParentFragment()).getOnboardingPageListener());
        }
        // Must run before the navigation control is set up, because readArguments fills in
        // patientContext, canGoBack and isLast, which the following lines use.
        loadContent();
        navigationControl.setUpContent(patientContext,this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());
        // The last page shows the complete label instead of next, which matches nextTapped
        // dismissing the pager rather than advancing when isLast is true.
        navigationControl.setNextTitle(isLast ? getCompleteButtonTitle() : getNextButtonTitle());
        if (!canGoBack) {
            navigationControl.hideBack();
        }
        return rootView;
    }

    /**
     * Protected hooks that let a subclass change the primary button type and the two button
     * labels.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    protected String getCompleteButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    protected String getNextButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_next);
    }

    public void setPageListener(IOnboardingPageFragmentListener onboardingPageListener) {
        pageListener = onboardingPageListener;
    }

    /**
     * Loads the view with content
     */
    public void loadContent() {
        // The order matters. Arguments are read first because bindVciLink needs healthWalletLink,
        // and every step writes to view fields that onCreateView must already have found.
        readArguments();
        bindTexts();
        applyTheme();
        bindVciLink();
    }

    /**
     * Reads the fragment arguments
     */
    public void readArguments() {
        Bundle bundle = this.getArguments();
        // Without a bundle, canGoBack stays true, isLast stays false, and patientContext and
        // healthWalletLink stay null.
        if (bundle != null) {
            patientContext = bundle.getParcelable("Onboarding_PatientContext");
            canGoBack = bundle.getBoolean("Onboarding_CanGoBack");
            isLast = bundle.getBoolean("Onboarding_IsLast");
            healthWalletLink = (ResourceLink) bundle.getSerializable(KEY_HEALTH_WALLET_LINK);
        }
    }

    private void bindVciLink() {
        // The link row is hidden when the link is missing or when its name or URL is null or
        // whitespace, because both are needed: the name labels the row and the URL is opened.
        if (healthWalletLink == null || (StringUtils.isNullOrWhiteSpace(healthWalletLink.getName()) || StringUtils.isNullOrWhiteSpace(healthWalletLink.getUrl()))) {
            vciContainer.setVisibility(View.GONE);
            return;
        }
        String linkTitle = healthWalletLink.getName();
        vciLinkText.setText(linkTitle);
        // The link title is inserted into a formatted string resource to give screen readers a
        // fuller description than the bare title.
        vciLinkText.setContentDescription(getString(R.string.wp_infection_control_external_onboarding_link_accessibility_note, linkTitle));
        vciLinkText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The URL is read from the field when tapped, so the browser opens the value held
                // at that moment.
                WebUtil.launchBrowser(getActivity(), healthWalletLink.getUrl());
            }
        });
    }

    protected void bindTexts() {
        titleText.setText(getString(R.string.wp_infection_control_wallet_export_required_title));
        requiredText.setText(getString(R.string.wp_infection_control_wallet_export_required_description));

        definitionTitle.setText(getString(R.string.wp_infection_control_wallet_export_definition_title));
        definitionText.setText(getString(R.string.wp_infection_control_wallet_export_definition_text));

        descriptionRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_description));
        shareRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_share));
        storeRow.setText(getString(R.string.wp_infection_control_wallet_export_definition_row_store));

        // Asks for a new layout pass once all seven texts have been replaced.
        rootView.requestLayout();
    }

    protected void applyTheme() {
        IPETheme currentTheme = ContextProvider.getThemeForCurrentOrganization();
        // Without a theme, the layout's default colors stay in place and the icon is not mirrored.
        if (currentTheme == null) {
            return;
        }
        rootView.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        int textColor = currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        titleText.setTextColor(textColor);
        definitionTitle.setTextColor(textColor);

        int linkColor = currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
        vciLinkText.setTextColor(linkColor);
        vciLinkIcon.setColorFilter(linkColor);

        // In right-to-left locales the link icon is flipped horizontally by setting its X scale to
        // -1.
        if(LocaleUtil.isRightToLeft(getContext())){
            vciLinkIcon.setScaleX(-1);
        }
    }

    @Override
    public void playTapped() {
        //No-Op
    }

    /**
     * Taps are ignored when no page listener is set. On the last page the pager is dismissed with
     * false instead of moving to the next page.
     */
    @Override
    public void nextTapped() {
        if (pageListener != null) {
            if (isLast) {
                pageListener.dismissPager(false);
            } else {
                pageListener.next();
            }
        }
    }

    @Override
    public void backTapped() {
        if (pageListener != null) {
            pageListener.back();
        }
    }

    @Override
    public void actionTapped() {
        //No-op
    }
}
