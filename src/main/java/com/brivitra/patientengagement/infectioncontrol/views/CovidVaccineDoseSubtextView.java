/*
 * Shows one administered vaccine dose inside a LinearLayout and lets the patient confirm or reject
 * it. The constructor inflates the layout and looks up every child view. bindDose then fills in
 * the dose date, the name and the optional detail rows, and picks a banner state from the
 * organization's feature flag and the dose's reconciliation flags. In the care-team state, the
 * confirm and delete buttons open a confirmation dialog through the host. A confirmed choice sends
 * a reconciliation request carrying the dose URI with an Add or Remove action. On success the new
 * status goes to the listener; on failure an error banner replaces the buttons. bindDose must run
 * before any button is pressed, because the handlers read the dose and theme that it stores.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.model.ActionType;
import com.brivitra.patientengagement.infectioncontrol.model.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.ReconciliationResponse;
import com.brivitra.patientengagement.infectioncontrol.model.UriAction;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceApi;

public class CovidVaccineDoseSubtextView extends LinearLayout {
    /**
     * Set by bindDose. The dialog builders read its administered date, and the request builders
     * read its URI, so it must be non-null before any button is wired.
     */
    private AdministeredVaccine dose;
    /**
     * Outer wrapper whose background is tinted for the care-team and error states and cleared for
     * the status-banner states.
     */
    private LinearLayout bannerHolder;
    /**
     * Inner row holding the icon, spinner, title and text. It is shared by the care-team state and
     * the error state.
     */
    private LinearLayout banner;
    private ImageView bannerIcon;
    private ProgressBar bannerLoading;
    private TextView bannerTitle;
    private TextView bannerText;
    private LinearLayout doseDetailsContainer;
    private TextView doseDate;
    private TextView manufacturerLabel;
    private TextView lotLabel;
    private TextView locationLabel;
    private TextView givenByLabel;
    private TextView doseName;
    private TextView manufacturer;
    private TextView lot;
    private TextView location;
    private TextView givenBy;
    /**
     * Small warning card used when no status banner or action row applies, filled through
     * InfectionControlHelper.setupWarningBanner.
     */
    private BannerCardView bannerCard;
    /**
     * Row holding the confirm and delete buttons. It is visible only in the care-team state.
     */
    private LinearLayout buttonHolder;
    private ActionButton confirmButton;
    private ActionButton deleteButton;
    /**
     * Separate banner for the unreconciled, verified and deleted states. Every method that shows
     * it also hides the inner banner row.
     */
    private LinearLayout statusBanner;
    private ImageView statusBannerIcon;
    private TextView statusBannerTitle;
    private TextView statusBannerText;
    private ActionButton statusBannerButton;
    /**
     * Shown only in the care-team state, and only when the view model reports that the dose cannot
     * be reconciled directly.
     */
    private TextView notShareableWarning;

    /**
     * Stored by bindDose and used for every branded background and text colour. Any banner method
     * would fail if it ran before bindDose.
     */
    private IPETheme theme;
    /**
     * True makes a dose pending reconciliation show the small unreconciled card instead of the
     * action buttons.
     */
    private boolean hasPendingReview;
    private PatientContext patientContext;
    /**
     * Taken from the view model at construction. setupButtons skips its work when this is null,
     * and the request builders read its external flag and organization ID.
     */
    private PEOrganizationInfo organization;
    private InfectionControlStatus viewModel;
    /**
     * May be null. In that case a pending dose never gets the care-team state, and the
     * enter-details click does nothing.
     */
    private InfectionControlListener actionListener;

    /**
     * viewModel is dereferenced at once, so it must not be null. The views are bound last, and
     * only bindDose fills them with data.
     */
    public CovidVaccineDoseSubtextView(Context context, PatientContext patientContext, InfectionControlStatus viewModel, InfectionControlListener actionListener) {
        super(context);
        this.patientContext = patientContext;
        this.organization = viewModel.getVaccineStatusOrganizationInfo();
        this.viewModel = viewModel;
        this.actionListener = actionListener;
        bindViews(context);
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply another layout,
     * provided it keeps the same view IDs used by bindViews.
     */
    int getLayoutId() {
        return R.layout.covid_status_vaccine_dose_subtext;
    }

    private void bindViews(Context context) {
        // Passing this as the root attaches the inflated children to this layout, so view is this
        // view and each lookup below searches its subtree.
        View view = inflate(context, getLayoutId(),this);
        bannerHolder = (LinearLayout) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_holder);
        banner = (LinearLayout) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner);
        bannerIcon = (ImageView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_icon);
        bannerLoading = (ProgressBar) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_loading);
        bannerTitle = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_title);
        bannerText = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_text);
        notShareableWarning = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_not_shareable_warning);
        doseDetailsContainer = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_details_container);
        doseDate = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_date);
        manufacturerLabel = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer_label);
        lotLabel = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot_label);
        locationLabel = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location_label);
        givenByLabel = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby_label);
        doseName = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_name);
        manufacturer = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer);
        lot = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot);
        location = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location);
        givenBy = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby);
        bannerCard = (BannerCardView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_bannercard);
        buttonHolder = (LinearLayout) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_button_holder);
        confirmButton = (ActionButton) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_confirm_vaccination);
        deleteButton = (ActionButton) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_delete_vaccination);
        statusBanner = (LinearLayout) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner);
        statusBannerIcon = (ImageView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_icon);
        statusBannerTitle = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_title);
        statusBannerText = (TextView) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_text);
        statusBannerButton = (ActionButton) view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_button);
    }

    /**
     * A null dose hides the whole view and returns before any field is stored. Otherwise dose,
     * theme and hasPendingReview are saved first, because the banner methods and the click
     * handlers read them later.
     */
    public void bindDose(AdministeredVaccine dose, boolean shouldDisplayCTUnsupportedBanner, IPETheme theme, boolean hasPendingReview) {
        if(dose == null) {
            this.setVisibility(GONE);
            return;
        }

        this.dose = dose;
        this.theme = theme;
        this.hasPendingReview = hasPendingReview;
        // A dose number of -1 selects the date-only string. Any other value is formatted in, so
        // dose 2 fills the number "2" and the medium month-date-year date into the dose-date
        // string.
        if (dose.getDoseNumber() == -1) {
            doseDate.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date_without_dose_number, DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        } else {
            doseDate.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date, String.valueOf(dose.getDoseNumber()), DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        }
        doseName.setText(dose.getName());

        // The same rule applies to manufacturer, lot, location and given-by: a null or
        // whitespace-only value hides both the label and the value. For example, a lot of "  "
        // removes the whole lot row.
        if(!StringUtils.isNullOrWhiteSpace(dose.getManufacturer())) {
            manufacturer.setText(dose.getManufacturer());
        } else {
            manufacturerLabel.setVisibility(GONE);
            manufacturer.setVisibility(GONE);
        }

        if(!StringUtils.isNullOrWhiteSpace(dose.getLotNumber())) {
            lot.setText(dose.getLotNumber());
        } else {
            lotLabel.setVisibility(GONE);
            lot.setVisibility(GONE);
        }

        if(!StringUtils.isNullOrWhiteSpace(dose.getLocation())) {
            location.setText(dose.getLocation());
        } else {
            locationLabel.setVisibility(GONE);
            location.setVisibility(GONE);
        }

        if(!StringUtils.isNullOrWhiteSpace(dose.getGivenBy())) {
            givenBy.setText(dose.getGivenBy());
        } else {
            givenByLabel.setVisibility(GONE);
            givenBy.setVisibility(GONE);
        }

        // The reconciliation flow runs only when the patient context has an organization with the
        // reconciliation feature. A null organization or a missing feature falls through to the
        // warning-card-only path.
        if(patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION)) {
            setupVaccineSubtextBannerUI(shouldDisplayCTUnsupportedBanner);
        } else {
            // On this path a card appears only when the caller asks for one. A non-reconcilable
            // dose gets the unsupported title. A reconcilable, reconciled dose returns with no
            // card. A reconcilable, unreconciled dose gets the unreconciled title.
            if(shouldDisplayCTUnsupportedBanner) {
                String description = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
                String title;
                if (!dose.isReconcilable()) {
                    title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
                } else {
                    if (dose.isReconciled()) {
                        // Reconcilable vaccinations that are reconciled require no banner
                        return;
                    } else {
                        title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
                    }
                }
                // The size is set before the helper fills the card, so the card is styled in its
                // small form.
                bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlHelper.setupWarningBanner(getContext(), bannerCard, title, description, theme);
            }
        }

    }

    /**
     * The checks run in a fixed order, and the first one that matches wins. Pending reconciliation
     * comes first, then unreconciled, verified, deleted, and finally the fallback. A pending dose
     * with no pending review and a null listener changes nothing here.
     */
    private void setupVaccineSubtextBannerUI(boolean shouldDisplayCTUnsupportedBanner){
        if(dose.isPendingReconciliation()) { // If the vaccination is waiting to be reconciled
            if(!hasPendingReview) {
                if(actionListener != null) {
                    showCareTeamState();
                }
            }
            else {
                // Doses with a pending review show the condensed unreconciled banner
                bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlHelper.setupWarningBanner(getContext(), bannerCard, getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title),
                        getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main), theme);
            }
        }
        else {
            // If a dose reports more than one of these flags, only the first true one is shown.
            // Unreconciled beats verified, and verified beats deleted.
            if(dose.isUnreconciled()) {
                showUnreconciledBanner();
            }
            else if(dose.isVerified()) {
                showVerifiedBanner();
            }
            else if(dose.isDeleted()) {
                showDeletedBanner();
            }
            else { // Unreconcilable vaccinations hide the status banner and show a text banner instead
                // Both banners are cleared first, so only the text card remains. The unsupported
                // title needs the caller's flag and a non-reconcilable dose. For example, a flag
                // of false on a non-reconcilable, unreconciled dose still gets the unreconciled
                // title.
                hideBanner();
                String title;
                if(shouldDisplayCTUnsupportedBanner && !dose.isReconcilable()) {
                    title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
                }
                else {
                    if (dose.isReconciled()) {
                        // Reconcilable vaccinations that are reconciled require no banner
                        return;
                    }
                    title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
                }
                String description = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
                bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlHelper.setupWarningBanner(getContext(), bannerCard, title, description, theme);
            }
        }
    }

    /**
     * Tints the holder with the warning colour and shows the inner banner with its title only. It
     * hides the status banner, shows the button row, and finally wires the buttons.
     */
    private void showCareTeamState() {
        setBannerBackground(bannerHolder, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        banner.setVisibility(VISIBLE);
        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(VISIBLE);
        bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_send_careteam_message_title));
        bannerText.setVisibility(GONE);

        //Show a warning if the vaccine cannot be reconciled directly and needs review
        if (!viewModel.isCanReconcileDirectly()) {
            notShareableWarning.setText(getResources().getString(R.string.wp_infection_control_recon_requires_review_warning));
            notShareableWarning.setVisibility(VISIBLE);
        }
        else {
            notShareableWarning.setVisibility(GONE);
        }

        // setupButtons returns early without an organization. The row stays visible, but no text,
        // style or click listener is set on its buttons by this code.
        setupButtons();
    }

    /**
     * Shows only the status banner with a warning colour, icon and text. The title colour is left
     * as it is, unlike in the verified and deleted states.
     */
    private void showUnreconciledBanner() {
        showStatusBannerOnly();

        setBannerBackground(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));

        statusBannerIcon.setImageResource(R.drawable.warning_banner_icon);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));

        statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title));

        statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccination_banner_description_main));
    }

    /**
     * The positive colour is used for both the background and the title text.
     */
    private void showVerifiedBanner() {
        showStatusBannerOnly();

        setBannerBackground(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));

        statusBannerIcon.setImageResource(R.drawable.success_banner_icon);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));

        statusBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
        // Direct reconciliation selects the verified title and message. Otherwise the
        // request-submitted pair is shown.
        if (viewModel.isCanReconcileDirectly()) {
            statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_title));
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_message));
        }
        else {
            statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_title));
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_message));
        }
    }

    /**
     * The details container and the date line are hidden, so the status banner is the main content
     * left for a deleted dose.
     */
    private void showDeletedBanner() {
        showStatusBannerOnly();

        // Hide dose details
        doseDetailsContainer.setVisibility(GONE);
        doseDate.setVisibility(GONE);

        setBannerBackground(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));

        statusBannerIcon.setImageResource(R.drawable.info_button);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));

        statusBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_deleted_title));
        // With a questionnaire link, the text and an enter-details button are shown. Without one,
        // the text is hidden, and the button stays hidden from showStatusBannerOnly.
        if(!StringUtils.isNullOrWhiteSpace(viewModel.getVaccineQuestionnaireEpicHttp())) {
            statusBannerText.setVisibility(VISIBLE);
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_enter_details_add_dose));

            statusBannerButton.setText(getResources().getString(R.string.wp_infection_control_enter_vaccine_details_button_text));
            statusBannerButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
            statusBannerButton.setVisibility(VISIBLE);
            statusBannerButton.setOnClickListener(this::onEnterDetailsClicked);
        }
        else {
            statusBannerText.setVisibility(GONE);
        }
    }

    /**
     * Clearing the holder background and hiding the banner, the status banner and the buttons
     * leaves room for the text card alone.
     */
    private void hideBanner() {
        setBannerBackground(bannerHolder, getResources().getColor(R.color.wp_Clear));
        banner.setVisibility(GONE);
        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(GONE);
    }

    /**
     * The status-banner button is hidden here, so only the deleted state, and only with a
     * questionnaire link, can make it visible again.
     */
    private void showStatusBannerOnly() {
        setBannerBackground(bannerHolder, getResources().getColor(R.color.wp_Clear));
        banner.setVisibility(GONE);
        statusBanner.setVisibility(VISIBLE);
        buttonHolder.setVisibility(GONE);
        statusBannerButton.setVisibility(GONE);
    }

    /**
     * The colour is compared as an int with the resolved clear colour. A match removes the
     * background entirely. Any other colour loads the bordered drawable and fills it with that
     * colour when it is a GradientDrawable; any other drawable type keeps its own fill.
     */
    private void setBannerBackground(LinearLayout bannerLayout, int color) {
        if (color == getResources().getColor(R.color.wp_Clear)) {
            bannerLayout.setBackground(null);
        } else {
            bannerLayout.setBackground(getResources().getDrawable(R.drawable.bordered_banner));
            Drawable background = bannerLayout.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(color);
            }
        }
    }

    /**
     * The delete label depends on the questionnaire link, the same test used for the remove dialog
     * text, so the button and the dialog wording match.
     */
    private void setupButtons() {
        if(organization == null) {
            return;
        }

        confirmButton.setText(getResources().getString(R.string.wp_infection_control_recon_confirm_vaccination));
        if(!StringUtils.isNullOrWhiteSpace(viewModel.getVaccineQuestionnaireEpicHttp())) {
            deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination));
        } else {
            deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination_no_questionnaire));
        }

        confirmButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        deleteButton.setStyle(ActionButton.ButtonStyle.NEGATIVE_SECONDARY);

        // Each button opens a confirmation dialog. No request is sent until the dialog's positive
        // button is pressed.
        confirmButton.setOnClickListener(v -> showAddConfirmation(v));
        deleteButton.setOnClickListener(v -> showRemoveConfirmation(v));

    }

    /**
     * Both the style and the enabled flag are changed, so the buttons look disabled and stop
     * delivering clicks. This keeps a second request from starting while one is in flight.
     */
    private void disableActions() {
        confirmButton.setStyle(ActionButton.ButtonStyle.DISABLED);
        deleteButton.setStyle(ActionButton.ButtonStyle.DISABLED);

        confirmButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * The message is formatted with the dose's administered date. The positive button leads to
     * onAddConfirmed, and the negative button gets no handler here.
     */
    private void showAddConfirmation(View view) {
        String title = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_title);
        String message = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_message, DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        String positiveButton = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_button);
        String negativeButton = getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button);

        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertFragment(getContext(), patientContext, title, message, true);
        dialog.addPositiveButton(positiveButton, this::onAddConfirmed);
        dialog.addNegativeButton(negativeButton, null);

        // The dialog is launched only when the context is an IComponentHost. Otherwise nothing is
        // shown and no request can start.
        if(getContext() instanceof IComponentHost) {
            ((IComponentHost) getContext()).launchComponentFragment(dialog, NavigationType.ALERT);
        }
    }

    /**
     * The title, message and positive label are all chosen by whether a questionnaire link exists,
     * and the message embeds the formatted administered date.
     */
    private void showRemoveConfirmation(View view) {
        String title;
        String message;
        String positiveButton;
        if(!StringUtils.isNullOrWhiteSpace(viewModel.getVaccineQuestionnaireEpicHttp())) {
            title = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title);
            message = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message, DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            positiveButton = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button);
        } else {
            title = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title_no_questionnaire);
            message = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message_no_questionnaire, DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            positiveButton = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button_no_questionnaire);
        }
        String negativeButton = getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button);

        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertFragment(getContext(), patientContext, title, message, true);
        dialog.addPositiveButton(positiveButton, this::onRemoveConfirmed);
        dialog.addNegativeButton(negativeButton, null);

        if(getContext() instanceof IComponentHost) {
            ((IComponentHost) getContext()).launchComponentFragment(dialog, NavigationType.ALERT);
        }
    }

    /**
     * The dialog and button index are ignored, and the call goes straight to the request.
     */
    private void onAddConfirmed(DialogInterface dialog, int which) {
        addVaccine();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        removeVaccine();
    }

    private void onEnterDetailsClicked(View view) {
        // This routes to the listener's vaccine-details callback. The button that triggers it is only
        // wired up when a questionnaire link exists.
        if (actionListener != null) {
            actionListener.onVaccineDetailsClicked();
        }
    }

    /**
     * The buttons are disabled, the spinner shown, accessibility focus moved to the banner title
     * and the icon hidden, all before the request starts. The response handlers reverse the
     * spinner and icon swap.
     */
    private void addVaccine() {
        disableActions();

        bannerLoading.setVisibility(View.VISIBLE);
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerIcon.setVisibility(View.GONE);

        InfectionControlWebServiceApi provider = InfectionControlServiceProvider.getInstance();
        // The request carries this dose's URI tagged as Add, the organization's external flag and
        // ID, and the view model's full list of administered vaccines.
        UriAction uriAction = new UriAction(dose.getUri(), ActionType.Add);
        WebService webservice = (WebService) provider.reconcileCovidVaccination(patientContext, organization.isExternal(), organization.getOrganizationID(), uriAction, true, viewModel.getAdministeredVaccines());

        // The cast gives the lambda its ReconciliationResponse type. Both listeners are set before
        // run, so no outcome arrives without a handler.
        webservice.setCompleteListener((OnWebServiceCompleteListener<ReconciliationResponse>) response -> onAddResponse(response));
        webservice.setErrorListener(error -> onAddFailed(error));

        webservice.run();
    }

    /**
     * Mirrors addVaccine except for the Remove action and the handlers it attaches.
     */
    private void removeVaccine() {
        disableActions();

        bannerLoading.setVisibility(View.VISIBLE);
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerIcon.setVisibility(View.GONE);

        InfectionControlWebServiceApi provider = InfectionControlServiceProvider.getInstance();
        UriAction uriAction = new UriAction(dose.getUri(), ActionType.Remove);
        WebService webservice = (WebService) provider.reconcileCovidVaccination(patientContext, organization.isExternal(), organization.getOrganizationID(), uriAction, true, viewModel.getAdministeredVaccines());

        webservice.setCompleteListener((OnWebServiceCompleteListener<ReconciliationResponse>) response -> onRemoveResponse(response));
        webservice.setErrorListener(error -> onRemoveFailed(error));

        webservice.run();
    }

    /**
     * Success requires a non-null response, a non-null recon status and a true success flag. Only
     * then does the listener receive the new status. Any other response shows the error banner.
     */
    private void onAddResponse(ReconciliationResponse response) {
        bannerLoading.setVisibility(View.GONE);
        bannerIcon.setVisibility(View.VISIBLE);
        if(response != null && response.getReconStatus() != null && response.getReconStatus().getSuccess()) {
            // The buttons are not re-enabled on either path. On error, the error banner also hides
            // the button row.
            actionListener.onStatusLoaded(response.getNewCovidStatus());

        } else {
            showError();
        }
    }

    /**
     * A transport failure gives the same screen as an unsuccessful response, and the exception is
     * not inspected.
     */
    private void onAddFailed(WebServiceFailedException error) {
        bannerLoading.setVisibility(View.GONE);
        bannerIcon.setVisibility(View.VISIBLE);
        showError();
    }

    /**
     * Same success rule as onAddResponse: all three checks must pass before the new status is
     * passed on.
     */
    private void onRemoveResponse(ReconciliationResponse response) {
        bannerLoading.setVisibility(View.GONE);
        bannerIcon.setVisibility(View.VISIBLE);
        if(response != null && response.getReconStatus() != null && response.getReconStatus().getSuccess()) {
            actionListener.onStatusLoaded(response.getNewCovidStatus());
        } else {
            showError();
        }
    }

    /**
     * Same as onAddFailed: the spinner is hidden, the icon restored and the error banner shown.
     */
    private void onRemoveFailed(WebServiceFailedException error) {
        bannerLoading.setVisibility(View.GONE);
        bannerIcon.setVisibility(View.VISIBLE);
        showError();
    }

    /**
     * The holder gets the negative colour, and the inner banner is shown with both title and text.
     * The status banner and buttons are hidden, so this view offers no retry.
     */
    private void showError() {
        setBannerBackground(bannerHolder, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR));
        banner.setVisibility(VISIBLE);
        bannerText.setVisibility(VISIBLE);
        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(GONE);

        bannerIcon.setImageResource(R.drawable.exclamationcircle);
        bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_alert_banner_icon_accessibility_text));

        // Focus is moved to the title so that accessibility services read out the failure in place
        // of the spinner.
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_title));
        bannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_message));
    }
}
