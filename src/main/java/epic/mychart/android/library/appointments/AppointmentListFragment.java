/*
 * Shows the current patient's appointment list from an AppointmentListViewModel, whose sections
 * become adapter rows and whose bound events open the screens for scheduling, cancelling,
 * check-in, visit summaries, wait-list offers and organization info. onCreate obtains the view
 * model. onCreateView binds it, starts a refresh if none is running and registers a local
 * broadcast receiver, which onDestroy unregisters. Broadcasts, activity results for web scheduling
 * and cancellation, and view-model events all lead back to refreshing the view model or
 * invalidating alerts. The flags mRefreshPending and mAlertPending carry state from a broadcast or
 * event to a later activity result or to destruction.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.PastSectionViewModel;
import epic.mychart.android.library.appointments.alerts.AppointmentDialogs;
import epic.mychart.android.library.common.adapter.items.AdapterItem;
import epic.mychart.android.library.community.CommunityRefreshManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.organization.OrganizationInfoDialog;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment showing the patient's appointment list.
 */
public final class AppointmentListFragment extends MyChartFragment implements PvgLoadingDialog.Listener {
    /**
     * Patient index keys that hasPatientAccess hands to AppSession.hasAccessForPatient together
     * with the current patient's index.
     */
    private static final Set<String> ALLOWED_PATIENT_INDEXES;
    /**
     * Request codes passed to startActivityForResult; onPostLoginActivityResult tells results
     * apart by these values, so the two must stay distinct.
     */
    private static final int REQUEST_WEB_SCHEDULING = 2;
    private static final int REQUEST_CANCEL_APPT = 4;

    static {
        // Wrapped in an unmodifiable set so nothing can change the checked keys through the static
        // field.
        HashSet<String> allowed = new HashSet<>(Arrays.asList(
            "AUTOWAITLIST",
            "APPTREVIEW",
            "RECENTAPPTS",
            "RECENTVISITS",
            "ADMISSIONS"
        ));
        ALLOWED_PATIENT_INDEXES = Collections.unmodifiableSet(allowed);
    }

    /**
     * Set in onCreate from ViewModelProviders; every use below checks it for null because of the
     * Nullable annotation.
     */
    @Nullable
    private AppointmentListViewModel mViewModel;
    /**
     * These views are looked up in onCreateView, so methods that touch them depend on the view
     * having been created first.
     */
    private RecyclerView mRecyclerView;
    private AppointmentListAdapter mAdapter;
    private BottomButton mScheduleButton;
    private CommunityDataSourceRefreshView mRefreshBanner;
    /**
     * Set when the view model fires alertPendingEvent; onDestroy then invalidates the current
     * patient's alerts once as the fragment goes away.
     */
    private boolean mAlertPending;
    /**
     * Last value received from the communityBannerVisible binding; it decides whether updateBanner
     * and the banner-update broadcast show the refresh banner.
     */
    private boolean mIsCommunityBannerVisible = false;
    /**
     * Set when a broadcast has already refreshed the view model, so the next
     * REQUEST_WEB_SCHEDULING result clears the flag instead of refreshing a second time.
     */
    private boolean mRefreshPending = false;

