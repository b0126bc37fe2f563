/*
 * Shows a patient's COVID vaccine or test status before full login, behind a restricted access
 * token. start stores its collaborators, registers a resume observer, inflates the views in a
 * loading state, and then logs in. On login, infection-control access is checked and the view
 * model's status LiveData is observed, and each update goes through onChanged to updateView.
 * patientContext and covidStatus are shared by the button handlers and the resume observer.
 * resetState clears both and logs in again when the session has lapsed or the user has timed out.
 * Two flags reopen the sheet the user tapped once the fresh status arrives. Nothing is inflated or
 * loaded until start is called.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IPhonebookEntry;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidBarcodeBottomSheet;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidStatusBottomSheetFragment;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlViewModel;
import com.brivitra.patientengagement.infectioncontrol.model.TestingStatus;
import com.brivitra.patientengagement.infectioncontrol.model.VaccineStatus;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Custom view that displays the prelogin COVID status information.
 */
public class PreloginCovidStatusWidget extends FrameLayout implements Observer<InfectionControlStatus> {

    /**
     * View model given to start. It supplies the status LiveData and refreshes it for a patient
     * context.
     */
    private InfectionControlViewModel repository;
    /**
     * Set by a successful restricted-access login and cleared by resetState. It is null before
     * login.
     */
    private PatientContext patientContext;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView nameText;
    private ActionButton detailsButton;
    private ViewGroup contentRoot;
    private ViewGroup contentView;
    private View loadingView;
    private TextView loadingMessage;
    private TextView errorText;
    /**
     * Created on the first observeStatus call and kept afterwards, even across resetState. Later
     * logins refresh it instead of subscribing again.
     */
    private LiveData<InfectionControlStatus> statusLiveData;
    private LifecycleOwner lifecycleOwner;
    /**
     * Latest value delivered by the LiveData. It is null before the first delivery and after
     * resetState.
     */
    private InfectionControlStatus covidStatus;
    private IPhonebookEntry phonebookEntry;
    private IPETheme theme;
    private ActionButton barcodesButton;
    /**
     * Set when a barcode or details tap finds a timed-out user. updateView consumes it after the
     * next status delivery.
     */
    private boolean openBarcodesOnResume;
    private boolean openDetailsOnResume;

    /**
     * Does not inflate anything, and start has to be called before the widget shows content.
     */
    public PreloginCovidStatusWidget(Context context) {
        super(context);
    }

    /**
     * Starts the widget.  Call this method to activate the view. You MUST call this method to have any functionality.
     * @param lifecycleOwner Your activity or fragment that this view resides in. The view observes its lifecycle and status updates with it.
     * @param repository The view model
     * @param phonebookEntry A phonebook entry or null.
     * @param theme The specific theme to use for any authentication steps required.
     */
    public void start(LifecycleOwner lifecycleOwner, InfectionControlViewModel repository, IPhonebookEntry phonebookEntry, IPETheme theme) {
        this.lifecycleOwner = lifecycleOwner;
        this.repository = repository;
        this.phonebookEntry = phonebookEntry;
        this.theme = theme;
        // The resume observer is registered first. Views are inflated before login because the
        // login callbacks show errors or content in them.
        observeLifecycle();
        initViews();
        loginWithRestrictedAccess();
    }

    @Override
    public void onChanged(InfectionControlStatus covidStatus) {
        // LiveData callback. A null status reaches updateView, which shows the general loading
        // error.
        this.covidStatus = covidStatus;
        updateView();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout, so contentRoot is this widget
        // itself.
        contentRoot = (ViewGroup) inflate(getContext(), R.layout.prelogin_covid_fragment, this);
        loadingView = contentRoot.findViewById(R.id.wp_covid_status_loadingview);
        loadingMessage = loadingView.findViewById(R.id.wp_loading_message);
        contentView = contentRoot.findViewById(R.id.wp_prelogin_covid_status_content);
        statusIcon = contentRoot.findViewById(R.id.wp_prelogin_covid_status_icon);
        statusText = contentRoot.findViewById(R.id.wp_prelogin_covid_status_text);
        nameText = contentRoot.findViewById(R.id.wp_prelogin_covid_name_text);
        detailsButton = contentRoot.findViewById(R.id.wp_prelogin_covid_show_details_button);
        barcodesButton = contentRoot.findViewById(R.id.wp_prelogin_covid_show_barcodes_button);
        errorText = contentRoot.findViewById(R.id.wp_prelogin_covid_status_errortext);

        // The loading state stays visible until login fails or the first status arrives.
        showLoading();
        detailsButton.setOnClickListener(this::onDetailsClicked);
        detailsButton.setStyle(ActionButton.ButtonStyle.THEMELESS_BLUE);
        detailsButton.setEnabled(true);
    }

    private void observeStatus() {
        if (statusLiveData == null) {
            // The first call subscribes with the lifecycle owner, so updates follow that owner's
            // lifecycle. Later calls only ask the view model to refresh, and the existing observer
            // receives the new value.
            statusLiveData = repository.getStatus(patientContext);
            statusLiveData.observe(lifecycleOwner, this);
        } else {
            repository.refreshStatus(patientContext);
        }
    }


