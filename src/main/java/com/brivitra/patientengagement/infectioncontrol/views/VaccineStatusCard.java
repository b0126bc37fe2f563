/*
 * Renders the COVID vaccine row of a status card and its immunization-registry banner.
 * setVaccineStatus stores the status and flags, builds the texts, icon and per-dose rows, then
 * calls checkQueryState to choose a banner. Banner buttons either reload the registry state
 * (loadStatus, passing false) or request a new query (submitQuery, passing true). Load results go
 * to onStatusUpdated, which stores the new QueryInfo and, while the query is InProgress, polls
 * every 2 seconds until retryCount reaches 10. status is read by the banner and click handlers, so
 * setVaccineStatus must run before any of them.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.model.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.QueryInfo;
import com.brivitra.patientengagement.infectioncontrol.model.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.model.RegistryQueryStatus;
import com.brivitra.patientengagement.infectioncontrol.model.VaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;

import java.util.Date;
import java.util.List;

public class VaccineStatusCard extends CovidStatusDetailRow {
    /**
     * Starts as the plain syringe; setVaccineStatus may switch it to the warning or check-mark
     * drawable before passing it to setRow.
     */
    private int iconResId = R.drawable.syringe;
    private InfectionControlStatus status;
    private PatientContext patientContext;
    private InfectionControlListener actionHandler;
    /**
     * Copied from setVaccineStatus; when true and the query banner is allowed, checkQueryState
     * shows the request-success banner ahead of every other banner.
     */
    private boolean requestSubmitted = false;
    /**
     * When true, checkQueryState shows no registry banner at all; it is also passed to each dose
     * row in addVaccineRows.
     */
    private boolean reconciliationRequired;
    /**
     * Set to true by addVaccineRows when any dose needs or is pending reconciliation;
     * checkQueryState then skips the registry-status banners.
     */
    private boolean hasReconciliation = false;
    /**
     * Counts automatic polls while the registry query is InProgress; retryLoad increments it and
     * onRetryClicked resets it to 0.
     */
    private int retryCount;

    /**
     * status stays null until setVaccineStatus is called.
     */
    public VaccineStatusCard(Context context, PatientContext patientContext, InfectionControlListener actionHandler) {
        super(context);
        this.patientContext = patientContext;
        this.actionHandler = actionHandler;
        this.retryCount = 0;
    }

    /**
     * Passes true for arePastDosesShown, so a Completed status with green light always gets the
     * text that includes the dose counts.
     */
    private static String statusTextFor(Context context, InfectionControlStatus status) {
        return buildStatusText(context, status.getVaccineStatus(), status.getVaccineDosesAdministered(), status.getVaccineDosesRequired(), true, status.isShowVaccineGreenLight());
    }

    /**
     * Return a string text for the vaccine status. If the patient has not
     * yet started the vaccine process, or if their vaccine state is unknown,
     * then "Not Started" or "Unknown" will be returned. If the patient has received
     * all of their doses, then the returned string will differ based on whether
     * "show as green light"/let the end user know that they are fully vaccinated
     * is true or false.
     *
     * @param administered       number of doses administered
     * @param required           number of doses required
     * @param showGreenLight     whether or not the user should be shown as fully vaccinated
     */
    public static String buildStatusText(Context context, VaccineStatus status, int administered, int required, boolean arePastDosesShown, boolean showGreenLight) {
        // Counts are turned into strings for the format resources. For example, Completed with
        // showGreenLight false and 2 of 2 doses falls back to the in-progress text filled with "2"
        // and "2".
        String administeredStr = String.valueOf(administered);
        String requiredStr = String.valueOf(required);
        switch (status) {
            case NotStarted: {
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_not_started);
            }
            case Unknown: {
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_unknown);
            }
            case InProgress: {
                // With no required count known, the plural resource is chosen by the administered
                // count, so 1 dose and 3 doses pick different quantity forms.
                if (required > 0){
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, administeredStr, requiredStr);
                } else {
                    return context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses, administered, administered);
                }
            }
            case Completed: {
                // display as "in progress" status if green light is not enabled
                if (!showGreenLight) {
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, administeredStr, requiredStr);
                }

                if (arePastDosesShown) {
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_completed, administeredStr, requiredStr);
                }

                return context.getString(R.string.wp_infection_control_covid_vaccine_status_completed_no_doses);
            }
        }

        // Reached for any VaccineStatus value without a case above; a null status throws
        // NullPointerException at the switch instead.
        return null;
    }

    /**
     * The date is formatted as medium month, date and year.
     */
    private String getSubtitle(Date nextDueDate, int administeredDoses, int requiredDoses) {
        String dateStr = DateUtil.getDateString(nextDueDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // One of two doses gets its own text that carries only the date.
        if (requiredDoses == 2 && administeredDoses == 1){
            return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle_two_doses, dateStr );
        }
        // Otherwise the next dose number is administered + 1, e.g. 2 of 3 administered gives "3"
        // with the due date.
        return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle, String.valueOf(administeredDoses + 1), dateStr);
    }

    /**
     * A failed query submission returns to the default banner, so retry and submit are offered
     * again.
     */
    private void onStatusLoadFailed(WebServiceFailedException e) {
        showDefaultBanner();
    }

    /**
     * After a successful submission the banner is hidden and accessibility focus moves to the
     * primary text, so a screen reader announces the row.
     */
    private void onRequestComplete(QueryInfoResponse response) {
        super.hideBanner();
        primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    private void onStatusUpdated(QueryInfo queryInfo) {
        if (queryInfo == null) {
            return;
        }

        // set accessibility focus, but only if the banner text actually changed
        RegistryQueryStatus oldStatus = this.status.getQueryInfo().getRegistryQueryStatus();
        RegistryQueryStatus newStatus = queryInfo.getRegistryQueryStatus();
        // Compared before setQueryInfo overwrites the stored info; afterwards the two would always
        // match.
        boolean shouldSetFocus = oldStatus != newStatus;

        this.status.setQueryInfo(queryInfo);

        switch (queryInfo.getRegistryQueryStatus()) {
            case CompleteNewData: {
                // when new data has arrived, notify the listener
                if (actionHandler != null) {
                    // Returns without a banner or focus change; the listener receives null.
                    actionHandler.onStatusLoaded(null);
                }
                return;
            }
            case CompleteNoData:
            case NotStarted: {
                showFailedBanner();
                break;
            }
            case InProgress: {
                // Keep retrying until we've maxed out our retry attempts
                if (retryCount < 10) {
                    // Each poll runs retryLoad, which increments retryCount and reloads without
                    // the loading banner; after 10 polls the failed banner is shown. The Handler
                    // posts on the looper of the calling thread.
                    new Handler().postDelayed(this::retryLoad, 2000);
                } else {
                    showFailedBanner();
                    // Focus is forced because InProgress to InProgress leaves shouldSetFocus false
                    // even though the banner text now changes.
                    shouldSetFocus = true;
                }
                break;
            }
            default: {
                showDefaultBanner();
                break;
            }
        }

        // set accessibility focus if needed
        if (shouldSetFocus) {
            infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    /**
     * Builds one dose view per administered vaccine, stacked vertically, and sets them as the
     * row's custom subtext; nothing happens if the list is empty or any of the context, status or
     * theme is null.
     */
    private void addVaccineRows(List<AdministeredVaccine> administeredVaccines, IPETheme theme) {
        if (administeredVaccines != null && !administeredVaccines.isEmpty() && patientContext != null && status != null && theme != null) {
            boolean showBanner = false;
            LinearLayout vaccineSubtextLayout = new LinearLayout(getContext());
            vaccineSubtextLayout.setOrientation(LinearLayout.VERTICAL);

            for (AdministeredVaccine administeredVaccine : administeredVaccines) {
                CovidVaccineDoseSubtextView covidVaccineDoseSubtextView = new CovidVaccineDoseSubtextView(getContext(), patientContext, this.status, actionHandler);
                // Uses only status and patientContext, so it gives the same value for every dose
                // in the loop.
                boolean hasClinicCovidOrder = InfectionControlHelper.hasAnyCovidRecord(this.status, patientContext);
                covidVaccineDoseSubtextView.bindDose(administeredVaccine, hasClinicCovidOrder, theme, reconciliationRequired);
                vaccineSubtextLayout.addView(covidVaccineDoseSubtextView);
                if (administeredVaccine.needsReconciliation() || administeredVaccine.isPendingReconciliation()) {
                    this.hasReconciliation = true;
                    showBanner = true;
                }
            }

            super.setCustomSubtext(vaccineSubtextLayout);
            // always expand when reconciliation is enabled and a vaccine is incomplete
            IPEOrganization org = patientContext.getOrganization();
            // The ternary binds after the || chain: when the reconciliation feature is on and a
            // vaccine is incomplete the row always expands; otherwise it expands only if some dose
            // needs or is pending reconciliation.
            if (org == null || !org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) || !status.hasIncompleteVaccine() ? showBanner : true) {
                super.expand();
            }
        }
    }

    /**
     * Quietly does nothing without a context, patient context or user.
     */
    private void loadStatus(boolean showLoadingUI) {
        if (getContext() == null || patientContext == null || patientContext.getUser() == null) {
            return;
        }

        if (showLoadingUI) {
            showLoadingBanner();
        }

        // Passes false where submitQuery passes true; success goes to onLoadComplete and errors go
        // to onQueryFailed.
        WebService ws = (WebService)InfectionControlServiceProvider.getInstance().queryImmunizationRegistry(patientContext, false);
        ws.setCompleteListener((OnWebServiceCompleteListener<QueryInfoResponse>) this::onLoadComplete);
        ws.setErrorListener(this::onQueryFailed);
        ws.run();
    }

    /**
     * When the registry cannot be queried, the failed banner is shown instead of starting a load.
     */
    private void onRetryClicked(View v) {
        if (status.getQueryInfo() == null || !status.getQueryInfo().isCanQueryRegistry()) {
            showFailedBanner();
            return;
        }

        // Resetting gives a manual retry the full budget of 10 polls.
        retryCount = 0;
        loadStatus(true);
    }

    private void onQueryFailed(WebServiceFailedException e) {
        showDefaultBanner();
    }

    /**
     * A null response is ignored, so any loading banner stays as it is.
     */
    private void onLoadComplete(QueryInfoResponse response) {
        if (response != null) {
            onStatusUpdated(response.getQueryInfo());
        }
    }

    private void onSubmitClicked(View v) {
        submitQuery();
    }

    /**
     * actionHandler must be non-null here; the handler is not checked before the call.
     */
    private void onDetailsClicked(View v){
        actionHandler.onVaccineDetailsClicked();
    }

    /**
     * Success goes to onRequestComplete, which only hides the banner, so a submission does not
     * start the polling loop in onStatusUpdated.
     */
    private void submitQuery() {
        // request a new registry query
        WebService ws = (WebService)InfectionControlServiceProvider.getInstance().queryImmunizationRegistry(patientContext, true);
        ws.setCompleteListener((OnWebServiceCompleteListener<QueryInfoResponse>) this::onRequestComplete);
        ws.setErrorListener(this::onStatusLoadFailed);
        ws.run();
    }

    private void onEditClicked(View v) {
        actionHandler.onVaccineDetailsClicked();
    }

    private void retryLoad() {
        retryCount++;
        loadStatus(false);
    }

    /**
     * Banner priority is: submitted request, then pending patient update, then the registry
     * status, and the last applies only when there is no administered vaccine and no
     * reconciliation. If no case applies, the current banner is left in place.
     */
    private void checkQueryState() {
        if (!reconciliationRequired && patientContext != null) {
            IPEOrganization activeOrg = patientContext.getOrganization();
            if (activeOrg != null && activeOrg.isFeatureAvailable(SupportedFeature.COVID_REGISTRY_QUERY)) {
                boolean shouldShowBanner =
                    status.getQueryInfo() != null &&
                    status.getQueryInfo().isCanShowQueryBanner();

                if (shouldShowBanner) {
                    if (requestSubmitted) {
                        showRequestSuccessBanner();
                    } else if (status.isHasPendingPatientUpdate()) {
                        showSubmittedBanner();
                    } else if (!status.hasAdministeredVaccine() && !hasReconciliation) {
                        switch (status.getQueryInfo().getRegistryQueryStatus()) {
                            case Disabled: {
                                showEnterDetailsBanner();
                                break;
                            }
                            case CompleteNewData: {
                                showSuccessBanner();
                                break;
                            }
                            case CompleteNoData: {
                                showFailedBanner();
                                break;
                            }
                            case InProgress: {
                                // Starts a load with the loading banner; its result reaches
                                // onStatusUpdated, which keeps polling while still InProgress.
                                loadStatus(true);
                                break;
                            }
                            default: {
                                showDefaultBanner();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showLoadingBanner() {
        super.showBannerActionLoading(
                getContext().getString(R.string.wp_infection_control_loading_query_title),
                getContext().getString(R.string.wp_infection_control_loading_query_message),
                null,
                null,
                BannerStyle.INFORMATIONAL, true);
    }

    private void showSubmittedBanner() {
        super.showBannerAction(
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
                null,
                null,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * Primary button retries the load via onRetryClicked; secondary button submits a new query via
     * onSubmitClicked.
     */
    private void showDefaultBanner() {
        super.showBannerActions(
                getContext().getString(R.string.wp_infection_control_default_query_title),
                getContext().getString(R.string.wp_infection_control_default_query_message),
                getContext().getString(R.string.wp_infection_control_query_primary_button_text),
                this::onRetryClicked,
                getContext().getString(R.string.wp_infection_control_query_secondary_button_text),
                this::onSubmitClicked,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * Shows nothing when the questionnaire link is null or blank, so the earlier banner stays.
     */
    private void showEnterDetailsBanner(){
        if (!StringUtils.isNullOrWhiteSpace(status.getVaccineQuestionnaireEpicHttp())) {
            super.showBannerAction(
                    getContext().getString(R.string.wp_infection_control_default_query_title),
                    getContext().getString(R.string.wp_infection_control_recon_enter_details),
                    getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                    this::onDetailsClicked,
                    BannerStyle.INFORMATIONAL);
        }
    }

    private void showRequestSuccessBanner() {
        super.showBannerAction(
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
                null,
                null,
                BannerStyle.SUCCESS);
        // Focus goes to the banner title so the success message is announced.
        infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Both branches use the same title and style; only a non-blank questionnaire link adds the
     * enter-details button, which opens vaccine details.
     */
    private void showFailedBanner() {
        String title;
        String message;
        String btnText = null;
        View.OnClickListener onClickListener = null;
        BannerStyle style;

        if (!StringUtils.isNullOrWhiteSpace(status.getVaccineQuestionnaireEpicHttp())) {
            title = getContext().getString(R.string.wp_infection_control_failed_query_title);
            message = getContext().getString(R.string.wp_infection_control_failed_query_try_again_or_enter_details);
            btnText = getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text);
            onClickListener = this::onEditClicked;
            style = BannerStyle.INFORMATIONAL;
        } else {
            title = getContext().getString(R.string.wp_infection_control_failed_query_title);
            message = getContext().getString(R.string.wp_infection_control_failed_query_message);
            style = BannerStyle.INFORMATIONAL;
        }

        super.showBannerAction(title, message, btnText, onClickListener, style);
    }

    private void showSuccessBanner() {
        super.showBannerAction(
                getContext().getString(R.string.wp_infection_control_success_query_title),
                getContext().getString(R.string.wp_infection_control_success_query_message),
                null,
                null,
                BannerStyle.SUCCESS);
        infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Tells the patient that records the organization cannot share may be missing from this card.
     */
    public void showBannerDescription() {
        // Replaces any current banner with this informational text.
        super.showBanner(getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main), BannerStyle.INFORMATIONAL);
    }

    /**
     * Status and flags are stored before the switch because addVaccineRows and checkQueryState
     * read them.
     */
    public void setVaccineStatus(InfectionControlStatus status, boolean showDivider, IPETheme theme, boolean didSubmitRequest, boolean reconcileRequired) {
        super.setTheme(theme);

        String primaryText;
        String secondaryText = null;
        String linkText = null;
        this.status = status;
        this.requestSubmitted = didSubmitRequest;
        this.reconciliationRequired = reconcileRequired;

        Context context = getContext();
        switch (status.getVaccineStatus()) {
            case NotStarted: {
                primaryText = statusTextFor(context, status);
                // A NotStarted status can still list doses; the link text is shown only when the
                // list is empty. The list must be non-null for size().
                if (this.status.getAdministeredVaccines().size() > 0) {
                    addVaccineRows(this.status.getAdministeredVaccines(), theme);
                } else {
                    linkText = getContext().getString(R.string.wp_infection_control_covid_vaccine_status_not_started_subtext);
                }
                checkQueryState();
                break;
            }
            case Unknown: {
                primaryText = statusTextFor(context, status);
                linkText = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_unknown_subtext);
                // Unknown shows a warning banner and never reaches checkQueryState.
                super.showBanner(
                        getResources().getString(R.string.wp_infection_control_covid_vaccine_status_incomplete_banner_text),
                        BannerStyle.WARNING);
                break;
            }
            case InProgress: {
                primaryText = statusTextFor(context, status);
                // The subtitle appears only when a next due date exists.
                if (status.getNextVaccineDueDate() != null) {
                    secondaryText = getSubtitle(status.getNextVaccineDueDate(), status.getVaccineDosesAdministered(), status.getVaccineDosesRequired());
                }
                addVaccineRows(status.getAdministeredVaccines(), theme);
                if (patientContext != null && patientContext.getOrganization() != null) {
                    IPEOrganization org = patientContext.getOrganization();
                    // With the reconciliation feature on and an incomplete vaccine, the icon
                    // becomes the warning syringe with a warning description.
                    if (org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && this.status.hasIncompleteVaccine()) {
                        iconResId = R.drawable.syringe_yield;
                        icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                    }
                }
                checkQueryState();
                break;
            }
            case Completed: {
                primaryText = statusTextFor(context, status);
                addVaccineRows(status.getAdministeredVaccines(), theme);
                if (patientContext != null && patientContext.getOrganization() != null) {
                    IPEOrganization org = patientContext.getOrganization();
                    if (org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && this.status.hasIncompleteVaccine()) {
                        iconResId = R.drawable.syringe_yield;
                        icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                    }
                }

                // Green light replaces any warning icon set just above and clears its description;
                // registry banners are skipped in this case.
                if (status.isShowVaccineGreenLight()) {
                    this.primaryText.setTextColor(InfectionControlHelper.SUCCESS_COLOR);
                    iconResId = R.drawable.circle_check_icon;
                    this.icon.setContentDescription(null);
                } else {
                    checkQueryState();
                }

                break;
            }
            default: {
                // Hides the whole row and returns before setRow and setOrg.
                this.setVisibility(GONE);
                return;
            }
        }

        // iconResId here is the value left by the case above.
        super.setRow(primaryText, secondaryText, linkText, iconResId, null, showDivider);
        super.setOrg(status.getVaccineStatusOrganizationInfo());
    }
}
