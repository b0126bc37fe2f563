/*
 * Runs one onboarding page where the patient picks which COVID records, vaccinations and test
 * results, to export as a SMART Health Card file and hands that file to another app. onCreateView
 * finds the views and calls setupView, which reads the arguments written by newInstance and then
 * sets up banners, option cards, text and theme. After that the navigation control calls back into
 * nextTapped, backTapped and actionTapped. An export shows a loading frame and fetches the cards
 * through a WebService. It writes the returned text to a file and opens a share chooser, and the
 * chooser's result closes the pager through the page listener.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.SelectableOptionCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

public class CovidWalletSelectionFragment2 extends Fragment implements IOnboardingNavigationListener {
    /**
     * Request code passed to startActivityForResult for the share chooser; onActivityResult reacts
     * only when this value comes back.
     */
    private final static int KEY_EXPORT_CODE = 3205;
    private TextView titleView;
    private TextView descriptionView;
    private BannerCardView vaccinationsBanner;
    private BannerCardView testResultsBanner;
    private SelectableOptionCard vaccinationsCard;
    private SelectableOptionCard testResultsCard;
    private OnboardingNavigationControlView navigationControl;

    private InfectionControlStatus covidStatus;
    private IOnboardingPageFragmentListener pageListener;

    /**
     * Record types the caller says can be exported; a type counts as an option only if it is in
     * this set and its matching organization field is also non-null.
     */
    private HashSet<InfectionControlHelper.CovidRecordType> availableHealthCards;
    private FrameLayout loadingFrame;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;

    /**
     * These defaults hold only when the fragment has no arguments; otherwise loadArguments
     * overwrites both from the bundle.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;
    private PatientContext patientContext;
    private View rootView;

    public CovidWalletSelectionFragment2() {
    }

    /**
     * Packs every input into the argument bundle so the fragment can be recreated with the same
     * state. The keys here must match the ones loadArguments reads, because both sides repeat the
     * same literal strings.
     */
    public static CovidWalletSelectionFragment2 newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast, HashSet<InfectionControlHelper.CovidRecordType> availableHealthCards,
                                                            PEOrganizationInfo vaccineOrg, PEOrganizationInfo testResultOrg, InfectionControlStatus covidStatus) {
        CovidWalletSelectionFragment2 fragment = new CovidWalletSelectionFragment2();
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_PatientContext", patientContext);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);
        args.putSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS", availableHealthCards);
        args.putParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG", vaccineOrg);
        args.putParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG", testResultOrg);
        args.putSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS", covidStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early when the current organization has no theme, leaving the layout's colors in
     * place. It needs rootView and titleView, so it only works after onCreateView has found them.
     */
    protected void applyTheme() {
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme == null) {
            return;
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * onCreateView only looks up a listener from an OnboardingHostFragment parent when none is set
     * yet, so a listener set here before the view is created takes precedence.
     */
    public void setPageListener(IOnboardingPageFragmentListener listener) {
        pageListener = listener;
    }

    /**
     * On the last page the forward button closes the pager with false, while the export path
     * closes it with true (see onActivityResult). Without a listener nothing happens.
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
    public void playTapped() {
        // stubbed
    }

    /**
     * Export starts only when at least one shown card is selected, which lets startExport read
     * only the organization of a selected type; otherwise a short toast asks for a selection.
     */
    @Override
    // export tapped
    public void actionTapped() {
        if (isVaccinationSelected() || isTestResultSelected()) {
            startExport();
        } else {
            Toast.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_selection_no_options_selected), Toast.LENGTH_SHORT).show();
        }
    }


    // ============================ INITIALIZATION ======================================//
    public void loadArguments() {

        // Every value is read back from the bundle written by newInstance; the setup steps that
        // follow rely on the arguments being present, since they read availableHealthCards and
        // covidStatus directly.
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable("Onboarding_PatientContext");
            canGoBack = getArguments().getBoolean("Onboarding_CanGoBack");
            isLast = getArguments().getBoolean("Onboarding_IsLast");

            availableHealthCards = (HashSet<InfectionControlHelper.CovidRecordType>) getArguments().getSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS");
            vaccineOrg = getArguments().getParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG");
            testResultOrg = getArguments().getParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG");
            covidStatus = (InfectionControlStatus) getArguments().getSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS");
        }

    }

    /**
     * For vaccinations, the organization-unsupported case gets an informational banner naming
     * vaccineOrg, and the four unreconciled or unavailable cases get a warning banner with a
     * matching title and a shared export subtext. For test results only the
     * organization-unsupported case is handled, and any other value leaves a banner as the layout
     * inflated it.
     */
    public void configureBanners() {
        final String VACCINATION_EXPORT_TYPE = getString(R.string.wp_infection_control_vaccination_banner_description_export);

        switch (covidStatus.getVaccinationHealthCardBanner()) {
            case OrgUnsupportedBanner:
                String unsupportedText = getString(R.string.wp_infection_control_wallet_vaccination_export_unavailable_banner_text, vaccineOrg.getOrganizationName());
                styleInfoBanner(vaccinationsBanner, unsupportedText);
                break;
            case AllUnreconciledBanner:
                configureUnavailableBanner(vaccinationsBanner, getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title), VACCINATION_EXPORT_TYPE);
                break;
            case SomeUnreconciledBanner:
                configureUnavailableBanner(vaccinationsBanner, getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title), VACCINATION_EXPORT_TYPE);
                break;
            case AllUnavailableBanner:
                configureUnavailableBanner(vaccinationsBanner, getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title), VACCINATION_EXPORT_TYPE);
                break;
            case SomeUnavailableBanner:
                configureUnavailableBanner(vaccinationsBanner, getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title), VACCINATION_EXPORT_TYPE);
                break;
        }

        switch (covidStatus.getTestResultHealthCardBanner()) {
            case OrgUnsupportedBanner:
                String unsupportedText = getString(R.string.wp_infection_control_wallet_test_result_export_unavailable_banner_text, testResultOrg.getOrganizationName());
                styleInfoBanner(testResultsBanner, unsupportedText);
                break;
        }
    }

    /**
     * Order matters: loadArguments runs first because every later step reads the fields it fills,
     * and both the cards and the description depend on the option checks.
     */
    public void setupView() {
        loadArguments();
        configureBanners();
        setupCards();
        setupDescription();
        applyTheme();
    }

    /**
     * Cards whose option is missing are hidden. When fewer than two options exist, both cards lose
     * selection and get no click listener; otherwise taps toggle them. Each card is then toggled
     * once, so its starting state is the reverse of its state after inflation. Example: only
     * vaccinations available gives a hidden test card, both cards disabled, and the vaccination
     * card toggled once.
     */
    public void setupCards() {
        if (!hasVaccineOption()) {
            vaccinationsCard.setVisibility(View.GONE);
        }
        if (!hasTestResultOption()) {
            testResultsCard.setVisibility(View.GONE);
        }

        String vaccinationTitle = getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_title);
        String vaccinationSubtext = getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_subtext);
        Drawable vaccinationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.syringe, null);
        vaccinationsCard.setContent(vaccinationTitle, vaccinationSubtext, vaccinationIcon);

        String testResultTitle = getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_title);
        String testResultSubtext = getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_subtext);
        Drawable testResultIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.status_test_result, null);
        testResultsCard.setContent(testResultTitle, testResultSubtext, testResultIcon);

        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            vaccinationsCard.applyTheme(theme);
            testResultsCard.applyTheme(theme);
        }
        if (noOptionsAvailable()) {
            vaccinationsCard.disableSelection();
            testResultsCard.disableSelection();
        } else {
            vaccinationsCard.setOnClickListener(this::onVaccinationCardClicked);
            testResultsCard.setOnClickListener(this::onTestResultCardClicked);
        }
        vaccinationsCard.toggleSelection();
        testResultsCard.toggleSelection();
    }

    /**
     * The no-choice text appears whenever the two options are not both present, the same case in
     * which setupCards disables selection; requestLayout lets the page remeasure after the text
     * changes.
     */
    protected void setupDescription() {
        titleView.setText(getString(R.string.wp_infection_control_wallet_export_selection_title));
        descriptionView.setText(getString(noOptionsAvailable() ? R.string.wp_infection_control_wallet_export_selection_description_no_choice : R.string.wp_infection_control_wallet_export_selection_description_choice));
        rootView.requestLayout();
    }

    // // ============================ CONFIGURATION ON CARD CLICK =================================== //
    private void onTestResultCardClicked(View v) {
        // These handlers are attached only when both options exist; each flips its card, and the
        // card's isSelected is read later when the export starts.
        testResultsCard.toggleSelection();
    }

    private void onVaccinationCardClicked(View v) {
        vaccinationsCard.toggleSelection();
    }


    // ============================ EXPORTING ========================== //

    private void onExportFailed(WebServiceFailedException e) {
        // The toast is skipped when the fragment is detached because getString needs a context;
        // the loading frame is hidden either way so the page is not left blocked.
        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
        }
        hideLoading();
    }

    /**
     * The loading frame is hidden before sharing, so it goes away even when shareHealthCard
     * returns early for a detached fragment.
     */
    private void onExportResponse(HealthCardsResponse healthCardsResponse) {
        hideLoading();
        Context context = getContext();
        shareHealthCard(context, healthCardsResponse.getJsonWrappedHealthCards());
    }

    /**
     * Writes the exported text to a fixed file under the app's external files folder and shares it
     * through a FileProvider content URI, so the receiving app reads it through a granted
     * permission rather than a file path.
     */
    private void shareHealthCard(Context context, String exportedHealthCards) {
        // A null rootView means the view was never created, and a null context means the fragment
        // is no longer attached; either way nothing is written or launched.
        if (rootView == null || context == null) {
            return;
        }

        // write to file
        File exportFolder = new File(context.getExternalFilesDir(null),
                FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY.getChildPath());

        // The name is fixed, so each export replaces the previous file; FileWriter truncates an
        // existing file before writing.
        File exportFile = new File(exportFolder, "HealthWalletExport.smart-health-card");
        FileWriter writer;
        // mkdirs creates any missing folders and its result is not checked, so a folder that
        // cannot be created surfaces as the IOException below.
        exportFolder.mkdirs();

        try {
            writer = new FileWriter(exportFile.getAbsoluteFile());
            BufferedWriter buffWriter = new BufferedWriter(writer);
            buffWriter.write(exportedHealthCards);
            buffWriter.close();
        } catch (IOException e) {
            // A write failure shows the same export-failed toast as a failed fetch, and no chooser
            // is launched.
            Toast.makeText(context, context.getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // actually launch intent and intent chooser
        Uri fileUri = FileProvider.getUriForFile(context,
                FileUtil.getMyChartAuthority(context),
                exportFile);
        Intent exportIntent = new Intent();
        exportIntent.setAction(Intent.ACTION_SEND);
        // The MIME type lets the chooser list apps that accept health card files, and the
        // read-grant flag gives the chosen app temporary access to the content URI.
        exportIntent.setDataAndType(fileUri, "application/smart-health-card");
        exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        exportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(exportIntent, context.getString(R.string.wp_infection_control_wallet_export_chooser_title));

        // onActivityResult dismisses the pager when this request code comes back
        startActivityForResult(chooser, KEY_EXPORT_CODE);
    }

    /**
     * Types that are not selected are sent with a null ID and a false external flag. Example: with
     * only test results selected, the vaccine ID is null and its flag is false, while both test
     * values come from testResultOrg. The loading frame shown here is hidden by either listener.
     */
    private void startExport() {
        showLoading();
        String vaccineOrgId = null;
        String testResultOrgId = null;
        boolean isVaccineExternal = false;
        boolean isTestExternal = false;


        if (isVaccinationSelected()) {
            isVaccineExternal = vaccineOrg.isExternal();
            vaccineOrgId = vaccineOrg.getOrganizationID();
        }
        if (isTestResultSelected()) {
            isTestExternal = testResultOrg.isExternal();
            testResultOrgId = testResultOrg.getOrganizationID();
        }


        WebService service = HealthCardsResponse.fetchHealthCards(patientContext, isVaccineExternal, vaccineOrgId, isTestExternal, testResultOrgId);
        service.setCompleteListener((OnWebServiceCompleteListener<HealthCardsResponse>) this::onExportResponse);
        service.setErrorListener(this::onExportFailed);
        service.run();
    }

    /**
     * Any result code for the export request closes the pager with true, whether the user picked
     * an app or backed out of the chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // dismiss the pager if it's a legitimate call from shareHealthCard
        if (requestCode == KEY_EXPORT_CODE) {
            if (pageListener != null) {
                pageListener.dismissPager(true);
            }
        }
    }

    /**
     * Checking the option first means a hidden card never counts as selected, whatever the card
     * itself reports.
     */
    private boolean isVaccinationSelected() {
        return hasVaccineOption() && vaccinationsCard.isSelected();
    }

    private boolean isTestResultSelected() {
        return hasTestResultOption() && testResultsCard.isSelected();
    }

    /**
     * Needs loadArguments to have run; both the set entry and a non-null organization are
     * required, so a listed type with no organization is treated as unavailable.
     */
    private boolean hasVaccineOption() {
        return availableHealthCards.contains(InfectionControlHelper.CovidRecordType.VACCINE) && vaccineOrg != null;
    }

    private boolean hasTestResultOption() {
        return availableHealthCards.contains(InfectionControlHelper.CovidRecordType.TEST_RESULT) && testResultOrg != null;
    }

    /**
     * True whenever at least one option is missing, not only when both are: with a single option
     * the page has nothing to choose between.
     */
    private boolean noOptionsAvailable() {
        return !hasVaccineOption() || !hasTestResultOption();
    }

    /**
     * Applies the informational style: an info icon with accessibility text and no title, plus
     * informational background and header-colored icon when a theme exists. The banner is made
     * visible here whatever its layout state.
     */
    private void styleInfoBanner(BannerCardView banner, String bannerText) {
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.info_button, null);
        banner.setSubtext(bannerText, icon);
        banner.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        banner.hideTitle();

        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
            int iconColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            banner.setBannerColors(backgroundColor, iconColor);
        }
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the theme of the patient's organization rather than the current-organization theme used
     * elsewhere, and does nothing while detached. The parameter named bannerText is the banner
     * view itself.
     */
    private void configureUnavailableBanner(BannerCardView bannerText, String bannerTitle, String bannerSubtext) {
        Context context = getContext();
        if (context != null) {
            IPETheme theme = patientContext != null && patientContext.getOrganization() != null ? patientContext.getOrganization().getTheme() : null;
            InfectionControlHelper.setupWarningBanner(context, bannerText, bannerTitle, bannerSubtext, theme);
        }

    }

    /**
     * This and the two button-text methods below are protected hooks; onCreateView shows the
     * action button only when this text is not null or blank.
     */
    protected String getExportButtonText() {
        return getString(R.string.wp_infection_control_wallet_export_selection_export_button);
    }

    protected String getNextButtonText() {
        return getString(com.brivitra.patientengagement.core.R.string.wp_core_onboarding_next);
    }

    protected String getCloseButtonText() {
        return getResources().getString(R.string.wp_infection_control_wallet_export_selection_close_button);
    }


    // ============================ LOADING STATUS ==================================== //

    private void hideLoading() {
        loadingFrame.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingFrame.setVisibility(View.VISIBLE);
    }


    /**
     * ACTION makes the export action the primary button of the navigation control.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getNavButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    /**
     * Finds every view before setupView, since setup writes to them. The navigation control is set
     * up after setupView because setUpContent receives patientContext, which loadArguments fills,
     * and the next button reads isLast and canGoBack from the same step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_selection_fragment, container, false);

        titleView = rootView.findViewById(R.id.covid_onboarding_wallet_selection_title);
        descriptionView = rootView.findViewById(R.id.covid_onboarding_wallet_selection_text);
        vaccinationsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_card);
        testResultsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_card);
        vaccinationsBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_unavailable_banner);
        testResultsBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_unavailable_banner);

        // Navigation control stuff
        navigationControl = rootView.findViewById(R.id.covid_onboarding_wallet_selection_control);
        loadingFrame = rootView.findViewById(R.id.covid_onboarding_wallet_selection_loading_frame);
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            setPageListener(((OnboardingHostFragment) getParentFragment()).getOnboardingPageListener());
        }
        setupView();
        navigationControl.setUpContent(patientContext, this);
        navigationControl.setPrimaryButton(getNavButtonType());
        if (isLast) {
            navigationControl.setNextTitle(getCloseButtonText());
        } else {
            navigationControl.setNextTitle(getNextButtonText());
        }
        if (!canGoBack) {
            navigationControl.hideBack();
        }
        if (!StringUtils.isNullOrWhiteSpace(getExportButtonText())) {
            navigationControl.setActionTitle(getExportButtonText());
            navigationControl.showAction();
        }


        return rootView;
    }
}