    /**
     * Logs in with a restricted access token and, if access is allowed, loads the COVID status
     */
    private void loginWithRestrictedAccess() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // Without an authentication component the method returns, and the widget stays in its
        // loading state.
        if (authenticationComponentAPI == null) {
            return;
        }
        IRestrictedAccessTokenLoginListener restrictedAccessTokenLoginListener = new IRestrictedAccessTokenLoginListener() {
            @Override
            public void onLogin(PatientContext patientContext) {
                PreloginCovidStatusWidget.this.patientContext = patientContext;
                IInfectionControlComponentAPI infectionControlComponentAPI = ComponentAPIProvider
                        .getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                // Access is denied when the infection-control component is missing or does not
                // report ACCESS_ALLOWED. In that case the restricted token is removed, the
                // lost-access message is shown, and status is not observed.
                if (infectionControlComponentAPI == null || infectionControlComponentAPI
                        .hasAccessForPreloginCovidStatus(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
                    authenticationComponentAPI.removeRestrictedAccessToken(patientContext, RestrictedAccessTokenType.PreloginCovidStatus, true);
                    showError(getContext().getString(R.string.wp_infection_control_prelogin_covid_lost_access));
                    return;
                }
                observeStatus();
            }

            @Override
            public void onError(String errorMessage) {
                // Login errors show the message supplied by the authentication component.
                showError(errorMessage);
            }
        };


        // The phonebook entry and theme from start are passed through. The outcome arrives through
        // the listener above.
        authenticationComponentAPI.loginWithRestrictedAccessToken(
                getContext(),
                RestrictedAccessTokenType.PreloginCovidStatus,
                phonebookEntry,
                this.theme,
                restrictedAccessTokenLoginListener);
    }

    /**
     * Clears the loaded status and context and shows loading again. statusLiveData is kept, so the
     * next successful login refreshes the existing subscription.
     */
    private void resetState() {
        covidStatus = null;
        patientContext = null;
        showLoading();
        loginWithRestrictedAccess();
    }

