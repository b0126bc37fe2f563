/*
 * Shows a patient's COVID status, taken from an activity-scoped view model, and rebuilds the
 * status view each time the observed value changes. A PDF download first requests a document.
 * While the server reports it as still generating, the request is repeated once a second until it
 * is ready or the retry limit is reached, and the finished document is then opened through a deep
 * link. The "preview before login" switch is backed by a restricted access token: turning it on
 * runs onboarding and then creates the token, while turning it off, or replacing a token owned by
 * another org or user, goes through a confirmation alert. The fields covidStatus, retryCount and
 * the pdf/initial-load flags are shared state, changed by the view model callback, the download
 * polling and the click handlers.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlViewModel;
import com.brivitra.patientengagement.infectioncontrol.model.VaccinePdfInfo;
import com.brivitra.patientengagement.infectioncontrol.model.VaccinePdfResponse;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusView;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the patient's COVID status, with options to scan QR codes, download the record as a PDF
 * or export it to a health wallet.
 */
public class CovidStatusFragment extends Fragment implements
        Observer<InfectionControlStatus>,
        InfectionControlListener,
        IOnboardingListener,
        IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate, which reads the title only
     * when the patient context key is present.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_TITLE = ".infectioncontrol.CovidStatusFragment.KEY_TITLE";

    /**
     * Limit on repeat polls while the document is still generating. With DOWNLOAD_DELAY at 1000
     * ms, a download sends at most eleven requests (the first plus ten repeats), spaced about one
     * second apart, before it reports that the record is taking long.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Delay in milliseconds passed to Handler.postDelayed before each repeat document request.
     */
    private static final int DOWNLOAD_DELAY = 1000;

    /**
     * Last status delivered to onChanged. It is null while loading and after clearStatus. The
     * click handlers and export helpers dereference it directly, so they rely on being reachable
     * only from the status view and buttons that refreshDetails builds for a non-null status.
     */
    private InfectionControlStatus covidStatus;
    private PatientContext patientContext;
    private CovidStatusView statusView;
    private View loadingView;
    private FrameLayout loadingFrame;
    private View errorView;
    private ViewGroup detailsHolder;
    private InfectionControlViewModel viewModel;
    /**
     * Set in each refreshDetails from InfectionControlHelper.hasAnyCovidRecord. It decides whether
     * the scan QR button and the health wallet share option appear.
     */
    private boolean exportAvailable;
    private BottomButton scanQrButton;
    private BottomButton exportButton;
    private IComponentHost componentHost;
    private IPETheme theme;
    private String title;
    /**
     * Number of repeat polls already sent for the current download. exportPdf and onCreate set it
     * to zero, and retryDownload increments it.
     */
    private int retryCount;
    /**
     * Stays true until the first onChanged completes, so the very first status delivered can never
     * be flagged as newly available.
     */
    private boolean initialLoad = true;
    /**
     * Pending-update flag of the previous non-null status, compared with the current one in
     * onChanged.
     */
    private boolean previousPdfAvailable = false;
    /**
     * Passed to CovidStatusView.bind on each rebuild. It is recomputed on every onChanged.
     */
    private boolean pdfNewlyAvailable = false;
    /**
     * Controls whether onboardingDismissed shows a toast when onboarding closes without
     * completing. launchOnboarding (the preview switch path) clears it, and onOnboardingRequested
     * sets it.
     */
    private boolean showDismissToast = true;

    /**
     * Creates a new instance of this CovidStatusFragment by using the arguments: patientContext and title.
     * @param patientContext The patient context to fetch the vaccination status.
     * @param title The fragment's title.
     * @return The newly created CovidStatusFragment.
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, String title) {
        // The arguments go into the fragment's Bundle rather than fields, so the framework
        // restores them when it recreates the fragment.
        CovidStatusFragment fragment = new CovidStatusFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The available options in the share dialog.
     */
    public enum ShareOption {
        /**
         * Download the vaccination record as a PDF to be viewed as a file.
         */
        DOWNLOAD_PDF,
        /**
         * Export the vaccination record to be used in a health wallet.
         */
        HEALTH_WALLET_EXPORT
    }

    /**
     * index is the position the dialog reports. showShareDialog adds labels and options in the
     * same order, so the index maps to the right action. For example, when PDF is unavailable but
     * a wallet record exists, the list holds one item and index 0 resolves to
     * HEALTH_WALLET_EXPORT.
     */
    private void onShareOptionSelected(int index, final List<ShareOption> options) {
        switch (options.get(index)) {
            case DOWNLOAD_PDF:
                exportPdf();
                break;
            case HEALTH_WALLET_EXPORT:
                openHealthWalletExport();
                break;
        }
    }

    private void onScanQrClicked(View view) {
        openScanQrCodes();
    }
    
    /**
     * After a user-confirmed removal the preview switch is unchecked, so the view matches the
     * token state.
     */
    private void onRemoveTokenConfirmed(IPEOrganization organization, DialogInterface dialog, int which) {
        removeRestrictedAccessToken(organization, true);
        statusView.setStatusPreviewChecked(false);
    }
    
    /**
     * Builds the user context for the given organization and the patient's user, then asks the
     * authentication component to drop the prelogin COVID token, passing userConfirmed through
     * unchanged. If no authentication component is registered, nothing happens.
     */
    private void removeRestrictedAccessToken(IPEOrganization organization, boolean userConfirmed) {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IPEUser user = patientContext.getUser();

        if (authenticationComponentAPI == null) {
            return;
        }

        UserContext userContext = ContextProvider.get().getContext(organization, user);
        authenticationComponentAPI.removeRestrictedAccessToken(userContext, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, userConfirmed);
    }
    
    /**
     * The exception is not inspected. Any service failure hides the loading overlay and shows the
     * same generic download-failed alert.
     */
    private void showDownloadFailed(WebServiceFailedException exception) {
        showError(getString(R.string.wp_infection_control_download_failed));
    }
    
    /**
     * Handles one poll result. A generated document with a non-blank id is cached on the status,
     * so a later exportPdf opens it directly. A status that is still generating schedules another
     * request until retryCount reaches MAX_RETRIES. Trace: exportPdf sets the count to 0, and
     * responses seen at counts 0 through 9 each schedule a retry; the eleventh response, seen at
     * count 10, shows the taking-long alert. Results that arrive after the fragment detaches are
     * dropped.
     */
    private void handleDocumentResult(VaccinePdfInfo vaccinePdfInfo) {
        if (getContext() == null) {
            return;
        }

        boolean reDownload = false;
        int errorId = R.string.wp_infection_control_download_failed;

        // A missing info object is treated like any other failed download.
        if (vaccinePdfInfo == null) {
            showError(getString(errorId));
            return;
        }

        switch (vaccinePdfInfo.getDocumentStatus()) {
            case DocumentGenerated:
                if (!StringUtils.isNullOrWhiteSpace(vaccinePdfInfo.getDocumentId())) {
                    covidStatus.setVaccinePdfInfo(vaccinePdfInfo);
                    openDocumentDeepLink(vaccinePdfInfo.getDocumentId());
                    hideLoading();
                } else {
                    showError(getString(errorId));
                }
                break;
            // No branch here hides the loading overlay, so it stays visible across the whole
            // sequence of polls.
            case GeneratingDocument:
                // retryCount is reset when a new download starts, so only the polls of this
                // download count toward this limit.
                if (retryCount >= MAX_RETRIES) {
                    showError(getString(R.string.wp_infection_control_download_taking_long));
                } else {
                    reDownload = true;
                }
                break;
            default:
                showError(getString(errorId));
                break;
        }

        // The retry is posted only after the switch, so each branch's UI handling has finished
        // first.
        if (reDownload) {
            // The no-argument Handler binds to the calling thread's Looper, so retryDownload runs
            // on the same thread that delivered this response.
            new Handler().postDelayed(this::retryDownload, DOWNLOAD_DELAY);
        }
    }

    /**
     * A null response changes nothing on screen. Otherwise only the embedded PDF info is examined.
     */
    private void handleDownloadResponse(VaccinePdfResponse response) {
        if (response != null) {
            handleDocumentResult(response.getVaccinePdfInfo());
        }
    }
    
    /**
     * Blank messages are dropped, and so are calls made while there is no host or context.
     * Otherwise an untitled alert with an OK button is pushed through the host using ALERT
     * navigation.
     */
    private void showAlert(String message) {
        if (StringUtils.isNullOrWhiteSpace(message)) {
            return;
        }

        Context context = getContext();
        if (componentHost == null || context == null) {
            return;
        }

        AlertUtil.AlertDialogFragment alertMessage = AlertUtil.makeAlertFragment(context, theme, "", message, true);
        alertMessage.addOKButton(context, null);
        componentHost.launchComponentFragment(alertMessage, NavigationType.ALERT);
    }
    
    /**
     * Replacing removes the current prelogin token (without the user-confirmed flag) and the
     * secondary login token, then starts onboarding. Completing onboarding creates the new token
     * in onboardingDismissed.
     */
    private void onReplaceTokenConfirmed(IPEOrganization organization, DialogInterface dialog, int which) {
        removeRestrictedAccessToken(organization, false);
        removeSecondaryLoginToken();
        launchOnboarding();
    }
    
    /**
     * The spinner is hidden first and unconditionally, so it disappears even when showAlert drops
     * the message.
     */
    private void showError(String message) {
        hideLoading();
        showAlert(message);
    }
    
    private void onExportClicked(View view) {
        showShareDialog();
    }
    
    /**
     * Builds an "attachment" deep link carrying the document id and a PDF extension, then launches
     * it for the patient. The organization id is added only when the record's organization is
     * external.
     */
    private void openDocumentDeepLink(String documentId) {
        if (getContext() == null) {
            return;
        }

        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI == null) {
            return;
        }

        HashMap<String, String> deepLinkParams = new HashMap<>();
        deepLinkParams.put("dcsId", documentId);
        deepLinkParams.put("dcsExt", "PDF");
        if (covidStatus.getVaccineStatusOrganizationInfo() != null && covidStatus.getVaccineStatusOrganizationInfo().isExternal()){
            deepLinkParams.put("org",covidStatus.getVaccineStatusOrganizationInfo().getOrganizationID());
        }

        String dlUrl = deepLinkComponentAPI.constructEpicHttpDeepLinkUrl("attachment",deepLinkParams);
        deepLinkComponentAPI.launchActivity(getContext(), patientContext.getPatient(), dlUrl, null);
    }
    
    /**
     * Opens the barcode display screen as a drill-down, passing the patient context and the
     * current status.
     */
    private void openScanQrCodes() {
        CovidBarcodeDisplayFragment fragment = CovidBarcodeDisplayFragment.newInstance(patientContext, covidStatus);
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }
    
    /**
     * Labels and options are built as parallel lists in the same order, because the dialog reports
     * only the tapped index. Cancel simply dismisses the dialog.
     */
    private void showShareDialog() {
        final List<String> optionStrings = new ArrayList<>();
        final List<ShareOption> options = new ArrayList<>();
        
        if (canExportPdf()) {
            optionStrings.add(getString(R.string.wp_infection_control_download_record_button_text));
            options.add(ShareOption.DOWNLOAD_PDF);
        }
        if (exportAvailable) {
            optionStrings.add(getString(R.string.wp_infection_control_wallet_export_button));
            options.add(ShareOption.HEALTH_WALLET_EXPORT);
        }
        
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.wp_infection_control_status_share_title))
                .setNegativeButton(getString(R.string.wp_infection_control_status_share_cancel), null)
                .setItems(optionStrings.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        onShareOptionSelected(index, options);
                    }
                })
                .create()
                .show();
    }
    
    /**
     * Reuses the document id cached by an earlier successful download. Without one, it resets the
     * retry counter so this download starts a fresh count, then sends the first request.
     */
    private void exportPdf() {
        if (covidStatus.getVaccinePdfInfo() == null || StringUtils.isNullOrWhiteSpace(covidStatus.getVaccinePdfInfo().getDocumentId())) {
            this.retryCount = 0;
            requestDocument();
        } else {
            openDocumentDeepLink(covidStatus.getVaccinePdfInfo().getDocumentId());
        }
    }
    
    /**
     * Needs the vaccine status organization for its external flag and id, and fails straight away
     * without it. Both listeners are attached before run so no callback is missed, and the loading
     * overlay is shown just before the request starts.
     */
    private void requestDocument() {
        PEOrganizationInfo vaccineStatusOrganizationInfo = covidStatus.getVaccineStatusOrganizationInfo();
        if (vaccineStatusOrganizationInfo == null) {
            showError(getString(R.string.wp_infection_control_download_failed));
            return;
        }

        WebService service = (WebService) InfectionControlServiceProvider.getInstance().getCovidPdf(patientContext, vaccineStatusOrganizationInfo.isExternal(), vaccineStatusOrganizationInfo.getOrganizationID());
        service.setCompleteListener((OnWebServiceCompleteListener<VaccinePdfResponse>) response -> CovidStatusFragment.this.handleDownloadResponse(response));
        service.setErrorListener(exception -> CovidStatusFragment.this.showDownloadFailed(exception));

        showLoading();
        service.run();
    }
    
    /**
     * Hides both loading views together. It is a no-op before onViewCreated has looked them up.
     */
    private void hideLoading() {
        if (loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
        }
    }
    
    /**
     * The counter is incremented before the request, so handleDocumentResult compares the number
     * of repeats already sent against MAX_RETRIES.
     */
    private void retryDownload() {
        this.retryCount++;
        requestDocument();
    }
    
    /**
     * Pads the status content by the total height of the visible bottom buttons, so its last rows
     * can scroll clear of them. For example, two visible 56 px buttons give 112 px of padding, and
     * only the scan button visible gives 56 px.
     */
    private void updateBottomInset() {
        int bottomInset = 0;
        if (scanQrButton.getVisibility() == View.VISIBLE) {
            bottomInset += scanQrButton.getHeight();
        }
        if (exportButton.getVisibility() == View.VISIBLE) {
            bottomInset += exportButton.getHeight();
        }
        statusView.setContentBottomPadding(true, bottomInset);
    }
    
    /**
     * Disables the dismiss toast for this path. The target fragment, with this fragment's id as
     * the request code, links the onboarding screen back to this fragment.
     */
    private void launchOnboarding() {
        showDismissToast = false;
        OnboardingHostFragment fragment = CovidOnboardingFragment.newInstance(patientContext);
        fragment.setTargetFragment(this, this.getId());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }
    
    /**
     * The wallet selection screen gets the record types and the primary and record organizations
     * that InfectionControlHelper derives from the current status.
     */
    private void openHealthWalletExport() {
        CovidWalletSelectionFragment fragment = CovidWalletSelectionFragment.newInstance(patientContext,
                InfectionControlHelper.getAvailableRecordTypes(covidStatus, patientContext),
                InfectionControlHelper.getPrimaryOrganization(covidStatus),
                InfectionControlHelper.getRecordOrganization(covidStatus), covidStatus);
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }
    
    /**
     * Does nothing when that component is not registered.
     */
    private void removeSecondaryLoginToken() {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return;
        }
        myChartRefComponentAPI.removeExistingSecondaryLoginToken(getContext());
    }
    
    /**
     * Both buttons are handed the status view's scroll view, cast to NestedScrollView, so the view
     * must supply that type.
     */
    private void setupScanQrButton() {
        scanQrButton.setVisibility(exportAvailable ? View.VISIBLE : View.GONE);
        scanQrButton.setScrollView((NestedScrollView) statusView.getScrollView());
        scanQrButton.setOnClickListener(view -> CovidStatusFragment.this.onScanQrClicked(view));
    }
    
    /**
     * Visible exactly when showShareDialog would list at least one option, judged at the time of
     * this refresh.
     */
    private void setupExportButton() {
        exportButton.setVisibility(canExportPdf() || exportAvailable ? View.VISIBLE : View.GONE);
        exportButton.setScrollView((NestedScrollView) statusView.getScrollView());
        exportButton.setOnClickListener(view -> CovidStatusFragment.this.onExportClicked(view));
    }
    
    /**
     * PDF download needs both the status flag and the COVID_PDF feature on the patient's
     * organization. A null organization gives false.
     */
    private boolean canExportPdf() {
        if (!covidStatus.isCanDownloadPdf()) {
            return false;
        }

        IPEOrganization org = patientContext.getOrganization();
        return org != null && org.isFeatureAvailable(SupportedFeature.COVID_PDF);

    }
    
    /**
     * TalkBack is told the download is in progress, since a spinner alone is not announced.
     */
    private void showLoading() {
        if (loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.VISIBLE);
        }

        if (getContext() != null) {
            AccessibilityUtil.announceWithTalkBack(getContext(), R.string.wp_infection_control_download_record_in_progress);
        }
    }
    
    /**
     * Recomputes the bottom inset after every layout pass, when the button heights and visibility
     * are final.
     */
    private void registerLayoutListener() {
        exportButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> CovidStatusFragment.this.updateBottomInset());
    }
    
    /**
     * With no status, shows the error text and hides the details. Otherwise it discards the old
     * status view, binds a new one and reconfigures both buttons. Because statusView is replaced
     * on each call, later calls such as onSuccess act on the newest view.
     */
    private void refreshDetails() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (covidStatus == null) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
            if (detailsHolder != null) {
                detailsHolder.setVisibility(View.GONE);
            }
        } else {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (detailsHolder == null) {
                return;
            }
            detailsHolder.removeAllViews();

            statusView = new CovidStatusView(getContext());
            statusView.bind(covidStatus, patientContext, theme, false, this, pdfNewlyAvailable, this);
            detailsHolder.addView(statusView);

            detailsHolder.setVisibility(View.VISIBLE);

            // Must run before the two setup calls, since both read exportAvailable.
            exportAvailable = InfectionControlHelper.hasAnyCovidRecord(covidStatus, patientContext);
            setupScanQrButton();
            setupExportButton();

            // On API 22 and later, screen readers visit the scan button before the export button,
            // and the export button before the main content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                scanQrButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_export);
                exportButton.setAccessibilityTraversalBefore(R.id.wp_covid_status_content_root);
            }

            registerLayoutListener();
        }
    }

    @Override
    public void onViewHistoryClicked() {
        // Open covid history fragment here.
        CovidStatusHistoryFragment fragment = CovidStatusHistoryFragment.newInstance(patientContext, covidStatus);
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * A non-null status is handed to the shared view model. A null one clears the screen and asks
     * the view model for a reload.
     */
    @Override
    public void onStatusLoaded(InfectionControlStatus status) {
        if (status != null) {
            viewModel.setStatus(status);
        } else {
            clearStatus();
        }
    }

    /**
     * Records that the prelogin status was acted on, then shows a toast naming the current
     * organization's custom COVID activity title. That title comes from the global context, not
     * from patientContext.
     */
    @Override
    public void onPreloginBannerDismissed() {
        Context context = getContext();
        InfectionControlHelper.markPreloginCovidStatusActed(patientContext);
        String toastString = context.getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast,
                ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE));
        ToastUtil.makeText(context, toastString, Toast.LENGTH_LONG).show();
    }

    /**
     * Example of the newly-available flag: first delivery with pending false stores previous as
     * false. A later delivery with pending true sets pdfNewlyAvailable. The next delivery, still
     * pending true, clears it because previous is now true. A null status resets the flag but
     * leaves previousPdfAvailable unchanged.
     */
    @Override
    public void onChanged(InfectionControlStatus covidStatusFetched) {
        covidStatus = covidStatusFetched;
        pdfNewlyAvailable = false;
        if (covidStatus != null) {
            if (!initialLoad && !previousPdfAvailable && covidStatus.isHasPendingPatientUpdate()) {
                // Newly available only after the first load, when it was not available before but is now.
                pdfNewlyAvailable = true;
            } else {
                pdfNewlyAvailable = false;
            }
            previousPdfAvailable = covidStatus.isHasPendingPatientUpdate();
        }
        refreshDetails();
        // After rendering, the home page feed is told it is stale, because the status it
        // summarises may have changed.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = getContext();
        if (context != null && homePageComponentAPI != null) {
            homePageComponentAPI.notifyFeedInvalidated(context);
        }
        // Cleared after the first delivery even when that status was null.
        initialLoad = false;
    }


    @Override
    public void onVaccineDetailsClicked() {
        // Does nothing without a deep link manager or a questionnaire link.
        IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkManager == null || StringUtils.isNullOrWhiteSpace(covidStatus.getVaccineQuestionnaireEpicHttp())) {
            return;
        }

        Intent intent = deepLinkManager.makeIntentForActivity(covidStatus.getVaccineQuestionnaireEpicHttp(), getContext());
        // 767 is the request code shared with onScreeningClicked. onActivityResult reloads the
        // status for it whatever the result code.
        startActivityForResult(intent, 767);
    }
    
    /**
     * Chooses what the preview switch does. With no existing token and no secondary login set up
     * for another user, onboarding starts. With a token for this org and user, the user is asked
     * to confirm removal. In every other case the user is asked to confirm replacement.
     */
    @Override
    public void onStatusPreviewClicked() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = patientContext.getOrganization();
        IPEUser user = patientContext.getUser();

        if (authenticationComponentAPI == null || org == null || myChartRefComponentAPI == null || user == null) {
            return;
        }
        String orgId = org.getIdentifier();

        IAuthenticationComponentAPI.IRestrictedAccessToken token = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // A token counts as present only if it exists and holds values.
        boolean isIniStatusShown = token != null && token.hasValues();
        boolean isSecondaryLoginConfiguredForOtherUser = myChartRefComponentAPI.isSecondaryLoginEnabledForOtherUser();

        if (!isIniStatusShown && !isSecondaryLoginConfiguredForOtherUser) {
            // Open onboarding
            launchOnboarding();
        } else {
            String alertTitle;
            String alertMessage;
            String positiveButtonText;
            String negativeButtonText;
            DialogInterface.OnClickListener buttonListener;
            // The isIniStatusShown check comes first, so token is non-null before getOrgId and
            // getUsername are called on it.
            boolean isAlertConfiguredForThisOrgAndUser = isIniStatusShown && StringUtils.isEqual(token.getOrgId(), orgId) && StringUtils.isEqual(token.getUsername(), user.getUsername());

            if (isAlertConfiguredForThisOrgAndUser) {
                // Prelogin covid status already configured for this org and user, show remove confirmation
                alertTitle = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
                alertMessage = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
                positiveButtonText = getString(R.string.wp_core_generic_yes);
                negativeButtonText = getString(R.string.wp_core_generic_no);
                buttonListener = (dialog, which) -> onRemoveTokenConfirmed(org, dialog, which);
            } else {
                // Prelogin covid status already configured for another org or user, show replace confirmation
                alertTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);

                // When another user's secondary login is set up, the message names the
                // organization brand, plus the biometric label when biometrics can be set up.
                if (isSecondaryLoginConfiguredForOtherUser) {
                    List<IMyChartRefComponentAPI.SecondaryLoginMethod> secondaryLoginMethods = myChartRefComponentAPI.getAvailableSecondaryLoginMethodsToSetUp(getContext());
                    String organizationBrandName = org.getMyChartBrandName();
                    if (secondaryLoginMethods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC)) {
                        String biometric = getString(R.string.wp_core_biometrics_label);
                        alertMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, biometric, organizationBrandName);
                    } else {
                        alertMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, organizationBrandName);
                    }
                } else {
                    alertMessage = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
                }
                positiveButtonText = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
                negativeButtonText = getString(R.string.wp_generic_cancel);
                buttonListener = (dialog, which) -> onReplaceTokenConfirmed(org, dialog, which);
            }
            // Casts componentHost to Context, which holds because onAttach stored the attached
            // Context only when it implements IComponentHost. The dialog is shown through the
            // parent fragment manager rather than host navigation.
            AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment((Context) componentHost, org.getTheme(), alertTitle, alertMessage, true);
            alertDialogFragment.addPositiveButton(positiveButtonText, buttonListener);
            alertDialogFragment.addNegativeButton(negativeButtonText, null);
            alertDialogFragment.show(getParentFragmentManager(), null);
        }
    }

    @Override
    public void onScreeningClicked() {
        // Same pattern as onVaccineDetailsClicked, using the screening link and request code 767.
        IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkManager == null || StringUtils.isNullOrWhiteSpace(covidStatus.getScreeningEpicHttp())) {
            return;
        }

        Intent intent = deepLinkManager.makeIntentForActivity(covidStatus.getScreeningEpicHttp(), getContext());
        startActivityForResult(intent, 767);
    }

    /**
     * Unlike launchOnboarding, this path turns on the dismiss toast, so closing onboarding early
     * tells the user.
     */
    @Override
    public void onOnboardingRequested() {
        showDismissToast = true;
        OnboardingHostFragment fragment = CovidOnboardingFragment.newInstance(patientContext);
        fragment.setTargetFragment(this, this.getId());
        componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return under request code 767, whether saved or cancelled, clears the screen and
        // reloads the status.
        if (requestCode == 767) {
            clearStatus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is kept only when the activity implements IComponentHost. Navigation calls
        // elsewhere use it without a null check.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only when the patient context key exists. Otherwise patientContext
        // and title stay null.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            title = getArguments().getString(KEY_TITLE);
            this.retryCount = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.covid_status_fragment, container, false);
        return root;
    }

    @Override
    public void onError(String error) {
        // A failed token creation shows the same toast text as a dismissed onboarding. The error
        // string itself is not shown.
        String toastString = getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast,
                ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE));
        ToastUtil.makeText(getContext(), toastString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-shows the support action bar on resume, so it is visible while this screen is in
        // front.
        if (getContext() instanceof AppCompatActivity && getContext() != null) {
            AppCompatActivity context = ((AppCompatActivity)getContext());
            if (context.getSupportActionBar() != null) {
                context.getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-renders a status already held when the fragment starts again, without waiting for the
        // view model.
        if (covidStatus != null) {
            refreshDetails();
        }
    }

    @Override
    public void onSuccess() {
        // Called once the token is created. It confirms with a toast and checks the preview switch
        // on the current status view.
        String toastString = getString(R.string.wp_infection_control_prelogin_covid_enabled);
        ToastUtil.makeText(getContext(), toastString, Toast.LENGTH_SHORT).show();
        statusView.setStatusPreviewChecked(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title, when not blank, becomes the activity title.
        if (getActivity() != null && !StringUtils.isNullOrWhiteSpace(title)) {
            getActivity().setTitle(title);
        }

        loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
        loadingFrame = view.findViewById(R.id.wp_covid_status_loading_frame);
        errorView = view.findViewById(R.id.wp_covid_status_errortext);
        detailsHolder = view.findViewById(R.id.wp_covid_status_details_holder);
        scanQrButton = view.findViewById(R.id.wp_covid_status_scan_qr_codes);
        exportButton = view.findViewById(R.id.wp_covid_status_export);

        // The screen starts in its loading state, with the details hidden until onChanged delivers
        // a status.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (detailsHolder != null) {
            detailsHolder.setVisibility(View.GONE);
        }

        // The details holder's background is set to the current organization's branded background
        // colour, and it is dereferenced here without a null check.
        theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            detailsHolder.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // The view model is scoped to the activity, so other fragments in the same activity share
        // the status. The observer is tied to the view lifecycle, so updates stop when the view is
        // destroyed.
        viewModel = ViewModelProviders.of(getActivity()).get(InfectionControlViewModel.class);
        viewModel.getStatus(patientContext).observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onboardingDismissed(boolean isCompleted) {
        // Completed onboarding creates the prelogin token for the patient's user. The result comes
        // back through onSuccess or onError, because this fragment is passed as the listener.
        if (isCompleted) {
            IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            IPEUser user = patientContext.getUser();

            if (authenticationComponentAPI != null && user != null) {
                authenticationComponentAPI.createRestrictedAccessToken(getContext(), patientContext, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, user.getUsername(), this);
            }
        } else if(showDismissToast) {
            String toastString = getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast,
                    ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE));
            ToastUtil.makeText(getContext(), toastString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the shown covid status and asks the view model to reload it.
     */
    public void clearStatus() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (detailsHolder != null) {
            detailsHolder.setVisibility(View.GONE);
        }

        // The status is cleared before the reload request, so onStart will not re-render it. The
        // fresh value arrives later through onChanged.
        covidStatus = null;
        viewModel.refreshStatus(patientContext);
    }
}
