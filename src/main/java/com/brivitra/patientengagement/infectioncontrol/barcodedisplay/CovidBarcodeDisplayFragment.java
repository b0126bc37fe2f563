package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper.CovidRecordType;
import com.brivitra.patientengagement.infectioncontrol.model.BarcodeImages;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.model.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.model.TestingStatus;
import com.brivitra.patientengagement.infectioncontrol.model.VaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.BarcodeView;
import com.brivitra.patientengagement.infectioncontrol.views.CovidTestStatusRow;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineStatusCard;

import java.util.HashSet;

/**
 * Displays the patient's vaccination and/or test result barcodes on-screen for scanning.
 */
public class CovidBarcodeDisplayFragment extends Fragment {
    private PatientContext patientContext;
    private InfectionControlStatus covidStatus;
    private HashSet<CovidRecordType> availableHealthCards;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;

    private View rootView;
    private NestedScrollView scrollView;
    private View patientPhotoContainer;
    private PersonImageView patientPhoto;
    private TextView patientName;
    private TextView introText;
    private LinearLayout vciContainer;
    private TextView vciLink;
    private ImageView vciLinkIcon;
    private ImageView vaccinationStatusIcon;
    private BannerCardView vaccinationBannerCard;
    private CardView vaccinationCard;
    private LinearLayout vaccinationBarcodeContainer;
    private TextView vaccinationStatus;
    private ImageView externalVaccinationIcon;
    private ImageView testResultStatusIcon;
    private BannerCardView testResultBannerCard;
    private CardView testResultCard;
    private LinearLayout testResultBarcodeContainer;
    private TextView testResultStatus;
    private ImageView externalTestIcon;
    private TextView errorView;
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_barcode_display_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = rootView.findViewById(R.id.covid_qr_display_scrollview);
        patientPhotoContainer = rootView.findViewById(R.id.covid_qr_display_patient_photo_container);
        patientPhoto = rootView.findViewById(R.id.wp_covid_qr_display_patient_photo);
        patientName = rootView.findViewById(R.id.wp_covid_qr_display_patient_name);
        introText = rootView.findViewById(R.id.covid_qr_display_intro_text);
        vciContainer = rootView.findViewById(R.id.covid_qr_display_vci_container);
        vciLink = rootView.findViewById(R.id.covid_qr_display_vci_link);
        vciLinkIcon = rootView.findViewById(R.id.covid_qr_display_vci_link_icon);
        vaccinationStatusIcon = rootView.findViewById(R.id.covid_qr_display_vaccination_status_icon);
        vaccinationBannerCard = rootView.findViewById(R.id.covid_qr_display_vaccination_banner_card);
        vaccinationCard = rootView.findViewById(R.id.covid_qr_display_vaccination_card);
        vaccinationBarcodeContainer = rootView.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        vaccinationStatus = rootView.findViewById(R.id.covid_qr_display_vaccination_status);
        externalVaccinationIcon = rootView.findViewById(R.id.covid_qr_display_external_vacc_icon);
        testResultStatusIcon = rootView.findViewById(R.id.covid_qr_display_test_results_status_icon);
        testResultBannerCard = rootView.findViewById(R.id.covid_qr_display_test_result_banner_card);
        testResultCard = rootView.findViewById(R.id.covid_qr_display_test_result_card);
        testResultBarcodeContainer = rootView.findViewById(R.id.covid_qr_display_test_result_barcode_container);
        testResultStatus = rootView.findViewById(R.id.covid_qr_display_test_result_status);
        externalTestIcon = rootView.findViewById(R.id.covid_qr_display_external_test_icon);