    /**
     * Handles the four local broadcast actions that onCreateView registers; any other action falls
     * through the switch without effect.
     */
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String intentAction = intent.getAction();
            if (StringUtils.isNullOrWhiteSpace(intentAction)) {
                return;
            }
            switch (intentAction) {
                // Actions that change future appointments reload the whole view model and
                // invalidate alerts, so alert counts match the refreshed list.
                case "APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED",
                        "epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments" -> {
                    if (mViewModel != null) {
                        mViewModel.refresh();
                        // Skip the next refresh after web scheduling returns
                        mRefreshPending = true;

                        if (context != null) {
                            AlertManager.getInstance().invalidateAlerts(context, AppSession.getCurrentPatient());
                        }
                    }
                }
                // A change in community connections reloads only the past appointments, leaving
                // future ones as they are.
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE" -> {
                    if (mViewModel != null) {
                        mViewModel.refreshPastAppointments();
                    }
                }
                // The status arrives as a serialized extra; it is applied only while the banner is
                // meant to be visible, so a hidden banner stays hidden.
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE" -> {
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status =
                            (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    if (mIsCommunityBannerVisible) {
                        mRefreshBanner.updateBannerText(getString(R.string.wp_future_appointment_past_appointments_alert_title), status);
                        mRefreshBanner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * Reused backing list for the adapter; bindViewModel clears and refills it on every bind, so
     * sections never appear twice.
     */
    private final List<AdapterItem> listItems = new ArrayList<>();
    /**
     * Always the last row of the list; its height follows the schedule button so the last section
     * can scroll clear of the button, and it is zero while the button is hidden.
     */
    private final AppointmentListAdapter.SpacerItem bottomSpacer = new AppointmentListAdapter.SpacerItem(0);

    /**
     * Bound to the view model's alertPendingEvent; marks that alerts must be invalidated in
     * onDestroy.
     */
    private void setAlertPending(AppointmentListFragment fragment) {
        mAlertPending = true;
    }

    /**
     * Determines whether there is any patient access that permits use of this fragment.
     * @return {@code true} if there is access, {@code false} otherwise.
     */
    public static boolean hasPatientAccess() {
        // Without a current patient there is no access; otherwise the patient index decides.
        PatientAccess access = AppSession.getCurrentPatient();
        if (access == null) {
            return false;
        }
        return isPatientIndexAllowed(access.getPatientIndex());
    }

    /**
     * Creates a new instance of the <code>AppointmentListFragment</code>.
     * @return An <code>AppointmentListFragment</code>.
     */
    public static AppointmentListFragment newInstance() {
        return new AppointmentListFragment();
    }

    /**
     * Opens arrival check-in for the appointment with the current patient and patient context;
     * nothing happens when the fragment is detached or the appointment is null.
     */
    private static void startCheckIn(AppointmentListFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            context.startActivity(
                AppointmentArrivalCheckInActivity.makeIntent(
                        context,
                        AppSession.getPatientContext(),
                        new CheckInData(AppSession.getCurrentPatient(), appointment)
                )
            );
        }
    }

    private static void showOrganizationInfo(AppointmentListFragment fragment, Appointment appointment) {
        // Shows the dialog only when organization info exists; the cast requires the host context
        // to be a FragmentActivity.
        if (fragment.getContext() != null && appointment.isOrgInfoAvailable()) {
            Context context = fragment.getContext();
            OrganizationInfoDialog.newInstance(
                    appointment.getOrgInfo(),
                    appointment.getOrgInfo().getName(),
                    true
            ).show(((FragmentActivity) context).getSupportFragmentManager(), "OrganizationInfoPopup");
        }
    }

    private void openScheduling() {
        // Native scheduling starts a plain activity, web scheduling waits for a result so
        // onPostLoginActivityResult can refresh the list, and any other scheduling type does
        // nothing.
        SchedulingType schedulingType = AppointmentService.getSchedulingType();
        if (schedulingType == SchedulingType.NATIVE) {
            startActivity(ScheduleStartActivity.createIntent(getContext(), ScheduleStartActivity.Origin.APPOINTMENTS_ACTIVITY));
        } else if (schedulingType == SchedulingType.WEB) {
            Intent intent = WebSchedulingActivity.makeIntent(getContext(), WebSchedulingActivity.class, BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getWebMode());
            startActivityForResult(intent, REQUEST_WEB_SCHEDULING);
        }
    }

    /**
     * When the banner should show and community data is stale, a refresh is requested and the
     * banner text is left to the later COMMUNITY_REFRESH_BANNER_NEED_UPDATE broadcast; when data
     * is current the banner shows at once with NORMAL status.
     */
    private void updateBanner() {
        if (mIsCommunityBannerVisible) {
            if (CommunityUtil.isCommunityRefreshNeeded()) {
                CommunityRefreshManager.getInstance().requestRefresh("70");
                CommunityRefreshManager.startRefresh(getContext());
            } else {
                mRefreshBanner.updateBannerText(getString(R.string.wp_future_appointment_past_appointments_alert_title), CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                mRefreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            mRefreshBanner.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // Without a context no adapter or layout manager is installed.
        if (getContext() == null) {
            return;
        }

        mAdapter = new AppointmentListAdapter(getContext());
        mRecyclerView.setLayoutManager(new AppointmentListLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Shows the schedule button and keeps the bottom spacer sized to it; the button's height is
     * only known after layout, hence the global layout listener.
     */
    private void showBottomButton() {
        mScheduleButton.setVisibility(View.VISIBLE);
        mScheduleButton.setOnClickListener(this::onScheduleClicked);
        mScheduleButton.setRecyclerView(mRecyclerView);

        // The margin stays 0 when the fragment has no context.
        int spaceMargin = 0;
        if (getContext() != null) {
            spaceMargin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
        }
        final int finalListMargin = spaceMargin;

        // The listener runs on every layout pass, so the spacer follows any change in button
        // height; for a 56 px button and a 16 px margin the spacer becomes 56 + 2 × 16 = 88 px.
        mScheduleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateSpacerHeight(finalListMargin)
        );
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Reading the CSN at attach time lets a deep link open that appointment's detail screen on
        // top of the list.
        loadCsnFromIntent();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProviders scopes the view model to this fragment, so a recreated view rebinds
        // the same instance rather than a new one.
        mViewModel = ViewModelProviders.of(this).get(AppointmentListViewModel.class);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_apt_appointments, container, false);
        mRecyclerView = (RecyclerView)root.findViewById(R.id.appointments_list_recycler_view);
        mScheduleButton = (BottomButton)root.findViewById(R.id.wp_appointment_schedule_bottom_button);
        mRefreshBanner = (CommunityDataSourceRefreshView) root.findViewById(R.id.wp_h2g_refresh_banner);
        setupRecyclerView();

        // Binding comes before the refresh so the bindings observe it; a refresh already under
        // way, as after a recreated view, is not started again.
        if (mViewModel != null) {
            bindViewModel(mViewModel);
            if (!mViewModel.isRefreshing()) {
                mViewModel.startRefresh();
            }
        }

        // The receiver is registered here and unregistered in onDestroy; it listens only to local
        // broadcasts within the app.
        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
            intentFilter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            LocalBroadcastManager.getInstance(context).registerReceiver(mRefreshReceiver, intentFilter);
        }

        // Applies the current organization's branded background colour when a theme is available.
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            root.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return root;
    }

    /**
     * Unregistering comes before super.onDestroy, while the context can still be read; pending
     * alerts are invalidated in the same step.
     */
    @Override public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mRefreshReceiver);

            if (mAlertPending) {
                AlertManager.getInstance().invalidateAlerts(context, AppSession.getCurrentPatient());
            }
        }

        super.onDestroy();
    }