    /**
     * Runs on each updateView that shows the button, and setting the same listener again replaces
     * the previous one.
     */
    private void setupBarcodesButton() {
        barcodesButton.setOnClickListener(this::onBarcodesClicked);
        barcodesButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_THEMELESS_BLUE);
        barcodesButton.setEnabled(true);
    }

    private void onBarcodesClicked(View view) {
        showBarcodeSheet();
    }

    private void onDetailsClicked(View v) {
        showDetailsSheet();
    }

    private void showGeneralError() {
        showError(getContext().getString(R.string.wp_infection_control_prelogin_covid_general_loading_error));
    }

    /**
     * An error hides both the loading view and the content, so only the message is visible.
     */
    private void showError(String message) {
        errorText.setText(message);
        loadingView.setVisibility(GONE);
        contentView.setVisibility(GONE);
        errorText.setVisibility(VISIBLE);
    }

    private void showLoading() {
        // The null checks let this run before initViews has assigned the views.
        if (loadingView != null) {
            loadingView.setVisibility(VISIBLE);
            loadingMessage.setText(getContext().getString(R.string.wp_infection_control_prelogin_covid_loading_text));
        }
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
        if (errorText != null) {
            errorText.setVisibility(GONE);
        }
    }

    private void showBarcodeSheet() {
        // A timed-out user triggers a new restricted login instead of opening the sheet. The flag
        // makes updateView open the barcodes once the fresh status arrives.
        if(patientContext != null && patientContext.getUser() != null && patientContext.getUser().isTimeout()){
            openBarcodesOnResume = true;
            resetState();
            return;
        }
        BottomSheetDialogFragment bottomSheet = CovidBarcodeBottomSheet.newInstance(covidStatus, patientContext);
        // A fragment manager exists only when the context is an AppCompatActivity. Otherwise the
        // sheet is created but never shown.
        FragmentManager fragMgr = getContext() instanceof AppCompatActivity ? ((AppCompatActivity) getContext()).getSupportFragmentManager() : null;
        if (fragMgr != null) {
            bottomSheet.show(fragMgr, "covidBarcodeBottomSheet");
        }
    }

    private void showDetailsSheet() {
        // Same timeout handling as showBarcodeSheet, but it reopens the details sheet after the
        // reload.
        if(patientContext != null && patientContext.getUser() != null && patientContext.getUser().isTimeout()){
            openDetailsOnResume = true;
            resetState();
            return;
        }
        BottomSheetDialogFragment bottomSheet = CovidStatusBottomSheetFragment.newInstance(covidStatus, patientContext, true);
        FragmentManager fragMgr = getContext() instanceof AppCompatActivity ? ((AppCompatActivity) getContext()).getSupportFragmentManager() : null;
        if (fragMgr != null) {
            bottomSheet.show(fragMgr, "covidBottomSheet");
        }
    }

    /**
     * Loading and error are always hidden first. A null status then switches to the general error
     * instead of content.
     */
    private void updateView() {
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        if (errorText != null) {
            errorText.setVisibility(GONE);
        }
        if (covidStatus == null) {
            showGeneralError();
            return;
        }
        if (contentView == null) {
            return;
        }

        // The barcodes button is hidden by default. It is shown only once a patient context exists
        // and the helper finds a COVID record in the status.
        barcodesButton.setVisibility(GONE);
        if (patientContext != null && InfectionControlHelper.hasAnyCovidRecord(covidStatus, patientContext)) {
            setupBarcodesButton();
            barcodesButton.setVisibility(VISIBLE);
        }
        contentView.setVisibility(VISIBLE);
        setStatusText(covidStatus);
        nameText.setText(getResources().getString(R.string.wp_infection_control_prelogin_covid_primary_text, covidStatus.getPatientDisplayName()));
        // Details take precedence over barcodes. Each flag is cleared before its sheet opens, so a
        // new timeout inside the show method can set it again. If both flags are set, the barcodes
        // flag waits for the next update.
        if(openDetailsOnResume) {
            openDetailsOnResume = false;
            showDetailsSheet();
        } else if(openBarcodesOnResume){
            openBarcodesOnResume = false;
            showBarcodeSheet();
        }
    }

    private void setStatusText(InfectionControlStatus status) {
        // A vaccine record means InProgress or Completed. A test record means Pending, NotDetected
        // or Detected.
        boolean hasVaccineRecord;
        switch (status.getVaccineStatus()) {
            case InProgress:
            case Completed:
                hasVaccineRecord = true;
                break;
            default:
                hasVaccineRecord = false;
                break;
        }
        boolean hasTestRecord;
        switch (status.getTestingStatus()) {
            case Pending:
            case NotDetected:
            case Detected:
                hasTestRecord = true;
                break;
            default:
                hasTestRecord = false;
                break;
        }
        // The test branch runs only with a test record and no vaccine record. For example, a
        // Pending test with no vaccine record shows the plain beaker and the Pending text. A
        // vaccine record always selects the vaccine branch.
        if (!hasVaccineRecord && hasTestRecord) {
            // if a patient has a test record but no vaccine record, go with the test status
            if (status.getTestingStatus() == TestingStatus.Detected) {
                statusIcon.setImageResource(R.drawable.beakerwithcritical_emblem);
                statusText.setTextColor(InfectionControlHelper.ALERT_COLOR);
            } else {
                // for any other test status, go with the beaker icon, but no special text color
                statusIcon.setImageResource(R.drawable.beaker_emblem);
            }
            // A test status without display text replaces the content with the general error.
            final String code = CovidTestStatusRow.getTestStatusText(getContext(), status.getTestingStatus());
            if (code == null) {
                showGeneralError();
            } else {
                statusText.setText(code);
            }

        } else {
            // This assumes patientContext is set, which holds when the status came through
            // observeStatus after login.
            IPEOrganization org = patientContext.getOrganization();
            // The warning syringe icon needs the reconciliation feature and an incomplete vaccine.
            // The completed-with-green-light check below runs afterwards, so when both apply the
            // check icon wins.
            if (org != null && org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && covidStatus.hasIncompleteVaccine()) {
                statusIcon.setImageResource(R.drawable.syringe_emblem_yield);
                statusIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
            }
            if (status.getVaccineStatus() == VaccineStatus.Completed && status.isShowVaccineGreenLight()) {
                statusIcon.setImageResource(R.drawable.circle_check_icon);
                statusText.setTextColor(InfectionControlHelper.SUCCESS_COLOR);
            }
            // The text is built from the vaccine status, the doses given and the doses required. A
            // null result falls back to the general error.
            final String vaccineStatusText
                    = VaccineStatusCard.buildStatusText(
                    getContext(),
                    status.getVaccineStatus(),
                    status.getVaccineDosesAdministered(),
                    status.getVaccineDosesRequired(),
                    false,
                    covidStatus.isShowVaccineGreenLight());
            if (vaccineStatusText == null) {
                showGeneralError();
            } else {
                statusText.setText(vaccineStatusText);
            }
        }
    }

    /**
     * start calls this method. It adds a new resume observer on each call and does nothing without
     * a lifecycle owner.
     */
    public void observeLifecycle() {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void reloadCovidStatusIfNecessary() {
                    // Nothing has loaded yet, so there is no stale data to reset.
                    if (covidStatus == null) {
                        return;
                    }

                    //If there is no current restricted access session, reset the stored data and fetch it again
                    IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                            .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                    // Without a current restricted access session, the data is reset and login
                    // runs again. If the authentication component is missing, the data is kept.
                    if (authenticationComponentAPI != null && !authenticationComponentAPI.hasCurrentRestrictedAccessSession()) {
                        resetState();
                    }
                }
            });
        }
    }
}