        errorView = rootView.findViewById(R.id.covid_qr_display_error);
        loadingView = rootView.findViewById(R.id.covid_qr_loadingview);
        // The loading view stays up and the content stays hidden until showBarcodes swaps them or
        // showLoadError replaces the loading view with the error text.
        loadingView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // This runs only after all views are looked up, because every loading step writes into
        // those fields.
        loadData();
    }

    /**
     * Reads the startup data from the fragment arguments.
     */
    public void readArguments() {
        // If the arguments are missing or lack the patient context key, every field stays null.
        // The later steps would then fail, so the fragment must be created through newInstance.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            // This unchecked cast holds because newInstance always stores a HashSet under this
            // key.
            availableHealthCards = (HashSet<CovidRecordType>) getArguments().getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
            vaccineOrg = getArguments().getParcelable(KEY_VACCINE_ORG);
            testResultOrg = getArguments().getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (InfectionControlStatus) getArguments().getSerializable(KEY_COVID_STATUS);
        }
    }

    /**
     * Requests the barcode data from the backend. The result of this call gets passed to the {@link #onBarcodesLoaded(BarcodeImages)}
     * or {@link #showLoadError(WebServiceFailedException)} for handling.
     */
    public void requestBarcodes() {
        // hasVaccine also checks vaccineOrg for null, so isExternal and getOrganizationID are only
        // called on a non-null organization. Without a vaccine, the request is sent with false and
        // a null id.
        boolean requestVaccDataExternal = hasVaccine() && vaccineOrg.isExternal();
        String vaccDataOrgId = hasVaccine() ? vaccineOrg.getOrganizationID() : null;

        boolean requestTestDataExternal = hasTestResult() && testResultOrg.isExternal();
        String testDataOrgId = hasTestResult() ? testResultOrg.getOrganizationID() : null;

        WebService ws = BarcodeImages.fetchBarcodes(patientContext, requestVaccDataExternal, vaccDataOrgId, requestTestDataExternal, testDataOrgId);
        // The cast fixes the generic type of the listener so the method reference matches
        // onBarcodesLoaded(BarcodeImages).
        ws.setCompleteListener((OnWebServiceCompleteListener<BarcodeImages>) this::onBarcodesLoaded);
        ws.setErrorListener(this::showLoadError);
        ws.run();
    }

    /**
     * Callback for {@link #requestBarcodes()} errors. Hides the loading view and shows the error view.
     * @param e The exception that occurred from the web service request.
     */
    private void showLoadError(WebServiceFailedException e) {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Callback for the barcode request from {@link #requestBarcodes()}. Renders the generated barcodes on the screen.
     * @param barcodeImages The barcode(s) that have been successfully loaded and ready for rendering.
     */
    private void onBarcodesLoaded(BarcodeImages barcodeImages) {
        // The response can arrive after the fragment is detached. With no context, getString and
        // resources would fail, so the result is dropped.
        if (getContext() == null) {
            return;
        }

        showBarcodes(barcodeImages);

        showVciLink(barcodeImages.getLearnMoreLink());
    }

    /**
     * Binds the patient photo and name to the top of the page.
     */
    private void bindPatientHeader() {
        // With no patient, both the photo and the name are left as laid out.
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        IPEPatient patient = patientContext.getPatient();
        // The photo is drawn at size 76. The halo radius of 54dp below is sized around it.
        patientPhoto.setPerson(patient, 76);

        GradientDrawable ovalBgGradient = new GradientDrawable();
        ovalBgGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        int color = patient.getColor(getContext());
        // There are seven radial stops. The first four are fully opaque, so the inner part is a
        // solid disc. The last three step the alpha to 0x80 (about 50%), 0x28 (about 16%) and 0,
        // fading out at the edge.
        ovalBgGradient.setColors(new int[]{color, color, color, color, ColorUtils.setAlphaComponent(color, 0x80),
                ColorUtils.setAlphaComponent(color, 0x28), ColorUtils.setAlphaComponent(color, 0)});
        ovalBgGradient.setGradientRadius(UiUtil.convertDPtoPX(getContext(), 54.0f));
        // Dithering reduces banding in the soft alpha fade.
        ovalBgGradient.setDither(true);
        patientPhotoContainer.setBackground(ovalBgGradient);

        // bind name, if ready
        if (covidStatus == null) {
            return;
        }

        // The display name comes from covidStatus, not from the patient object, so it needs the
        // null check above.
        patientName.setText(covidStatus.getPatientDisplayName());
        patientName.setTextColor(patient.getTextColor(getContext()));
    }

    /**
     * Whether vaccine records are available and have an organization.
     */
    private boolean hasVaccine() {
        return availableHealthCards.contains(CovidRecordType.VACCINE) && vaccineOrg != null;
    }

    /**
     * Whether test result records are available and have an organization.
     */
    private boolean hasTestResult() {
        return availableHealthCards.contains(CovidRecordType.TEST_RESULT) && testResultOrg != null;
    }

    /**
     * Retrieves the theme to be applied to this screen.
     */
    private IPETheme getOrganizationTheme() {
        if (patientContext != null && patientContext.getOrganization() != null) {
            return patientContext.getOrganization().getTheme();
        }
        return null;
    }

    /**
     * Applies the theme colors to views on this screen.
     */
    protected void applyTheme() {
        IPETheme theme = getOrganizationTheme();
        if (theme == null) {
            return;
        }

        // color the VCI link and its icon
        int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
        vciLink.setTextColor(linkColor);
        vciLinkIcon.setColorFilter(linkColor);

        // In right-to-left locales the link arrow is mirrored horizontally so it points in the
        // reading direction.
        if (LocaleUtil.isRightToLeft(getContext())) {
            vciLinkIcon.setScaleX(-1);
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
    }

    /**
     * Clears out the existing barcodes containers and add all the barcodes from the latest barcode images request.
     * @param newBarcodes The new barcode objects that need to be displayed.
     */
    protected void showBarcodes(BarcodeImages newBarcodes) {
        // Without a theme the barcodes keep their default colors.
        IPETheme theme = getOrganizationTheme();

        if (rootView == null) {
            return;
        }

        // clear out any previous barcodes
        vaccinationBarcodeContainer.removeAllViews();
        testResultBarcodeContainer.removeAllViews();

        int numberOfSets = 0;

        String label;
        // display vaccination barcodes
        int count = 1;
        for (byte[] rawBarcodeData : newBarcodes.getVaccineBarcodes()) {
            Bitmap barcode = BarcodeImages.decodeBitmap(rawBarcodeData);
            BarcodeView barcodeView = new BarcodeView(getContext());
            label = null;
            // A set label is only added when there is more than one barcode. For example, three
            // vaccine barcodes get labels built from ("1","3"), ("2","3") and ("3","3"). A single
            // barcode has no label.
            if (newBarcodes.getVaccineBarcodes().size() > 1) {
                label = getString(R.string.wp_infection_control_qr_display_vaccination_set_number,
                        String.valueOf(count), String.valueOf(newBarcodes.getVaccineBarcodes().size()));
            }
            barcodeView.setBarcode(barcode, label);
            barcodeView.setTheme(theme);
            barcodeView.setAccessibilityLabel(getString(R.string.wp_infection_control_qr_display_vaccination_barcode_accessibility_label));
            vaccinationBarcodeContainer.addView(barcodeView);
            count++;
            // numberOfSets counts both lists together. For example, 2 vaccine and 1 test barcode
            // give 3, which selects the plural form of the intro text.
            numberOfSets++;
        }

        // display test results barcodes
        count = 1;
        for (byte[] rawBarcodeData : newBarcodes.getTestResultsBarcodes()) {
            Bitmap barcode = BarcodeImages.decodeBitmap(rawBarcodeData);
            BarcodeView barcodeView = new BarcodeView(getContext());
            label = null;
            if (newBarcodes.getTestResultsBarcodes().size() > 1) {
                label = getString(R.string.wp_infection_control_qr_display_test_result_set_number,
                        String.valueOf(count), String.valueOf(newBarcodes.getTestResultsBarcodes().size()));
            }
            barcodeView.setBarcode(barcode, label);
            barcodeView.setTheme(theme);
            barcodeView.setAccessibilityLabel(getString(R.string.wp_infection_control_qr_display_test_result_barcode_accessibility_label));
            testResultBarcodeContainer.addView(barcodeView);
            count++;
            numberOfSets++;
        }

        introText.setText(getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_intro_text_scan_code, numberOfSets));

        // Both containers are invalidated after their children change, so they redraw with the new
        // barcodes.
        vaccinationBarcodeContainer.invalidate();
        testResultBarcodeContainer.invalidate();

        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the vaccine and test result summary boxes (status text and colors).
     */
    protected void bindStatus() {
        // bind vaccine summary box
        if (covidStatus.getVaccinationHealthCardBanner().isPartialGeneration()) {
            // partial generation: show the skew count instead of the vaccine status
            int numSkewedVaccinations = covidStatus.countFullyVaccinated();
            String message = getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_vaccination_skew_status, numSkewedVaccinations, numSkewedVaccinations);
            vaccinationStatus.setText(message);
        } else {
            // build the vaccine status message
            String statusText = VaccineStatusCard.buildStatusText(getContext(), covidStatus.getVaccineStatus(), covidStatus.getVaccineDosesAdministered(),
                    covidStatus.getVaccineDosesRequired(), true, covidStatus.isShowVaccineGreenLight());
            vaccinationStatus.setText(statusText);

            // The success color and check icon are used only when the status is Completed and the
            // green light is enabled. Otherwise the layout colors stay.
            if (covidStatus.getVaccineStatus() == VaccineStatus.Completed && covidStatus.isShowVaccineGreenLight()) {
                // change color to success
                vaccinationStatus.setTextColor(InfectionControlHelper.SUCCESS_COLOR);
                vaccinationStatusIcon.setImageResource(R.drawable.circle_check_icon);
            }
        }
        // Passing the current typeface keeps its family and only adds bold.
        vaccinationStatus.setTypeface(vaccinationStatus.getTypeface(), Typeface.BOLD);

        // bind test result summary box
        SupportingTestResult ntr = null;
        // Only the first supporting test result is summarized. With an empty list, null is passed
        // and the summary relies on the testing status alone.
        if (!covidStatus.getSupportingTestResults().isEmpty()) {
            ntr = covidStatus.getSupportingTestResults().get(0);
        }
        String status = CovidTestStatusRow.getTestStatusSummary(getContext(), covidStatus.getTestingStatus(), ntr);
        testResultStatus.setText(status);

        // Only a Detected status switches the text and icon to the alert color.
        if (covidStatus.getTestingStatus() == TestingStatus.Detected) {
            // change color to alert
            testResultStatus.setTextColor(InfectionControlHelper.ALERT_COLOR);
            testResultStatusIcon.setColorFilter(InfectionControlHelper.ALERT_COLOR);
        }
        testResultStatus.setTypeface(testResultStatus.getTypeface(), Typeface.BOLD);
    }

    /**
     * Shows an informational banner on the vaccine or test result summary box.
     *
     * @param bannerCardView The banner to configure. Differentiates between the vaccine and test result card banners.
     * @param text The text to display on the banner.
     */
    private void setupBanner(BannerCardView bannerCardView, String text) {
        bannerCardView.setSubtext(text, ResourcesCompat.getDrawable(getResources(), R.drawable.info_button, null));
        bannerCardView.hideTitle();
        bannerCardView.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        // Without a theme the banner keeps its default colors but is still shown.
        IPETheme theme = getOrganizationTheme();
        if (theme != null) {
            bannerCardView.setBannerColors(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        bannerCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a warning banner with a title and description.
     */
    private void setupBannerWithText(BannerCardView bannerCardView, String title, String description) {
        // When detached nothing is set up. A null theme is passed through to setupWarningBanner as
        // is.
        if (getContext() != null) {
            IPETheme theme = null;
            if (patientContext != null) {
                if (patientContext.getOrganization() != null) {
                    theme = patientContext.getOrganization().getTheme();
                }
            }

            InfectionControlHelper.setupWarningBanner(getContext(), bannerCardView, title, description, theme);
        }
    }

    /**
     * Sets the application state of the {@link BannerCardView} instances, which define messaging when application
     * rules hide certain portions of the vaccine or test result barcodes.
     */
    private void applyBannerState() {
        // hide vci until we determine whether there's a link to show
        vciContainer.setVisibility(View.GONE);

        // The card is hidden when there is no usable vaccine record, but the banner below is still
        // configured on it.
        if (!hasVaccine()) {
            vaccinationCard.setVisibility(View.GONE);
        }

        // update VaccineStatusCard banner according to status
        switch (covidStatus.getVaccinationHealthCardBanner()) {
            case AllUnavailableBanner:
                setupBannerWithText(vaccinationBannerCard, getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title), getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available));
                break;
            case SomeUnavailableBanner:
                setupBannerWithText(vaccinationBannerCard, getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title), getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included));
                break;
            case AllUnreconciledBanner:
                setupBannerWithText(vaccinationBannerCard, getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title), getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available));
                break;
            case SomeUnreconciledBanner:
                setupBannerWithText(vaccinationBannerCard, getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title), getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included));
                break;
            case OrgUnsupportedBanner:
                // The organization-unsupported banner needs the organization name for its text.
                // Without the name, the banner is left as laid out.
                if (vaccineOrg != null && vaccineOrg.getOrganizationName() != null) {
                    setupBanner(vaccinationBannerCard, getString(R.string.wp_infection_control_vaccination_qr_unavailable_banner_text, vaccineOrg.getOrganizationName()));
                }
                break;
        }

        if (!hasTestResult()) {
            testResultCard.setVisibility(View.GONE);
        }

        // update TestResultCard banner according to status
        switch (covidStatus.getTestResultHealthCardBanner()) {
            case OrgUnsupportedBanner:
                if (testResultOrg != null && testResultOrg.getOrganizationName() != null) {
                    setupBanner(testResultBannerCard, getString(R.string.wp_infection_control_test_result_qr_unavailable_banner_text, testResultOrg.getOrganizationName()));
                }
                break;
        }
    }

    /**
     * Populates and displays the VCI resource link.
     * @param resourceLink The VCI resource link.
     */
    private void showVciLink(final ResourceLink resourceLink) {
        // Both a visible name and a URL are required. A missing or whitespace-only value hides the
        // link entirely.
        if (resourceLink == null
                || StringUtils.isNullOrWhiteSpace(resourceLink.getName())
                || StringUtils.isNullOrWhiteSpace(resourceLink.getUrl())) {

            vciContainer.setVisibility(View.GONE);
            return;
        }

        vciContainer.setVisibility(View.VISIBLE);
        String linkText = resourceLink.getName();
        vciLink.setText(linkText);
        // The content description wraps the link name so screen readers announce it through the
        // external-link note.
        String accessibilityDescription = getString(R.string.wp_infection_control_external_onboarding_link_accessibility_note, linkText);
        vciLink.setContentDescription(accessibilityDescription);
        vciLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read from the ResourceLink captured when the link was bound.
                WebUtil.launchBrowser(getActivity(), resourceLink.getUrl());
            }
        });
    }

    /**
     * Shows the external vaccination icon and binds its click to show the vaccine organization info, or hides the
     * icon for a non-external vaccine organization.
     */
    private void setupExternalVaccinationOrgLink() {
        // hasVaccine is evaluated first, so isExternal is only called when vaccineOrg is non-null.
        // The icon is shown when the vaccine record comes from an external organization.
        if(hasVaccine() && vaccineOrg.isExternal()) {
            externalVaccinationIcon.setVisibility(View.VISIBLE);
            externalVaccinationIcon.setOnClickListener(this::openVaccineOrg);
        } else {
            externalVaccinationIcon.setVisibility(View.GONE);
        }
    }

    private void openVaccineOrg(View v) {
        InfectionControlHelper.showInfectionControlInfo(getContext(), vaccineOrg);
    }

    /**
     * Shows the external test icon and binds its click to show the test result organization info, or hides the
     * icon for a non-external test result organization.
     */
    private void setupExternalTestResultOrgLink() {
        // The same rule applies as for vaccines. The isExternal call is guarded by hasTestResult
        // short-circuiting.
        if(hasTestResult() && testResultOrg.isExternal()) {
            externalTestIcon.setVisibility(View.VISIBLE);
            externalTestIcon.setOnClickListener(this::openTestResultOrg);
        }
        else {
            externalTestIcon.setVisibility(View.GONE);
        }
    }

    private void openTestResultOrg(View v) {
        InfectionControlHelper.showInfectionControlInfo(getContext(), testResultOrg);
    }

    /**
     * Initialization logic that sets up the external organization icons.
     */
    public void setupExternalLinks() {
        setupExternalVaccinationOrgLink();
        setupExternalTestResultOrgLink();
    }

    /**
     * Entrypoint that kicks off the data load into the fragment.
     */
    public void loadData() {
        // Order matters here. readArguments fills every field the later steps read, so it must run
        // first. bindStatus and applyBannerState dereference covidStatus and availableHealthCards
        // without null checks. requestBarcodes runs last so its asynchronous result lands on views
        // that are already bound. applyBannerState hides the VCI container before showVciLink may
        // show it again from the response.
        readArguments();
        setupExternalLinks();
        bindPatientHeader();
        bindStatus();
        applyTheme();
        applyBannerState();
        requestBarcodes();
    }

    /**
     * Keys of the arguments bundle of this fragment.
     */

    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_PATIENT_CONTEXT";
    /**
     * These keys link newInstance to readArguments. Both sides must use the same key for each
     * value.
     */
    private static final String KEY_AVAILABLE_HEALTH_CARDS= ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_AVAILABLE_HEALTH_CARDS";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_COVID_STATUS";

    /**
     * Initializes a new instance of the CovidBarcodeDisplayFragment.
     * @param patientContext The patient that is currently selected.
     * @param covidStatus The patient's infection control status.
     * @return A new instance of CovidBarcodeDisplayFragment.
     */
    public static CovidBarcodeDisplayFragment newInstance(PatientContext patientContext, InfectionControlStatus covidStatus) {
        CovidBarcodeDisplayFragment fragment = new CovidBarcodeDisplayFragment();
        // The record types and organizations are computed once at creation and stored in the
        // arguments. readArguments restores exactly these values rather than recomputing them.
        HashSet<CovidRecordType> availableRecordTypes = InfectionControlHelper.getAvailableRecordTypes(covidStatus, patientContext);
        PEOrganizationInfo vaccineOrg = InfectionControlHelper.getPrimaryOrganization(covidStatus);
        PEOrganizationInfo testResultOrg = InfectionControlHelper.getRecordOrganization(covidStatus);

        Bundle args = new Bundle();
        // Storing everything in the fragment arguments lets the fragment rebuild its state when
        // the system recreates it.
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, availableRecordTypes);
        args.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        args.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        args.putSerializable(KEY_COVID_STATUS, covidStatus);

        fragment.setArguments(args);
        return fragment;
    }
}