    @Override protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Refreshes after web scheduling unless a broadcast already refreshed since; for
            // example, a broadcast arriving while web scheduling is open refreshes and sets the
            // flag, and the returning result then only clears it.
            case REQUEST_WEB_SCHEDULING:
                if (!mRefreshPending) {
                    if (mViewModel != null) {
                        mViewModel.refresh();
                    }
                } else {
                    mRefreshPending = false;
                }
                break;
            case REQUEST_CANCEL_APPT:
                // Data may be null when the screen is left without a result; only a cancellation
                // that reports isDirCancel leads to a refresh.
                if (data != null && data.getBooleanExtra("isDirCancel", false)) {
                    // A refresh happens only when at least one cancelled appointment is listed,
                    // while arrival monitoring is updated for every result that reports
                    // isDirCancel.
                    ArrayList<String> cancelledAppts = data.getStringArrayListExtra("extras_canceled_appts");
                    if (cancelledAppts != null && cancelledAppts.size() > 0) {
                        if (mViewModel != null) {
                            mViewModel.refresh();
                        }
                    }
                    AppointmentLocationManager.updateMonitoring(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the visit summary web view: the first flag is true when the summary type is not
     * MobileOptimized, the second when the visit is a past admission; a null intent starts
     * nothing.
     */
    private static void startAvsActivity(AppointmentListFragment fragment, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        Intent intent = AppointmentAvsWebViewActivity.createIntent(
                fragment.getContext(),
                appointment.getCsn(),
                appointment.getOrgInfo().getOrganizationId(),
                appointment.getAvsType() != Appointment.AvsType.MobileOptimized,
                appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission);
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * Each showPvgLoadingEvent from the view model opens the loading dialog on this fragment.
     */
    private void bindLoadingEvents(AppointmentListViewModel viewModel) {
        viewModel.showPvgLoadingEvent.bind(this, fragment -> showPvgLoading(fragment));
    }

    /**
     * Direct and request cancellation differ only in the false or true passed to
     * CancelAppointmentActivity.createIntent; both report back under REQUEST_CANCEL_APPT.
     */
    private static void openDirectCancel(AppointmentListFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            Intent intent = CancelAppointmentActivity.createIntent(context, appointment, false);
            fragment.startActivityForResult(intent, REQUEST_CANCEL_APPT);
        }
    }

    /**
     * The fragment becomes the dialog's listener, so onVisitGuideLoaded is called back here; the
     * dialog is not retained across configuration changes and is not shown at all when the
     * fragment has no activity.
     */
    private static void showPvgLoading(AppointmentListFragment fragment) {
        PvgLoadingDialog dialog = PvgLoadingDialog.newInstance();
        dialog.setListener(fragment);

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        dialog.setRetainInstance(false);
        dialog.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
    }

    /**
     * Create the Intent to launch this Fragment
     * @param context A <code>Context</code> to start the activity.
     * @return An <code>Intent</code> to launch the activity for this fragment.
     */
    public static Intent createIntent(Context context) {
        // Without a CSN the intent opens the plain list.
        return createIntent(context, null);
    }

    private static void openRequestCancel(AppointmentListFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            Intent intent = CancelAppointmentActivity.createIntent(context, appointment, true);
            fragment.startActivityForResult(intent, REQUEST_CANCEL_APPT);
        }
    }

    /**
     * A method to get the intent for landing directly on a given CSN's appointment view
     * @param context The context to pull the intent from
     * @param csn The CSN id to load an appointment for
     * @return The intent for this activity with the CSN id set in the extras
     */
    public static Intent createIntent(Context context, String csn) {
        // Returns null when the patient has no access, so callers must check the result before
        // starting it.
        if (!hasPatientAccess()) {
            return null;
        }
        Intent intent = ComponentActivity.createIntent(context, newInstance());
        // A blank CSN is not stored, which makes loadCsnFromIntent skip the detail screen.
        if (!StringUtils.isNullOrWhiteSpace(csn)) {
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }

        return intent;
    }

    /**
     * Declining happens only after the user confirms the prompt; the prompt's callback calls
     * declineOffer.
     */
    private static void confirmDeclineOffer(AppointmentListFragment fragment, WaitListEntry waitListEntry) {
        if (fragment.getContext() != null && waitListEntry != null) {
            AppointmentDialogs.showCancelWaitListPrompt(
                    fragment.getContext(),
                    waitListEntry,
                    () -> declineOffer(fragment, waitListEntry)
            );
        }
    }

    /**
     * Removes this fragment's earlier bindings first so rebinding never fires a handler twice,
     * then builds one header row per section, using PastSectionItem for past sections, followed by
     * the bottom spacer.
     */
    private void bindViewModel(AppointmentListViewModel viewModel) {
        if (viewModel == null) {
            return;
        }

        PEBindingManager.removeBindingsFromObserver(this);
        listItems.clear();

        for (AppointmentSectionViewModel section : viewModel.sections) {
            AppointmentListAdapter.SectionItem headerItem;
            if (section instanceof PastSectionViewModel) {
                headerItem = new AppointmentListAdapter.PastSectionItem();
            } else {
                headerItem = new AppointmentListAdapter.SectionItem();
            }
            headerItem.setSection(section);
            listItems.add(headerItem);
        }
        listItems.add(bottomSpacer);

        mAdapter.setItems(listItems);

        // The schedule button follows the waitListEnabled flag read at bind time.
        if (viewModel.waitListEnabled) {
            showBottomButton();
        } else {
            hideBottomButton();
        }

        bindLoadingEvents(viewModel);
        bindAppointmentEvents(viewModel);
        bindWaitListEvents(viewModel);
        bindBannerEvents(viewModel);
    }

    /**
     * Zeroing the spacer keeps an empty gap from staying at the end of the list once the button is
     * gone.
     */
    private void hideBottomButton() {
        mScheduleButton.setVisibility(View.GONE);
        bottomSpacer.setHeight(0);
    }

    /**
     * Reads the CSN extra that createIntent stores on the hosting activity's intent and opens that
     * appointment only when review is available.
     */
    private void loadCsnFromIntent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent activityIntent = activity.getIntent();
        if (activityIntent == null) {
            return;
        }
        String csn = activityIntent.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");
        if (StringUtils.isNullOrWhiteSpace(csn)) {
            return;
        }

        if (FutureAppointmentFragment.isReviewAvailable()) {
            Intent intent = FutureAppointmentFragment.createIntent(activity, csn, false, null, null, true);
            startActivity(intent);
        }
    }

    /**
     * Accept and decline go through confirmation dialogs first, while offer errors and responses
     * show a dialog and invalidate alerts.
     */
    private void bindWaitListEvents(AppointmentListViewModel viewModel) {
        viewModel.acceptOfferEvent.bind(this, (fragment, waitListEntry) -> confirmAcceptOffer(fragment, waitListEntry));
        viewModel.declineOfferEvent.bind(this, (fragment, waitListEntry) -> confirmDeclineOffer(fragment, waitListEntry));

        viewModel.offerErrorEvent.bind(this, (fragment, error) -> showErrorAlert(fragment, error));
        viewModel.offerResponseEvent.bind(this, (fragment, offerResponseEvent) -> handleOfferResponse(fragment, offerResponseEvent));
    }

    /**
     * Runs after the user confirms the accept prompt and passes the entry to the view model's
     * acceptWaitListOffer.
     */
    private static void onWaitListRemoved(AppointmentListFragment fragment, WaitListEntry waitListEntry) {
        if (fragment.mViewModel != null) {
            fragment.mViewModel.acceptWaitListOffer(waitListEntry);
        }
    }

    /**
     * A missing appointment or blank CSN shows the generic server error toast instead of opening
     * online check-in.
     */
    private static void openWebCheckIn(AppointmentListFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        if (appointment == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = WebCheckInOnlineActivity.createIntent(
                context,
                appointment.getCsn(),
                appointment.getOrgInfo(),
                appointment.isOrgInfoAvailable(),
                false,
                appointment.isTelemedicine()
        );
        fragment.startActivity(intent);
    }

    /**
     * The banner view is set up with the view model; visibility changes arrive through
     * onCommunityBannerChanged and drive updateBanner.
     */
    private void bindBannerEvents(AppointmentListViewModel viewModel) {
        mRefreshBanner.setupBanner(getContext(), viewModel);

        viewModel.organizationInfoEvent.bind(this, (fragment, appointment) -> showOrganizationInfo(fragment, appointment));
        viewModel.communityBannerVisible.bind(this, (fragment, isVisible) -> onCommunityBannerChanged(fragment, isVisible));
        viewModel.communityUpdateEvent.bind(this, fragment -> openCommunityUpdate(fragment));
    }

    /**
     * @return Whether the patient index permits displaying of the appointment list.
     */
    public static boolean isPatientIndexAllowed(int patientIndex) {
        // The check is delegated to AppSession with the fixed set of allowed index keys.
        return AppSession.hasAccessForPatient(ALLOWED_PATIENT_INDEXES, patientIndex);
    }

    /**
     * Each bound handler receives the fragment as its first argument, which lets the static
     * handlers reach it.
     */
    private void bindAppointmentEvents(AppointmentListViewModel viewModel) {
        viewModel.waitListOfferEvent.bind(this, (fragment, offer) -> handleWaitListOffer(fragment, offer));
        viewModel.afterVisitSummaryEvent.bind(
                this,
                (fragment, appointment) -> startAfterVisitSummary(fragment, appointment)
        );
        viewModel.avsWebViewEvent.bind(this, (fragment, a) -> startAvsActivity(fragment, a));
        viewModel.alertPendingEvent.bind(this, fragment -> setAlertPending(fragment));
        viewModel.requestCancelEvent.bind(this, (fragment, a) -> openRequestCancel(fragment, a));
        viewModel.directCancelEvent.bind(this, (fragment, a) -> openDirectCancel(fragment, a));
        viewModel.callCancelEvent.bind(this, (fragment, a) -> openCallCancel(fragment, a));
        viewModel.webCheckInEvent.bind(this, (fragment, a) -> openWebCheckIn(fragment, a));
        viewModel.arrivalCheckInEvent.bind(this, (fragment, a) -> startCheckIn(fragment, a));

        // bindAndFire applies the current loading state at once instead of waiting for the next
        // change.
        viewModel.loadingState.bindAndFire(
                this,
                (fragment, o, isLoading) -> showLoadingState(fragment, o, isLoading)
        );
    }

    /**
     * The spacer covers the button's height plus one margin above and one below.
     */
    private void updateSpacerHeight(int listMargin) {
        bottomSpacer.setHeight(mScheduleButton.getHeight() + (2 * listMargin));
    }

    private static void openCallCancel(AppointmentListFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            AppointmentDialogs.showCallToCancel(context, appointment);
        }
    }

    /**
     * Runs from the decline prompt's confirm callback and hands the entry to the view model.
     */
    private static void declineOffer(AppointmentListFragment fragment, WaitListEntry waitListEntry) {
        if (fragment.mViewModel != null) {
            fragment.mViewModel.declineWaitListOffer(waitListEntry);
        }
    }

    /**
     * Opens the community update screen, if one is available.
     *
     * @param fragment Current fragment
     */
    private static void openCommunityUpdate(AppointmentListFragment fragment) {
        // A null intent means no update screen is available, and nothing is started.
        Intent intent = CommunityUtil.getCommunityUpdateIntent(fragment.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    /**
     * The wait-list entry is written onto the event's appointment before the detail intent is
     * built, so the detail screen receives the offer with it.
     */
    private static void handleWaitListOffer(AppointmentListFragment fragment, AppointmentListViewModel.WaitListOfferEvent offerEvent) {
        if (fragment.getContext() == null || offerEvent == null) {
            return;
        }

        Appointment appointment = offerEvent.appointment;
        appointment.setWaitListEntry(offerEvent.waitListEntry);

        if (FutureAppointmentFragment.isReviewAvailable()) {
            Intent intent = FutureAppointmentFragment.createAppointmentIntent(fragment.getContext(), appointment);
            if (intent == null) {
                return;
            }
            fragment.startActivity(intent);
        }
    }

    /**
     * Picks the summary screen in order: an explicit summary URL first, then a mobile-optimized
     * summary when a CSN exists, and otherwise the standard summary activity.
     */
    private static void startAfterVisitSummary(AppointmentListFragment fragment, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        Intent intent;
        if (appointment.hasAvsUrl()) {
            intent = AppointmentAvsWebViewActivity.createUrlIntent(fragment.getContext(), appointment.getAvsUrl(), appointment.getOrgInfo().getOrganizationId());
        } else if (appointment.getAvsType() == Appointment.AvsType.MobileOptimized &&
                !StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            intent = AppointmentAvsWebViewActivity.createMobileIntent(fragment.getContext(), appointment.getCsn(), appointment.getOrgInfo().getOrganizationId(), appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission, appointment.hasMoAvs(), null);
        } else {
            intent = AppointmentAfterVisitSummaryActivity.createIntent(fragment.getContext(), appointment.getCsn(), appointment.getOrgInfo().getOrganizationId(), appointment.isOrgInfoAvailable());
        }
        if (intent == null) {
            return;
        }

        fragment.startActivity(intent);
    }

    /**
     * A detached fragment, a null state or false all hide the dialog; only true shows the loading
     * message.
     */
    private static void showLoadingState(AppointmentListFragment fragment, Boolean o, Boolean isLoading) {
        if (fragment.getContext() == null || isLoading == null || !isLoading) {
            fragment.hideLoadingDialog();
            return;
        }

        fragment.showLoadingDialog(fragment.getContext().getString(R.string.wp_generic_loading_info_message));
    }

    /**
     * Accepting happens only after the user confirms the schedule prompt, whose callback calls
     * onWaitListRemoved.
     */
    private static void confirmAcceptOffer(AppointmentListFragment fragment, WaitListEntry waitListEntry) {
        if (fragment.getContext() != null && waitListEntry != null) {
            AppointmentDialogs.showScheduleWaitListPrompt(
                    fragment.getContext(),
                    waitListEntry,
                    () -> onWaitListRemoved(fragment, waitListEntry)
            );
        }
    }

    /**
     * Shows the generic server error dialog and invalidates alerts so they reload after a failed
     * offer call.
     */
    private static void showErrorAlert(AppointmentListFragment fragment, HttpResponse error) {
        if (fragment.getContext() == null) {
            return;
        }

        AppointmentDialogs.showServerError(fragment.getContext());
        AlertManager.getInstance().invalidateAlerts(fragment.getContext(), AppSession.getCurrentPatient());
    }

    /**
     * Shows the title and message from the offer response and then invalidates alerts, since the
     * offer changes the patient's wait-list state.
     */
    private static void handleOfferResponse(AppointmentListFragment fragment, AppointmentListViewModel.OfferResponseEvent offerResponseEvent) {
        if (fragment.getContext() == null || offerResponseEvent == null) {
            return;
        }

        AppointmentDialogs.showOfferResponse(
                fragment.getContext(),
                offerResponseEvent.title,
                offerResponseEvent.message
        );
        AlertManager.getInstance().invalidateAlerts(fragment.getContext(), AppSession.getCurrentPatient());
    }

    /**
     * A null value is ignored, so the banner keeps its last visibility.
     */
    private void onCommunityBannerChanged(AppointmentListFragment fragment, Boolean isVisible) {
        if (isVisible != null) {
            mIsCommunityBannerVisible = isVisible;
            fragment.updateBanner();
        }
    }

    private void onScheduleClicked(View v) {
        openScheduling();
    }

    /**
     * Listener callback from the loading dialog; opens the visit guide PDF from the response URL
     * in a ComponentActivity, and does nothing for a null response or a detached fragment.
     */
    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse response) {
        if (response != null && getContext() != null) {
            PdfFragment fragment = PdfFragment.newInstance(getContext(), response.getPdfUrl(), null, true);
            Intent intent = ComponentActivity.createIntent(getContext(), fragment);
            startActivity(intent);
        }
    }
}
