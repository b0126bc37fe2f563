package epic.mychart.android.library.appointments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentViewModel;
import epic.mychart.android.library.appointments.Views.CompositeAppointmentPopup;
import epic.mychart.android.library.appointments.Views.CopayPopup;
import epic.mychart.android.library.appointments.Views.EcheckinPopup;
import epic.mychart.android.library.appointments.Views.FutureDetailsSectionView;
import epic.mychart.android.library.appointments.Views.QuestionnairePopup;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.appointments.alerts.AppointmentDialogs;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.custominterfaces.LoadCallback;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.SpringboardFeatures;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.InitVideoResponse.TelemedicineCannotJoinReason;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CalendarUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.FeatureLoader;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a view of all the details for an appointment.
 */
public class FutureAppointmentFragment extends MyChartFragment implements PvgLoadingDialog.Listener, EcheckinPopup.Listener, QuestionnairePopup.Listener, CopayPopup.Listener, Observer<VideoResponse> {
    /**
     * Holds one child view per section entry. The section list listeners in bindSectionsList
     * insert and remove children by list index, so child i always stands for section entry i,
     * including entries with no view model, whose views are kept but hidden.
     */
    private LinearLayout sectionsLayout;
    private NestedScrollView scrollView;
    /**
     * Shown only while the start-button view model reports visible. Its measured height also sizes
     * the bottom spacer of the scroll view in updateVideoButton.
     */
    private StartVideoButton startVideoButton;
    /**
     * Card shown when the view model's showVideoCard event is true. Its content comes from the
     * how-to video response handled in onChanged.
     */
    private VideoCardView videoCardView;
    /**
     * Shown only while the view model's unavailable-actions text resolves to non-blank text.
     */
    private TextView externalActionsLabel;
    /**
     * Shown while a video visit is starting or waiting on provider status. While the init request
     * runs it doubles as a tap target that offers to cancel the visit.
     */
    private VideoConnectingView videoConnectingView;
    /**
     * Obtained in onCreate from ViewModelProviders scoped to this fragment, so the same instance
     * is returned after a configuration change. Callbacks that can run outside the normal
     * lifecycle check it for null before use.
     */
    private FutureAppointmentViewModel viewModel;
    /**
     * Kept weak so this fragment never holds a dialog fragment alive by itself. It is set by
     * showPopup, rebuilt from the fragment-manager tag in onCreateView, and cleared by clearPopup
     * and onPopupDismissed.
     */
    private WeakReference<CompositeAppointmentPopup> popupRef; // eCheck-in, copay or questionnaire popup
    /**
     * Written to the saved instance state and read back in onCreateView to pick the listener type
     * for a reattached popup. A null value means no popup should be showing, and a popup found
     * without a type is dismissed.
     */
    private CompositeAppointmentSelectionPopupType popupType;
    /**
     * Set in onAttach only when the host context implements IComponentHost. Otherwise it stays
     * null and null is what the video card receives.
     */
    private IComponentHost componentHost;
    /**
     * Loads custom features when the view model raises loadCustomFeaturesEvent and reports
     * completion through the given callback.
     */
    private final FeatureLinksLoader linksLoader = new FeatureLinksLoader();
    /**
     * Pins the scroll offset for a short window each time section views are rebuilt, so a rebuild
     * does not jump the list.
     */
    private final ScrollRestorer scrollRestorer = new ScrollRestorer();
    /**
     * Request to start the video visit as soon as the start button first becomes visible. It is
     * set in onCreate, consumed once in updateVideoButtonState, and saved so that a recreation
     * after it was consumed does not launch again.
     */
    private boolean startVideoVisit;
    /**
     * Owns all video visit state: the running init task, the pending init response and the dialog
     * flags.
     */
    private final VideoVisitLauncher videoVisitLauncher = new VideoVisitLauncher(this);
    /**
     * Binds its own handler for the view model's video notification event and shows the matching
     * notification prompt.
     */
    private final VideoNotificationHelper videoNotificationHelper = new VideoNotificationHelper();
    /**
     * True from the moment openWebScheduling starts the scheduling activity. While it is true, the
     * broadcast receiver and onCreateView skip loadAppointment. In this class it is set back to
     * false only on the non-OK branch of handleWebSchedulingResult.
     */
    private boolean webSchedulingInFlight;
    /**
     * Becomes true after the how-to video response has set up the card once. Later true
     * showVideoCard events then show the card without loading the link again.
     */
    private boolean videoVisitAvailable = false;
    /**
     * Registered in onCreate for two local actions and unregistered in onDestroy. It reloads the
     * appointment when its arrival status changes.
     */
    private final BroadcastReceiver arrivalStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent or a blank action before any string comparison is made.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtils.isNullOrWhiteSpace(action)) {
                return;
            }
            // Only the arrival-status action reloads here. The list-refresh action is also
            // registered in onCreate and reaches this method, but it falls through and does
            // nothing.
            if ("APPOINTMENT_ARRIVAL_STATUS_CHANGED".equals(action)) {
                if (viewModel == null) {
                    return;
                }
                // A reload is skipped while web scheduling is open, because the scheduling result
                // decides which appointment to load next.
                if (!webSchedulingInFlight) {
                    viewModel.loadAppointment(context);
                }
            }
        }
    };

    /**
     * Single-entry, unmodifiable set of access types passed to the AppSession checks below.
     */
    private static final Set<String> reviewTypes = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTREVIEW")));

    /**
     * Returns true if the review type is available.
     * Returns false if it is not.
     */
    public static boolean isReviewAvailable() {
        // Passing null makes isReviewTypeAllowed check access for the session as a whole rather
        // than for one patient.
        return isReviewTypeAllowed(null);
    }

    /**
     * Returns whether the review type is available, for the given patient index if one is passed.
     */
    public static boolean isReviewTypeAllowed(Integer patientIndex) {
        // A null index checks access for the whole session. A non-null index is unboxed and
        // checked against that specific patient.
        if (patientIndex == null) {
            return AppSession.hasAccess(reviewTypes);
        }
        return AppSession.hasAccessForPatient(reviewTypes, patientIndex.intValue());
    }

    /**
     * Stored in popupType and in the saved bundle. showPopup and onCreateView each map every value
     * to one popup class: eCheck-in, copay or questionnaire.
     */
    public enum CompositeAppointmentSelectionPopupType {
        ECHECKIN,
        COPAY,
        QUESTIONNAIRE
    }

    /**
     * Creates an intent that will launch the appointment details for the specified appointment.
     * @param context An Android context.
     * @param selectedAppointment The appointment whose information is being displayed.
     * @return An intent that will launch the appointment details, or null if the appointment review
     * type is not enabled.
     */
    public static Intent createAppointmentIntent(Context context, Appointment selectedAppointment) {
        // Pulls the CSN, organization and wait-list entry from the appointment and passes false
        // for both the encrypted and scheduled flags. Like createIntent, it returns null when
        // review access is missing.
        return FutureAppointmentFragment.createIntent(context, selectedAppointment.getCsn(), false, selectedAppointment.getOrgInfo(), selectedAppointment.getWaitListEntry(), false);
    }

    /**
     * Creates an intent that will launch the appointment details for the specified appointment information
     * @param context An Android context.
     * @param contactCSN The appointment csn
     * @param isContactCSNEncrypted Whether the csn is already encrypted
     * @param organizationInfo The organization's info for the appointment
     * @param waitListEntry The wait list entry related to the appointment
     * @param scheduled If the appointment is scheduled or not
     *
     * @return An intent that will launch the appointment details, or null if the appointment review
     * type is not enabled
     */
    public static Intent createIntent(Context context, String contactCSN, boolean isContactCSNEncrypted,
                                                OrganizationInfo organizationInfo, WaitListEntry waitListEntry, boolean scheduled) {
        // Returns null instead of an intent when review access is missing, so callers must check
        // the result before starting it.
        if (!isReviewAvailable()) {
            return null;
        }
        // The fragment is hosted by ComponentActivity. The extras below use the same keys that the
        // typed-extras branch of onCreate reads back.
        Intent intent = ComponentActivity.createIntent(context, FutureAppointmentFragment.newInstance());
        // These five keys must match the keys read in onCreate. A changed key would silently fall
        // back to null or false there.
        intent.putExtra("CSN", contactCSN);
        intent.putExtra("is_encrypted", isContactCSNEncrypted);
        intent.putExtra("extras_organization_info", organizationInfo);
        intent.putExtra("extras_wait_list_entry", waitListEntry);
        intent.putExtra("scheduled", scheduled);
        return intent;
    }

    /**
     * Creates an intent that will launch the appointment details
     * @param context An Android context
     * @return An intent that will launch appointment details, or null if the appointment review
     * type is not enabled
     */
    public static Intent createFragmentIntent(Context context) {
        // Same access gate as createIntent, but no appointment extras are added, so onCreate must
        // find the appointment in query parameters or other extras.
        if (!isReviewAvailable()) {
            return null;
        }

        return ComponentActivity.createIntent(context, newInstance());
    }

    /**
     * Creates an instance of the appointment details view.
     * @return An instance of the appointment details view.
     */
    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }

    /**
     * Marks the intent so that the video visit starts when the fragment opens
     * @param intent the intent for the fragment
     * @return the same intent
     */
    public static Intent putStartVideoVisit(Intent intent) {
        // onCreate reads this flag with a default of false, so only intents marked here start the
        // video automatically.
        intent.putExtra("startVideoVisit", true);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. The fragment framework adds the returned
        // view itself.
        View v = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);

        //Set the theme and brand colors.
        IPETheme currentTheme = ContextProvider.getThemeForCurrentOrganization();
        // Background branding is applied only when a theme exists for the current organization.
        // Otherwise the layout's own background is kept.
        if (currentTheme != null) {
            v.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        scrollView = v.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = v.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        videoCardView = v.findViewById(R.id.wp_video_card_container);

        externalActionsLabel = v.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = v.findViewById(R.id.wp_start_video_button);
        videoConnectingView = v.findViewById(R.id.wp_video_connecting_view);
        View scrollViewBottomSpacer = v.findViewById(R.id.wp_scrollview_bottom_spacer);

        // Must run after onAttach has set componentHost. If the host did not implement
        // IComponentHost, null is passed here.
        videoCardView.setComponentHost(componentHost);
        // The card is themed only when both the patient context and its organization exist.
        if (AppSession.getPatientContext() != null && AppSession.getPatientContext().getOrganization() != null) {
            videoCardView.applyTheme(AppSession.getPatientContext().getOrganization().getTheme());
        }

        // A global layout listener runs after every layout pass, so the bottom spacer follows each
        // change to the button's visibility and height.
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> FutureAppointmentFragment.this.updateVideoButton(scrollViewBottomSpacer));

        // Clears old section views and hides every optional view before binding. bindAndFire calls
        // then show only what the current view-model state asks for.
        resetViews();

        //Bind to the view model and load the appointment.
        if (viewModel != null && getContext() != null) {
            // Reattach any popup that was showing before an orientation/config change

            if (savedInstanceState != null) {
                // The popup type must be restored before the tag lookup below, because the switch
                // uses it to choose which listener to attach.
                this.popupType = (CompositeAppointmentSelectionPopupType) savedInstanceState.getSerializable("active component popup type bundle key");
            }

            // Find popup via tag after orientation and maintain a weak reference to it:
            FragmentManager popupFragmentManager = getFragmentManager();
            if (popupFragmentManager != null) {
                // Uses the same tag that showPopup uses, so it finds the dialog fragment restored
                // by the fragment manager after recreation.
                Fragment popupFragmentFound = popupFragmentManager.findFragmentByTag("composite appointment popup dialog tag");
                if (popupFragmentFound instanceof CompositeAppointmentPopup) {
                    CompositeAppointmentPopup popupFound = (CompositeAppointmentPopup) popupFragmentFound;
                    // A popup that came back without a recorded type has nothing to attach it to,
                    // so it is dismissed.
                    if (this.popupType == null) {
                        popupFound.dismiss();
                    } else {
                        // The listener is set again so that popup callbacks reach this fragment
                        // instance. The instanceof checks keep a type mismatch from throwing; in
                        // that case no listener is set.
                        switch(this.popupType) {
                            case ECHECKIN:
                                if (popupFound instanceof EcheckinPopup) {
                                    ((EcheckinPopup) popupFound).setListener(this);
                                }
                                break;
                            case COPAY:
                                if (popupFound instanceof CopayPopup) {
                                    ((CopayPopup) popupFound).setListener(this);
                                }
                                break;
                            case QUESTIONNAIRE:
                                if (popupFound instanceof QuestionnairePopup) {
                                    ((QuestionnairePopup) popupFound).setListener(this);
                                }
                                break;
                        }
                        // The weak reference is rebuilt, and the popup is refreshed so it shows
                        // current data after recreation.
                        this.popupRef = new WeakReference<>(popupFound);
                        popupFound.refresh();
                    }
                }
            }

            // Bindings are made before loading, so events raised by the load reach this view.
            bindAllEvents(viewModel);
            // The load is skipped while web scheduling is open. handleWebSchedulingResult loads
            // the right appointment when the result comes back.
            if (viewModel != null && !webSchedulingInFlight) {
                viewModel.loadAppointment(getContext());
            }
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is kept only when the context implements the interface. Otherwise componentHost
        // stays null.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProviders.of(this) keys the view model to this fragment, so its loaded state
        // survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(FutureAppointmentViewModel.class);
        boolean arrivedAppointment = false;
        // Both values are read only when arrived_appointment is present. onSaveInstanceState
        // always writes that key, and writes the scheduling flag only when it is true, so a
        // missing scheduling flag reads as false.
        if (savedInstanceState != null && savedInstanceState.containsKey("arrived_appointment")){
            arrivedAppointment = savedInstanceState.getBoolean("arrived_appointment");
            webSchedulingInFlight = savedInstanceState.getBoolean("web_scheduling_activity_in_flight");
        }

        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        // There are two launch paths: a deep link carries a list of name/value Parameter objects
        // under "queryparameters", and createIntent carries typed extras.
        if (intent != null && intent.hasExtra("queryparameters")) {
            // A deep link that has no isCsnEncrypted parameter treats its CSN as encrypted.
            boolean isContactCSNEncrypted = true;
            boolean arrivedAppt = false;
            String csnString = null;
            String orgIdString = null;
            // Parameter names are matched without regard to case. If a name repeats, the last
            // value wins because each match overwrites the variable.
            for (Parameter param : intent.<Parameter>getParcelableArrayListExtra("queryparameters")) {
                if (param.getName().equalsIgnoreCase("csn")) {
                    csnString = param.getValue();
                }
                if (param.getName().equalsIgnoreCase("isCsnEncrypted")) {
                    // Boolean.valueOf gives true only for "true" in any case; any other text, such
                    // as "1" or "yes", gives false.
                    isContactCSNEncrypted = Boolean.valueOf(param.getValue());
                }
                if (param.getName().equalsIgnoreCase("h2g_org_id")) {
                    orgIdString = param.getValue();
                }
                if (param.getName().equalsIgnoreCase("ArriveAppointment")) {
                    // Only the value 1 marks the appointment as arrived. For example, "1" gives
                    // true and "0" or "2" gives false.
                    arrivedAppt = Integer.valueOf(param.getValue()) == 1;
                }
            }

            // Without a CSN there is nothing to load, so the host activity is finished and the
            // view model is never initialized.
            if (StringUtils.isNullOrWhiteSpace(csnString)) {
                getActivity().finish();
            } else {
                OrganizationInfo organizationInfo = null;
                if (!StringUtils.isNullOrWhiteSpace(orgIdString)) {
                    // The organization is known only by its id, so the other constructor arguments
                    // are left as null and true.
                    organizationInfo = new OrganizationInfo(orgIdString, null, true);
                }
                // Passes the arrived flag from the link and, separately, the arrived state
                // restored from the saved bundle. The wait-list entry is null and scheduled is
                // false on this path.
                viewModel.initialize(csnString, isContactCSNEncrypted, organizationInfo, null, false, arrivedAppt, arrivedAppointment);
            }
        } else if (intent != null) {
            // Typed extras from createIntent are read here. Any missing boolean reads as false and
            // any missing object reads as null.
            Bundle extras = intent.getExtras();
            //Get the extras from the intent so that extras can be passed in directly
            if (extras != null) {
                // A ClassCastException from a wrong extra type is caught and logged. In that case
                // initialize is never called on the view model.
                try {
                    String csn = extras.getString("CSN");
                    OrganizationInfo organizationInfo = (OrganizationInfo) extras.get("extras_organization_info");
                    WaitListEntry waitListEntry = (WaitListEntry) extras.get("extras_wait_list_entry");
                    boolean isContactCSNEncrypted = extras.getBoolean("is_encrypted");
                    boolean scheduled = extras.getBoolean("scheduled");
                    viewModel.initialize(csn, isContactCSNEncrypted, organizationInfo, waitListEntry, scheduled, false, false);
                } catch (ClassCastException ex){
                    Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
                }
            }
        }
        // Reset on every creation, so only the check below can turn it on.
        startVideoVisit = false;
        // Check for start video on start, not recreate
        if (intent != null && intent.getBooleanExtra("startVideoVisit", false)
                && (savedInstanceState == null || !savedInstanceState.containsKey("startVideoVisit") || savedInstanceState.getBoolean("startVideoVisit"))) {
            // Turned on only when the intent asks for it and the saved state either lacks the key
            // or still holds true. For example, once the visit has launched, false is saved, and a
            // rotation leaves it false.
            startVideoVisit = true;
        }
        Context context = getContext();
        // Registration needs a context. The same receiver is unregistered in onDestroy with the
        // context available at that point.
        if (context != null) {
            IntentFilter statusChangedFilter = new IntentFilter();
            statusChangedFilter.addAction("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
            statusChangedFilter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            LocalBroadcastManager.getInstance(context).registerReceiver(arrivalStatusReceiver, statusChangedFilter);
        }
    }

    /**
     * Binds all view model events to this fragment.
     */
    private void bindAllEvents(FutureAppointmentViewModel viewModel) {
        // Clears every binding this fragment already holds, because onCreateView runs again for
        // each new view and would otherwise add duplicate handlers.
        PEBindingManager.removeBindingsFromObserver(this);
        // Sections are bound first so the list exists before the handlers bound next can react to
        // the load.
        bindSectionsList(viewModel);
        bindVideoEvents(viewModel);
        bindNavigationEvents(viewModel);
        bindSectionEvents(viewModel);
        bindLinkEvents(viewModel);
        bindDialogEvents(viewModel);
        bindVideoStatus(viewModel);
        // The helper binds with itself as the observer, so its own removeBindingsFromObserver call
        // clears only its bindings, not this fragment's.
        videoNotificationHelper.bindEvents(viewModel);
    }

    private void bindSectionEvents(FutureAppointmentViewModel viewModel) {

        // Static handlers receive the fragment as the event sender, so they reach it through that
        // parameter instead of through the enclosing instance.
        viewModel.openMapEvent.bind(this, FutureAppointmentFragment::openMap);

        viewModel.addToCalendarEvent.bind(this, this::addToCalendar);

        viewModel.openLinkEvent.bind(this, FutureAppointmentFragment::openLink);

        viewModel.showMessageEvent.bind(this, FutureAppointmentFragment::showMessage);
    }

    /**
     * Opens the map only when the host activity is the library's activity type and location info
     * was sent. Otherwise the event is ignored.
     */
    private static void openMap(FutureAppointmentFragment fragment, FutureAppointmentViewModel.LocationInfo info) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof MyChartActivity && info != null) {
            MyChartActivity mcActivity = (MyChartActivity) activity;
            // The location name is used as the map label, and the fixed text is passed as the
            // description.
            BinaryUtil.openMap(mcActivity, info.name, "for future appointment", null, info.coordinates.latitude, info.coordinates.longitude);
        }
    }

    /**
     * Links open only through the library's activity type. Any other host ignores the event.
     */
    private static void openLink(FutureAppointmentFragment fragment, String url) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof MyChartActivity) {
            BinaryUtil.openLink((MyChartActivity) activity, url);
        }
    }

    /**
     * Both a context and link info are needed. The link's title and message become the dialog
     * text.
     */
    private static void showMessage(FutureAppointmentFragment fragment, FutureAppointmentViewModel.LinkInfo info) {
        if (fragment.getContext() != null && info != null) {
            AlertDialogHelper.showMessage(fragment.getContext(), info.title, info.message);
        }
    }

    /**
     * Uses the fragment passed with the event to start the calendar activity, and that fragment's
     * activity for the prompt and the error alert.
     */
    private void addToCalendar(final FutureAppointmentFragment fragment, final Appointment appointment) {
        final Activity activity = fragment.getActivity();
        if (activity != null && appointment != null) {
            // The prompt asks whether the event should be all-day, and the answer is passed to
            // createCalendarIntent.
            CalendarUtil.showCalendarPrompt(activity, new CalendarUtil.Listener() {
                @Override
                public void onConfirm(boolean startAllDay) {
                    Intent calendarIntent = CalendarUtil.createCalendarIntent(activity, appointment, startAllDay);
                    // Starting the calendar intent can throw, for example when no app handles it.
                    // The catch turns any exception into an alert instead of a crash.
                    try {
                        fragment.startActivity(calendarIntent);
                    } catch (Exception ex) {
                        AlertDialogHelper.showAlert(activity, R.string.wp_futureappointment_alert_nocalendar_message);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Builds a generic unhandled-error alert and shows it with the same context. The HTTP error
     * payload is not read here.
     */
    private static void showUnhandledError(FutureAppointmentFragment fragment, HttpResponse error) {
        if (fragment.getContext() != null) {
            AppointmentFilters.createUnhandledErrorAlert(fragment.getContext()).show(fragment.getContext());
        }
    }

    private static void showCancelError(FutureAppointmentFragment fragment, HttpResponse error) {
        if (fragment.getContext() != null) {
            AppointmentFilters.createCancelErrorAlert(fragment.getContext()).show(fragment.getContext());
        }
    }

    private static void showLoadError(FutureAppointmentFragment fragment, HttpResponse error) {
        if (fragment.getContext() != null) {
            AppointmentFilters.createLoadErrorAlert(fragment.getContext()).show(fragment.getContext());
        }
    }

    private static void showServerError(FutureAppointmentFragment fragment, HttpResponse error) {
        if (fragment.getContext() != null) {
            AppointmentDialogs.showServerError(fragment.getContext());
        }
    }

    /**
     * Binds server, offer, refresh, cancel-error, load-error and wait-list events to static
     * handlers that each check for a context before acting.
     */
    private void bindNavigationEvents(FutureAppointmentViewModel viewModel) {
        viewModel.serverErrorEvent.bind(this, FutureAppointmentFragment::showServerError);
        viewModel.offerResponseEvent.bind(this, FutureAppointmentFragment::handleOfferResponse);
        viewModel.refreshRequiredEvent.bind(this, FutureAppointmentFragment::refreshAppointments);
        viewModel.cancelErrorEvent.bind(this, FutureAppointmentFragment::showCancelError);
        viewModel.appointmentErrorEvent.bind(this, FutureAppointmentFragment::showLoadError);
        viewModel.waitListScheduleEvent.bind(this, FutureAppointmentFragment::handleWaitListEntry);
        viewModel.waitListCancelEvent.bind(this, FutureAppointmentFragment::handleWaitListCancel);
    }

    /**
     * Binds copay, check-in, messages, arrival setup, questionnaire, visit-guide, custom-feature
     * and popup events. All of these open a dialog, a popup or another activity.
     */
    private void bindDialogEvents(FutureAppointmentViewModel viewModel) {
        viewModel.unhandledErrorEvent.bind(this, FutureAppointmentFragment::showUnhandledError);
        viewModel.copayWorkflowEvent.bind(this, FutureAppointmentFragment::handleCopayWorkflow);
        viewModel.copayPopupEvent.bind(this, FutureAppointmentFragment::openCopayPopup);
        viewModel.eCheckInEvent.bind(this, FutureAppointmentFragment::openWebCheckIn);
        viewModel.postCheckInEvent.bind(this, FutureAppointmentFragment::postCheckIn);
        viewModel.eCheckInPopupEvent.bind(this, FutureAppointmentFragment::openEcheckin);
        viewModel.messagesEvent.bind(this, FutureAppointmentFragment::openMessagesFor);

        // Arrival setup needs a user context for the current server and user. Without one, nothing
        // is started.
        viewModel.arrivalSetupEvent.bind(this, fragment -> {
            if (fragment.getContext() != null) {
                UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
                if (userContext != null) {
                    Intent setupActivityIntent = AppointmentArrivalSetupActivity.createIntent(fragment.getContext(), userContext);
                    // The setup activity is started with request code 18420, and onActivityResult
                    // reloads the appointment when that code returns OK.
                    fragment.startActivityForResult(setupActivityIntent, 18420);
                }
            }
        });

        viewModel.questionnairesEvent.bind(this, FutureAppointmentFragment::openQuestionnairesFor);
        viewModel.questionnairePopupEvent.bind(this, FutureAppointmentFragment::openQuestionnaire);
        viewModel.visitGuideLoadingEvent.bind(this, FutureAppointmentFragment::showFetchProgress);
        viewModel.loadCustomFeaturesEvent.bind(this, FutureAppointmentFragment::loadFeatures);
        viewModel.launchCustomFeatureEvent.bind(this, this::launchCustomFeature);
        viewModel.popupAppointmentEvent.bind(this, this::updatePopupAppointment);
    }

    private void bindLinkEvents(FutureAppointmentViewModel viewModel) {
        viewModel.changeOptionsEvent.bind(this, FutureAppointmentFragment::changeOptionsOf);
        viewModel.rescheduleEvent.bind(this, this::openWebScheduling);
        viewModel.cancelConfirmEvent.bind(this, FutureAppointmentFragment::openCancelConfirm);
        viewModel.cancelEvent.bind(this, FutureAppointmentFragment::openCancel);
        viewModel.callCancelEvent.bind(this, FutureAppointmentFragment::openCallCancel);
        viewModel.appointmentDetailsEvent.bind(this, FutureAppointmentFragment::showAppointmentDetails);
        viewModel.appointmentInfoEvent.bind(this, FutureAppointmentFragment::openAppointmentInfo);
        viewModel.arrivalCheckInEvent.bind(this, FutureAppointmentFragment::openCheckIn);
    }

    private void bindVideoEvents(FutureAppointmentViewModel viewModel) {
        // bindAndFire calls the handler at once with the current value, so a newly created view
        // shows or hides the loading dialog to match.
        viewModel.isLoading.bindAndFire(this, FutureAppointmentFragment::updateLoadingState);
        viewModel.loadErrorEvent.bind(this, FutureAppointmentFragment::onLoadFailed);
        viewModel.finishEvent.bind(this, FutureAppointmentFragment::closeFragment);
        viewModel.detailsUnavailableEvent.bind(this, this::showOrgAlert);
    }

    /**
     * The dialog is shown only for a non-null true with a context present. False, null or a
     * missing context all hide it.
     */
    private static void updateLoadingState(FutureAppointmentFragment fragment, Boolean wasLoading, Boolean isLoading) {
        if (fragment.getContext() != null && isLoading != null && isLoading) {
            fragment.showLoadingDialog(fragment.getContext().getString(R.string.wp_generic_loading_info_message));
        } else {
            fragment.hideLoadingDialog();
        }
    }

    /**
     * The fragment closes when the alert is dismissed, because finishOnDismiss is always true for
     * this event.
     */
    private void showOrgAlert(FutureAppointmentFragment fragment, OrganizationInfo payload) {
        showDetailsUnavailableAlert(payload, /*finishOnDismiss*/ true);
    }

    private static void onLoadFailed(FutureAppointmentFragment fragment, HttpResponse response) {
        // Passes the failed response to the base-class failure handling, with true as the second
        // argument.
        fragment.onWebServiceTaskFailed(response, true);
    }

    private static void closeFragment(FutureAppointmentFragment fragment) {
        fragment.finishFragment();
    }

    /**
     * Shows a prompt first. The view model refreshes the time and wait-list data only if the user
     * accepts.
     */
    private static void refreshAppointments(FutureAppointmentFragment fragment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        AppointmentDialogs.showRefreshPrompt(context, () -> FutureAppointmentFragment.refreshViewModel(fragment));
    }

    private static void refreshViewModel(FutureAppointmentFragment fragment) {
        FutureAppointmentViewModel viewModel = fragment.viewModel;
        if (viewModel != null) {
            // The view model may be null if the fragment was torn down while the prompt was open.
            viewModel.onTimeAndWaitListRefresh();
        }
    }

    /**
     * After showing the offer's title and message, it broadcasts a list refresh and sets the
     * activity result to OK.
     */
    private static void handleOfferResponse(FutureAppointmentFragment fragment, AppointmentListViewModel.OfferResponseEvent payload) {
        if (fragment.getContext() != null && payload != null) {
            AppointmentDialogs.showOfferResponse(fragment.getContext(), payload.title, payload.message);
            fragment.refreshAppointmentList();
        }
    }

    private static void handleWaitListEntry(FutureAppointmentFragment fragment, WaitListEntry entry) {
        Context context = fragment.getContext();
        if (context != null && entry != null) {
            // The context captured here is the one the view model receives when the user confirms
            // the prompt.
            AppointmentDialogs.showScheduleWaitListPrompt(context, entry, () -> scheduleWaitList(fragment, context, entry));
        }
    }

    private static void scheduleWaitList(FutureAppointmentFragment fragment, Context context, WaitListEntry entry) {
        FutureAppointmentViewModel viewModel = fragment.viewModel;
        if (viewModel != null) {
            viewModel.scheduleWaitListEntry(context, entry);
        }
    }

    private static void handleWaitListCancel(FutureAppointmentFragment fragment, WaitListEntry entry) {
        Context context = fragment.getContext();
        if (context != null && entry != null) {
            // Same prompt-then-act pattern as scheduling, but the wait-list entry is cancelled on
            // confirm.
            AppointmentDialogs.showCancelWaitListPrompt(context, entry, () -> cancelWaitList(fragment, context, entry));
        }
    }

    private static void cancelWaitList(FutureAppointmentFragment fragment, Context context, WaitListEntry entry) {
        FutureAppointmentViewModel viewModel = fragment.viewModel;
        if (viewModel != null) {
            viewModel.cancelWaitListEntry(context, entry);
        }
    }

    private static void changeOptionsOf(FutureAppointmentFragment fragment) {
        if (fragment.getContext() != null) {
            // The user's chosen change type is forwarded to the view model through
            // changeAppointment.
            AppointmentDialogs.showChangeOptions(fragment.getContext(), changeType -> changeAppointment(fragment, changeType));
        }
    }

    private static void changeAppointment(FutureAppointmentFragment fragment, AppointmentService.ChangeAppointmentType changeType) {
        FutureAppointmentViewModel viewModel = fragment.viewModel;
        if (viewModel != null) {
            viewModel.changeAppointment(changeType);
        }
    }

    private static void updateExternalActionsLabel(FutureAppointmentFragment fragment, LocalizedText oldText, LocalizedText newText) {
        // The label is shown only when the text resolves to non-blank text for this context. Null
        // or blank text hides it.
        if (newText != null && fragment.getContext() != null && !StringUtils.isNullOrWhiteSpace(newText.resolveText(fragment.getContext()))) {
            fragment.externalActionsLabel.setText(newText.resolveText(fragment.getContext()));
            fragment.externalActionsLabel.setVisibility(View.VISIBLE);
        } else {
            fragment.externalActionsLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs each time the start button's visibility changes. A true value shows the button, sets
     * its click listener again and binds its view model.
     */
    private void updateVideoButtonState(FutureAppointmentFragment fragment, Boolean wasEnabled, Boolean enabled) {
        if (enabled != null && enabled) {
            fragment.startVideoButton.setVisibility(View.VISIBLE);
            startVideoButton.setOnClickListener(v -> FutureAppointmentFragment.refreshVideoVisit(fragment, v));
            FutureAppointmentViewModel viewModel = fragment.viewModel;
            if (viewModel != null) {
                fragment.startVideoButton.setViewModel(viewModel.startVideoButtonViewModel);
            }
            // The auto-start request is consumed on the first true value, so later visibility
            // changes do not launch the visit again.
            if (startVideoVisit) {
                startVideoVisit = false;
                fragment.videoVisitLauncher.launchVideoIfReady();
            }
        } else {
            fragment.startVideoButton.setVisibility(View.GONE);
        }
    }

    /**
     * A button tap takes the same path as auto-start, and nothing happens while an init request is
     * already running.
     */
    private static void refreshVideoVisit(FutureAppointmentFragment fragment, View v) {
        fragment.videoVisitLauncher.launchVideoIfReady();
    }

    /**
     * Binds the appointment sections and the label shown when external actions are unavailable.
     */
    private void bindSectionsList(FutureAppointmentViewModel viewModel) {
        // The list listener keeps sectionsLayout children aligned one-to-one with section entries
        // by index. Each section view class is created by reflection.
        viewModel.sectionManager.sections.bindAndFire(this, new IPEListEventListener<FutureAppointmentFragment, FutureAppointmentViewModel.SectionManager.SectionEntry>() {
            @Override
            public void onChange(FutureAppointmentFragment sender, List<FutureAppointmentViewModel.SectionManager.SectionEntry> oldItems, List<FutureAppointmentViewModel.SectionManager.SectionEntry> newItems) {
                // A full change rebuilds every section view from the new list.
                sender.sectionsLayout.removeAllViews();
                // Pins the current scroll offset for 100 ms, because removing and re-adding every
                // view would otherwise move the scroll position.
                scrollRestorer.holdScrollPosition(100);

                for (FutureAppointmentViewModel.SectionManager.SectionEntry entry : newItems) {
                    //Add section
                    try {
                        //Section views are created by reflection, so each one needs a constructor that takes only the context.
                        View sectionView = (View) entry.type.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(FutureAppointmentFragment.this.getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Propagate the view model to the section view.
                        if(entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE); // hide empty sections.
                        } else {
                            ((FutureDetailsSectionView) sectionView).setViewModel(entry.viewModel);
                        }
                        // Appended in list order, so child i matches entry i after the rebuild.
                        sectionsLayout.addView(sectionView);
                    }
                    catch (Exception ex) {
                        // Any reflection or cast failure is rethrown as an Error naming the
                        // constructor and View requirements, which stops the app.
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onInsert(FutureAppointmentFragment sender, List<FutureAppointmentViewModel.SectionManager.SectionEntry> oldItems, List<FutureAppointmentViewModel.SectionManager.SectionEntry> newItems, PEIndexRange insertedIndices) {
                // Inserting views can shift content below the current offset, so the position is
                // pinned first.
                scrollRestorer.holdScrollPosition(100);
                // Walks only the inserted range. For example, lower bound 1 and length 2 create
                // views for entries 1 and 2.
                for (int i = insertedIndices.getLowerBound(); i < insertedIndices.getLowerBound() + insertedIndices.getLength(); ++i) {
                    try {
                        FutureAppointmentViewModel.SectionManager.SectionEntry entry = newItems.get(i);
                        View sectionView = (View) entry.type.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(FutureAppointmentFragment.this.getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Propagate the view model to the section view.
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((FutureDetailsSectionView)sectionView).setViewModel(entry.viewModel);
                        }
                        // Inserting at index i keeps existing children after the new ones, which
                        // keeps the index alignment.
                        sectionsLayout.addView(sectionView, i);
                    }
                    catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onDelete(FutureAppointmentFragment sender, List<FutureAppointmentViewModel.SectionManager.SectionEntry> oldItems, List<FutureAppointmentViewModel.SectionManager.SectionEntry> newItems, PEIndexRange removedIndices) {
                // Removes from the highest index down so that earlier indices do not shift. For
                // example, range 2 to 5 exclusive removes children 4, 3 and then 2.
                for (int i = removedIndices.getUpperBoundExclusive() - 1; i >= removedIndices.getLowerBound(); --i) {
                    // Indices below zero or children that are not present are skipped instead of
                    // throwing.
                    if (i < 0 || sectionsLayout.getChildAt(i) == null) { continue; }
                    sectionsLayout.removeViewAt(i);
                }
            }

            @Override
            public void onReplace(FutureAppointmentFragment sender, List<FutureAppointmentViewModel.SectionManager.SectionEntry> oldItems, List<FutureAppointmentViewModel.SectionManager.SectionEntry> newItems, PEIndexRange oldIndices, PEIndexRange newIndices) {
                // The old range is removed from the top down, in the same way onDelete removes
                // views.
                for (int i = oldIndices.getUpperBoundExclusive() - 1; i >= oldIndices.getLowerBound(); --i) {
                    sectionsLayout.removeViewAt(i);
                }

                // Pinned after removal and before insertion, so the offset captured is the one
                // after the old views are gone.
                scrollRestorer.holdScrollPosition(100);

                for (int i = newIndices.getLowerBound(); i < newIndices.getLowerBound() + newIndices.getLength(); ++i) {
                    try {
                        FutureAppointmentViewModel.SectionManager.SectionEntry entry = newItems.get(i);
                        View sectionView = (View) entry.type.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(FutureAppointmentFragment.this.getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Propagate the view model to the section view.
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((FutureDetailsSectionView)sectionView).setViewModel(entry.viewModel);
                        }
                        // New views go in at their list indices, which fills the gap left by the
                        // removed range.
                        sectionsLayout.addView(sectionView, i);
                    }
                    catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }
        });

        // Fires immediately, so the label matches the current text on a new view.
        viewModel.externalActionsUnavailableText.bindAndFire(this, FutureAppointmentFragment::updateExternalActionsLabel);
    }

    private void bindVideoStatus(FutureAppointmentViewModel viewModel) {
        // Fires immediately so the button matches the current visibility. If auto-start was
        // requested and the value is already true, the visit starts during binding.
        viewModel.startVideoButtonViewModel.getVisible().bindAndFire(this, this::updateVideoButtonState);
        // When the view model reports that check-in is required, the launcher's check-in prompt is
        // shown.
        viewModel.checkInRequiredEvent.bind(this, FutureAppointmentFragment::promptCheckIn);
        // Bound without firing, so the card changes only when the event is raised.
        viewModel.showVideoCard.bind(this, this::updateVideoCard);
    }

    private static void promptCheckIn(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // Shows the eCheck-in-required dialog and resets the video state if the current
        // appointment has a CSN.
        fragment.videoVisitLauncher.showCheckInPrompt(context);
    }

    /**
     * Shows or hides the loading dialog based on the view model's loading state.
     */
    @Override
    public void onResume() {
        // The loading listener reacts only to changes, so the current loading value is applied
        // again when the fragment resumes.
        super.onResume();

        if (viewModel != null) {
            Boolean isLoading = viewModel.isLoading.getValue();
            if (isLoading != null && isLoading) {
                if (this.getContext() != null) {
                    this.showLoadingDialog(this.getContext().getString(R.string.wp_generic_loading_info_message));
                }
            }
            else {
                hideLoadingDialog();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The activity title is the appointments list feature's name, not the appointment's
            // own name.
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 18420 is the arrival setup request started from arrivalSetupEvent. On OK, the location
        // manager is told setup finished and the appointment reloads.
        if (requestCode == 18420 && resultCode == Activity.RESULT_OK) {
            AppointmentLocationManager.onArrivalSetupComplete(getActivity());
            if (viewModel != null && getContext() != null) {
                viewModel.loadAppointment(getContext());
            }
        }
        // Codes 15 (questionnaires) and 13 (web check-in) reload on OK here.
        // onPostLoginActivityResult also receives these codes and refreshes the popup.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }
        if (requestCode == 13 && resultCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.loadAppointment(getContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(arrivalStatusReceiver);
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch below needs a context, so nothing is handled after the fragment has
        // detached.
        if (getContext() == null) {
            return;
        }
        // Each code matches a starter in this class: 2 cancel, 11 bill payment, 12 video visit
        // activity, 13 web check-in, 14 post check-in, 15 questionnaires, 16 web scheduling. Any
        // other code is ignored.
        switch(requestCode) {
            case 2:
                handleCancelResult(resultCode);
                break;
            case 11:
                handleCopayResult(data);
                break;
            case 12:
                handleVidyoResult(data);
                break;
            case 13:
                refreshAppointmentList();
                notifyPopup();
                break;
            case 14:
            case 15:
                notifyPopup();
                break;
            case 16:
                handleWebSchedulingResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    private void refreshAppointmentList() {
        if (getContext() == null) {
            return;
        }
        // Other screens registered for this action refresh their lists. This fragment's own
        // receiver also hears it but does not act on it.
        Intent intent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        if (getActivity() != null) {
            // Setting RESULT_OK tells whatever started this activity that the appointment data
            // changed.
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void notifyPopup() {
        // The popup may already have been collected or dismissed, so both the reference and its
        // referent are checked.
        if (popupRef != null && popupRef.get() != null) {
            CompositeAppointmentPopup popup = popupRef.get();
            popup.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The type may be null, which onCreateView reads as no popup to restore.
        outState.putSerializable("active component popup type bundle key", popupType);
        outState.putBoolean("startVideoVisit", startVideoVisit);
        // Always written, and onCreate uses the presence of this key to decide whether to read the
        // restored state.
        outState.putBoolean("arrived_appointment", viewModel.hasArrived());
        // Written only when true, so onCreate reads false when the key is missing.
        if (webSchedulingInFlight) {
            outState.putBoolean("web_scheduling_activity_in_flight", true);
        }
    }

    /**
     * Handles the result of the copay payment
     * @param data The data that holds the result of the command
     */
    private void handleCopayResult(Intent data) {
        if (data != null && viewModel != null && getContext() != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The popup refreshes and the appointment reloads only when the payment screen
                // reports that a payment was made.
                if (bundle.getBoolean("CopayPaymentMade", false)) {
                    notifyPopup();
                    viewModel.loadAppointment(getContext());
                }
            }
        }
    }

    /**
     * Handles the result of the cancel appointment activity
     * @param resultCode The result of the command
     */
    private void handleCancelResult(int resultCode) {
        // The appointment was cancelled, refresh the list and close the details.
        if (resultCode == CancelAppointmentActivity.RESULT_CANCELED_APPOINTMENT && getContext() != null) {
            // The appointment no longer exists, so the list is refreshed for other screens and
            // this view is closed.
            refreshAppointmentList();
            finishFragment();
        }
    }

    /**
     * Handles the result from vidyo
     * @param data The data holding the vidyo result
     */
    private void handleVidyoResult(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String errorKey = bundle.getString("vidyo_result_error_key");
                // A non-null error key from the video visit activity is shown as a video error
                // dialog. No key means no alert.
                if (errorKey != null && getContext() != null) {
                    AppointmentDialogs.showVideoError(getContext(), errorKey);
                }
            }
        }
    }

    /**
     * Handles the result from the web scheduling activity
     * @param resultCode The result of the activity
     * @param data The data of the activity being returned
     */
    private void handleWebSchedulingResult(int resultCode, Intent data) {
        if (getContext() == null) {
            return;
        }
        // On OK, the user sees a confirmation and the list refreshes. The appointment is reloaded
        // by the CSN in the result's eCSN extra only when scheduling was started from here.
        if (resultCode == Activity.RESULT_OK) {
            AppointmentDialogs.showScheduledConfirmation(getContext());
            refreshAppointmentList();
            // The final argument to loadAppointmentByCsn is true. The data check keeps a result
            // without an intent from reaching getStringExtra.
            if (viewModel != null && data != null && webSchedulingInFlight) {
                viewModel.loadAppointmentByCsn(getContext(), data.getStringExtra("eCSN"), true);
            }
        } else if (webSchedulingInFlight && viewModel != null) { // Cancelled or failed: reload the appointment
            viewModel.loadAppointment(getContext());
            // Clearing the flag lets broadcasts and view recreation reload the appointment again.
            webSchedulingInFlight = false;
        }
    }

    /**
     * Called from the event listener to start the web scheduling activity.
     * @param fragment The current fragment.
     * @param appt The appointment to schedule, or null to ignore.
     */
    private void openWebScheduling(FutureAppointmentFragment fragment, Appointment appt) {
        Context context = fragment.getContext();
        // Scheduling needs a context, an appointment and a non-blank CSN. Without any of them the
        // event is ignored and the flag stays unchanged.
        if (context != null && appt != null && !StringUtils.isNullOrWhiteSpace(appt.getCsn())) {
            Intent reschedule = WebSchedulingActivity.createIntent(context, appt.getCsn(), appt.getOrgInfo());
            // Set before the activity starts, so any reload triggered while it is open is skipped
            // until its result arrives.
            webSchedulingInFlight = true;
            fragment.startActivityForResult(reschedule, 16);
        }
    }

    /**
     * Called from the event listener to show the appointment questionnaire popup.
     * @param fragment The current fragment.
     * @param appt The appointment whose questionnaires will be loaded, or null to ignore.
     * This will show the list of questionnaires
     */
    private static void openQuestionnaire(FutureAppointmentFragment fragment, Appointment appt) {
        // A null appointment is ignored. Otherwise showPopup replaces any open popup with the
        // questionnaire one.
        if (appt != null) {
            fragment.showPopup(appt, CompositeAppointmentSelectionPopupType.QUESTIONNAIRE);
        }
    }

    /**
     * Starts the web questionnaires activity for the specified appointment.
     */
    @Override
    public void showQuestionnaires(String contactCSN, OrganizationInfo orgInfo) {
        Context context = getContext();
        // A blank CSN is ignored without any message.
        if (context != null && !StringUtils.isNullOrWhiteSpace(contactCSN)) {
            Intent intent = WebAppointmentQuestionnairesActivity.createIntent(context, contactCSN, orgInfo);
            // A null intent from the questionnaire activity's factory shows a server-error toast
            // instead of starting anything.
            if (intent != null) {
                startActivityForResult(intent, 15);
            } else {
                ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from the event listener to show the eCheck-in popup for the appointment.
     * @param fragment The current fragment.
     * @param appt The appointment who we want to eCheckin for
     * This will show the list of checkin for options
     */
    private static void openEcheckin(FutureAppointmentFragment fragment, Appointment appt) {
        // Opens the eCheck-in popup, which replaces any popup already showing.
        if (appt != null) {
            fragment.showPopup(appt, CompositeAppointmentSelectionPopupType.ECHECKIN);
        }
    }

    /**
     * Called from the event listener to open messages for an appointment.
     * @param fragment The current fragment.
     * @param appt The appointment, or null to ignore.
     */
    private static void openMessagesFor(FutureAppointmentFragment fragment, Appointment appt) {
        if (appt != null) {
            fragment.openMessages(appt);
        }
    }

    /**
     * Opens the messages feature
     * @param appointment the appointment the messages were opened for
     */
    public void openMessages(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The messages feature opens through a deep link. The appointment passed in is not used
        // when building the link.
        DeepLinkManager.openDeepLink(context, "epichttp://messages");
    }

    /**
     * Called from the event listener to show the copay info popup.
     * @param fragment The current fragment.
     * @param appt The appointment whose copay info should display, or null to ignore.
     * This will show the copay popup for the given appointment
     */
    private static void openCopayPopup(FutureAppointmentFragment fragment, Appointment appt) {
        if (appt != null) {
            fragment.showPopup(appt, CompositeAppointmentSelectionPopupType.COPAY);
        }
    }

    /**
     * Copay workflow requests are sent on to onCopayWorkflow, which picks native, web or
     * confirm-first payment.
     */
    private static void handleCopayWorkflow(FutureAppointmentFragment fragment, FutureAppointmentViewModel.CopayRequest payload) {
        if (payload != null) {
            fragment.onCopayWorkflow(payload.appointment, payload.workflow);
        }
    }

    private static void openQuestionnairesFor(FutureAppointmentFragment fragment, FutureAppointmentViewModel.OrganizationPayload payload) {
        // Questionnaires open only when the payload has a non-blank CSN. The organization may be
        // null.
        if (payload != null && !StringUtils.isNullOrWhiteSpace(payload.contactCsn)) {
            fragment.showQuestionnaires(payload.contactCsn, payload.organizationInfo);
        }
    }

    private static void loadFeatures(FutureAppointmentFragment fragment, LoadCallback loadCallback) {
        // The callback is stored by the loader and called once the load finishes or fails.
        fragment.linksLoader.load(loadCallback);
    }

    private static void openWebCheckIn(FutureAppointmentFragment fragment, Appointment appt) {
        if (appt != null) {
            fragment.openWebCheckInOnline(appt);
        }
    }

    private static void postCheckIn(FutureAppointmentFragment fragment, Appointment appt) {
        if (appt != null) {
            fragment.openWebPostCheckIn(appt);
        }
    }

    private void updateVideoButton(View scrollViewBottomSpacer) {
        // Before the first layout the height is 0, so the spacer stays hidden until the button has
        // been measured.
        if (startVideoButton.getVisibility() == View.VISIBLE && startVideoButton.getHeight() != 0) {
            // For example, a 120 px button with a 16 px margin gives 120 + 2 * 16 = 152 px of
            // spacer, so the last section can scroll above the button.
            int margin = Math.round(getContext() != null ? getContext().getResources().getDimension(R.dimen.wp_general_margin) : 0);
            // Set a height at the bottom of the scrollview to make room for the start video button
            scrollViewBottomSpacer.getLayoutParams().height = startVideoButton.getHeight() + (margin * 2); // Add a margin above and below button for readability
            scrollViewBottomSpacer.setVisibility(View.VISIBLE);
        } else {
            scrollViewBottomSpacer.setVisibility(View.GONE);
        }
    }

    private void resetViews() {
        // Clears all section views. The list listener's next onChange or onInsert adds them back
        // in order.
        sectionsLayout.removeAllViews();
        startVideoButton.setVisibility(View.GONE);
        externalActionsLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
        videoCardView.setVisibility(View.GONE);
    }

    private void loadVideoHowTo() {
        // The response view model is scoped to the activity. The LiveData is observed with this
        // fragment as both lifecycle owner and observer, so results arrive in onChanged.
        ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class)
                .loadVideoLink(AppSession.getPatientContext(), "VideoVisitHowToMobile").observe(this, this);
    }

    @Override
    public void onChanged(VideoResponse videoResponse) {
        // setupContext reports whether the response could fill the card. The card shows only on
        // success and stays hidden otherwise.
        if (videoCardView.setupContext(videoResponse)) {
            videoCardView.setVisibility(View.VISIBLE);
            // Remembered so later show events display the card without loading the link again.
            videoVisitAvailable = true;
        } else {
            videoCardView.setVisibility(View.GONE);
        }
    }

    private void updateVideoCard(FutureAppointmentFragment fragment, Boolean wasEnabled, Boolean enabled) {
        if (enabled != null && enabled) {
            // A card that was set up before is just made visible. Otherwise the link loads and
            // onChanged decides whether the card shows.
            if (videoVisitAvailable) {
                videoCardView.setVisibility(View.VISIBLE);
            } else {
                loadVideoHowTo();
            }
        } else {
            videoCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the scroll position steady for a short time while the sections change.
     */
    private class ScrollRestorer {
        /**
         * A new Timer is created on each hold. The task field lets a newer hold cancel the release
         * that an older hold scheduled.
         */
        private Timer timer;
        private TimerTask task;
        private ViewTreeObserver.OnScrollChangedListener scrollListener;

        /**
         * Keeps the horizontal offset and snaps only the vertical offset back.
         */
        private void restoreScroll(final int scrollY) {
            scrollView.scrollTo(scrollView.getScrollX(), scrollY);
        }

        private void holdScrollPosition(final int msToResetScroll) {
            // Only one pinning listener is active at a time, so a new hold replaces the previous
            // one.
            if (scrollListener != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }

            // The offset captured before the view changes is the value every scroll event is
            // snapped back to.
            final int oldScrollY = scrollView.getScrollY();
            // During the window, any scroll change, including one caused by layout, is immediately
            // undone.
            scrollListener = () -> ScrollRestorer.this.restoreScroll(oldScrollY);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // The task reads the scrollListener field when it runs, so an older uncancelled task
            // would remove the newer listener early.
            if (task != null) {
                task.cancel();
            }

            task = new TimerTask() {
                @Override
                public void run() {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            };

            // The listener is removed msToResetScroll milliseconds later; each caller in this file
            // passes 100.
            timer = new Timer();
            timer.schedule(task, msToResetScroll);
        }
    }

    /**
     * Handles starting and joining the video visit for the appointment.
     */
    private class VideoVisitLauncher {
        FutureAppointmentFragment host;
        /**
         * Non-null while an init request is running. launchVideoIfReady does nothing until
         * resetVideoState or proceedAfterDialog clears it.
         */
        private CustomAsyncTask<String> initTask;
        /**
         * conflictShown limits the conference-full dialog to one showing until clearPending resets
         * it. joinInProgress is true while the cancel dialog is open.
         */
        private boolean conflictShown = false, joinInProgress = false;
        /**
         * Holds an init result that arrived while the cancel dialog was open. It is handled after
         * the dialog closes and discarded on cancel.
         */
        private InitVideoResponse pendingResponse;

        private VideoVisitLauncher(FutureAppointmentFragment host) {
            this.host = host;
        }

        /**
         * Checks the permissions that a video visit needs:
         * <ul>
         *     <li>{@link android.Manifest.permission#CAMERA}</li>
         *     <li>{@link android.Manifest.permission#RECORD_AUDIO}</li>
         *     <li>{@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}</li>
         * </ul>
         *
         * If the visit cannot be joined yet or hardware is missing, the user is told why.
         * Once the permissions are granted, the provider status is checked before joining.
         *
         * @param appt the appoinment to join a video visit for
         */
        private void checkPermissionsAndJoin(Appointment appt) {
            // The activity and context are read once, so the permission callbacks below use the
            // values from when the check started.
            final Activity activity = host.getActivity();
            final Context context = host.getContext();
            // Proceeds only inside the library's activity type, which the permission helper needs.
            // Any other host does nothing.
            if (activity instanceof MyChartActivity) {
                final MyChartActivity myChartActivity = (MyChartActivity) activity;

                // If we cannot join yet, tell the user why
                if (!appt.canJoinVideoVisit()) {
                    // Passing true means an outside-window reason shows the generic alert rather
                    // than the join-window alert.
                    handleCannotJoin(appt.getCannotJoinReason(), context, true, appt.getEarlyStartDuration());
                    return;
                }

                // make sure all the hardware that is needed is present on the device
                DeviceUtil.VideoMissingHardware missingHardwareCode = DeviceUtil.getMissingVideoHardware(activity);
                // Any missing camera or audio hardware stops the join and shows which piece of
                // hardware is missing.
                if (missingHardwareCode != DeviceUtil.VideoMissingHardware.ALL_HARDWARE_PRESENT) {
                    // If all required hardware is not present, show a dialog
                    // describing which hardware is missing
                    AppointmentDialogs.showMissingHardware(activity, missingHardwareCode);
                    return;
                }

                // Denied or cancelled requests reset the video state, a grant moves on to the
                // provider status check, and a retry asks again.
                PermissionUtil.requestPermissions(myChartActivity, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, R.string.wp_permissions_videovisit_rationale_title, R.string.wp_permissions_videovisit_rationale_message,
                        PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                        R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message,
                        new PermissionUtil.PermissionCallback() {
                            @Override
                            public void onDenied() {
                                // Hides the connecting view and clears pending state so the user
                                // can tap to try again.
                                resetVideoState();
                            }

                            @Override
                            public void onCancelled() {
                                resetVideoState();
                            }

                            @Override
                            public void onGranted() {
                                // The provider status check runs only after every requested
                                // permission is granted.
                                requestProviderStatus(appt);
                            }

                            @Override
                            public void onRetry() {
                                // Set the connecting view to visible again if they tried again after getting permissions
                                // back from the user.
                                videoConnectingView.setVisibility(View.VISIBLE);
                                if (getActivity() instanceof MyChartActivity) {
                                    // Passes this callback so the retried request reports through
                                    // the same deny, cancel, grant and retry handlers.
                                    PermissionUtil.retryPermissionRequest(myChartActivity, new String[]{
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.RECORD_AUDIO,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                                            R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message,
                                            this);
                                }
                            }
                        });
            }
        }

        /**
         * Checks whether the provider is ready when the appointment has a waiting room, then routes the visit.
         *
         * @param appointment Current appointment in the visit
         */
        private void requestProviderStatus(Appointment appointment) {
            // Only appointments with a waiting-room id ask for provider status. All others route
            // straight to the visit.
            if (appointment.hasWaitingRoomFdiId()) {
                TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener() {
                    @Override
                    public void onProviderStatus(GetProviderStatusResponse response) {
                        // A provider who is ready leads to the visit; otherwise the patient is
                        // sent to the waiting room.
                        if (response.isProviderReady()) {
                            routeVideoVisit(appointment);
                        } else {
                            openWaitingRoom(appointment);
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse response) {
                        // If the status request fails, the visit proceeds anyway instead of
                        // blocking the patient.
                        routeVideoVisit(appointment);
                    }
                });
                // Shown while the status request is pending. joinTelemedicine or openWaitingRoom
                // hides it when the answer comes back.
                videoConnectingView.setVisibility(View.VISIBLE);
            } else {
                routeVideoVisit(appointment);
            }
        }

        /**
         * Handles starting a video chat
         * @param appointment Current appointment in the visit
         */
        private void routeVideoVisit(Appointment appointment) {
            // The appointment's id decides the path: with an id the visit is joined through the
            // shared telemedicine helper, and without one an init request is started here.
            if (appointment.hasFdiId()) {
                joinTelemedicine(appointment);
            } else {
                startTelemedicine(appointment);
            }
        }

        private void openWaitingRoom(Appointment appointment) {
            // The connecting view is hidden before the context check, so it does not stay visible
            // when the context is gone.
            videoConnectingView.setVisibility(View.GONE);
            Context context = host.getContext();
            if (context == null) {
                return;
            }

            final Intent i = TelehealthWaitingRoomActivity.createIntent(context, appointment);
            host.startActivityForResult(i, 17);
        }

        // External video visits are joined through TelemedicineUtil.
        private void joinTelemedicine(Appointment appointment) {
            // The join is handed off to TelemedicineUtil, so no init task or pending response is
            // tracked for this path.
            videoConnectingView.setVisibility(View.GONE);
            FragmentActivity activity = host.getActivity();
            if (activity != null) {
                TelemedicineUtil.joinVideoVisit(appointment, activity);
            }
        }

        private void startTelemedicine(final Appointment appointment) {
            // While the init request runs, tapping the connecting view offers to cancel through
            // onJoinClicked.
            videoConnectingView.setVisibility(View.VISIBLE);
            videoConnectingView.setOnClickListener(v -> onJoinClicked(v));
            initTask = TelemedicineUtil.initVideoVisit(appointment, new TelemedicineUtil.InitVideoListener() {
                @Override
                public void onInitialized(InitVideoResponse response) {
                    // If the cancel dialog is open, the result is held in pendingResponse so it
                    // does not race the user's choice.
                    if (joinInProgress) {
                        // Save the pendingResponse until the dialog is dismissed.
                        pendingResponse = response;
                    } else {
                        videoConnectingView.setVisibility(View.GONE);
                        handleInitResponse(appointment, response);
                    }
                }

                @Override
                public void onFailure(HttpResponse response) {
                    // A failed init is reported through the base-class handler, and the state is
                    // reset so the user can retry.
                    host.onWebServiceTaskFailed(response, false);
                    resetVideoState();
                }
            });
        }

        /**
         * Starts the video visit for the current appointment unless one is already connecting.
         */
        private void launchVideoIfReady() {
            // A null initTask means no init request is running. Repeated taps during init do
            // nothing.
            if (initTask == null) {
                // The current appointment comes from the view model. A missing view model or
                // appointment ends the attempt.
                final Appointment appointment = viewModel == null ? null : viewModel.getAppointment();

                //If we have no appointment, exit
                if (appointment == null) {
                    return;
                }

                //External video visits skip the device checks
                if (appointment.hasFdiId()) {
                    // Appointments with this id skip the video-support and permission checks and
                    // go through joinVideo.
                    joinVideo(appointment);
                    return;
                }

                //If video virtual visits are not supported on this device, exit
                if (!MyChartManager.isVideoSupported()) {
                    // Devices that do not support video visits return without any message.
                    return;
                }

                //Once we've cleared that, checks for permissions
                checkPermissionsAndJoin(appointment);
            }
        }

        /**
         * Joins the video visit if it can be joined, otherwise tells the user why not.
         *
         * @param appointment The appointment we are joining.
         */
        private void joinVideo(Appointment appointment) {
            Context context = host.getContext();
            if (context == null) {
                return;
            }
            if (!appointment.canJoinVideoVisit()) {
                // Passing false means an outside-window reason shows the join window, computed
                // from the appointment's early start duration.
                handleCannotJoin(appointment.getCannotJoinReason(), context, /*displayDefaultAlert*/false, appointment.getEarlyStartDuration());
            } else {
                requestProviderStatus(appointment);
            }
        }

        /**
         * Handles a response from the join video call API to either launch Vidyo, or fail the join video visit
         * process appropriately.
         *
         * @param appointment The appointment we are joining.
         * @param response The parsed response from the server about the success of connecting to Vidyo.
         */
        private void handleInitResponse(Appointment appointment, InitVideoResponse response) {
            // On success, the conference-full flag is cleared and the video activity launches.
            // Otherwise the failure reason is shown.
            if (response.isSuccessful()) {
                clearPending();
                launchVidyo(appointment, response);
            } else {
                handleInitError(response);
            }
            // Runs for both outcomes: it cancels and clears the init task, hides the connecting
            // view and drops any pending response.
            resetVideoState();
        }

        private void proceedAfterDialog() {
            // dialog is dismissed. Run pending join request if there is one.
            if (pendingResponse != null) {
                // Cleared before the held response is handled, so the next launch is not blocked
                // by a finished task.
                initTask = null;
                videoConnectingView.setVisibility(View.GONE);
                videoConnectingView.setOnClickListener(null);
                // The held response is handled against the view model's current appointment. If
                // none is loaded, the response is left in place.
                Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
                if (appointment != null) {
                    handleInitResponse(appointment, pendingResponse);
                }
            }
        }

        /**
         * Resets the state of the video view to help user try again.
         */
        private void resetVideoState() {
            // The init request is cancelled with interruption allowed, then cleared so a new
            // attempt can start.
            if (initTask != null) {
                initTask.cancel(/*mayInterruptIfRunning*/true);
                initTask = null;
            }
            videoConnectingView.setVisibility(View.GONE);
            videoConnectingView.setOnClickListener(null);
            // Also ends any deferred-handling window, so a later result is handled directly.
            joinInProgress = false;
            pendingResponse = null;
        }

        /**
         * Launches the Vidyo visit activity. Be sure you only call this after you have parsed the response to ensure
         * you have all the correct data.
         *
         * @param appointment The appointment we are joining.
         * @param response The parsed response from the server about the success of connecting to Vidyo.
         */
        private void launchVidyo(Appointment appointment, InitVideoResponse response) {
            final Context context = host.getContext();
            if (context == null) {
                return;
            }

            // Free memory before the video activity starts.
            System.gc();
            // The parsed init response goes to the video activity through its intent.
            final Intent vidyoIntent = VidyoVisitActivity.createIntent(context, appointment, response);
            // Request code 12 returns to onPostLoginActivityResult, which shows a video error when
            // the result carries an error key.
            host.startActivityForResult(vidyoIntent, 12);
        }

        /**
         * Handles a response from the join video call API when the video call failed to initialize. Displays an alert
         * based on the cause of the failure.
         *
         * @param response The response from the server with information on the failure.
         */
        private void handleInitError(InitVideoResponse response) {
            final Context context = host.getContext();
            if (context == null) {
                return;
            }

            // The reason is read first, but it is used only if the error is not the
            // already-connected case.
            TelemedicineCannotJoinReason reason = response.getCannotJoinReason();

            // If there is an error code we check for the "PatientAlreadyConnected" ID, and alert them saying they are already
            // in another video visit.
            if (response.getError() != null && response.getError().getErrorId() != null && response.getError().getErrorId() == VideoError.VideoErrorID.PatientAlreadyConnected) {
                // An already-connected error gets its own alert, and the cannot-join reason is
                // ignored.
                AppointmentDialogs.showAlreadyConnected(context);
            } else {
                // The join window of 0 has no effect here, because the default alert is used for
                // outside-window reasons.
                handleCannotJoin(reason, context, /*displayDefaultAlert*/ true, 0);
            }
        }

        /**
         * Maps each cannot-join reason to one dialog. Any reason not listed, including null, shows
         * the generic cannot-join alert.
         */
        private void handleCannotJoin(TelemedicineCannotJoinReason reason, Context context, boolean displayDefaultAlert, int joinWindow) {
            // Tell the user why the visit cannot be joined.
            if (reason == TelemedicineCannotJoinReason.CONFERENCE_FULL) {
                // A full conference is reported once through showConflictDialog, which also marks
                // the view model.
                showConflictDialog();
            } else if (reason == TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
                // An incomplete eCheck-in offers to open web check-in before the join.
                showCheckInPrompt(context);
            } else if (reason == TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                // displayDefaultAlert chooses between the generic outside-window alert and the
                // alert that shows the join window.
                if (displayDefaultAlert) {
                    AppointmentDialogs.showOutsideJoinWindow(context);
                } else {
                    AppointmentDialogs.showJoinWindow(context, joinWindow);
                }

            } else if (reason == TelemedicineCannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT) {
                AppointmentDialogs.showJoinDenied(context);
            } else if (reason == TelemedicineCannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.showJoinPreventedByRule(context);
            } else {
                AppointmentDialogs.showCannotJoin(context);
            }
        }

        /**
         * Shows the error dialog saying why the user could not join the appointment (because it is full).
         */
        private void showConflictDialog() {
            // Once shown, the dialog stays suppressed until clearPending resets the flag after a
            // successful init.
            if (conflictShown) {
                return;
            }
            // The flag is set before the view-model check, so a missing view model still
            // suppresses repeats.
            conflictShown = true;
            if (viewModel != null) {
                // The view model is marked full before the dialog appears. clearPending undoes
                // this mark.
                viewModel.setConferenceFull();
                if (host.getContext() != null) {
                    AppointmentDialogs.showConferenceFull(host.getContext());
                }
            }
        }

        /**
         * Shows the dialog saying that the user must finish eCheck-in before joining a video visit.
         */
        private void showCheckInPrompt(final Context context) {
            // The prompt needs the current appointment with a non-blank CSN. Otherwise nothing is
            // shown and the state is left unchanged.
            final Appointment appt = viewModel == null ? null : viewModel.getAppointment();
            if (appt != null && !StringUtils.isNullOrWhiteSpace(appt.getCsn())) {
                // If the user accepts, the web check-in flow starts with request code 13, which
                // reloads the appointment on OK.
                AppointmentDialogs.showECheckInRequired(context, appt, appointment -> openWebCheckInFlow(context, appointment));

                resetVideoState();
            }
        }

        /**
         * Cancels a video visit that the user initiated.
         */
        private void cancelJoin() {
            // The running init request is stopped first, so no new result can arrive during
            // cancellation.
            if (initTask != null) {
                initTask.cancel(/*mayInterruptIfRunning*/true);
                initTask = null;
            }
            Appointment appt = viewModel == null ? null : viewModel.getAppointment();
            //Exits the patient from video chat
            if (pendingResponse != null && pendingResponse.isSuccessful() && appt != null) {
                // A visit is ended on the server only when a successful init result is being held,
                // because that result supplies the session id.
                TelemedicineUtil.endVideoVisit(appt, pendingResponse.getSessionId(), new TelemedicineUtil.EndVideoListener() {

                    @Override
                    public void onFailure(HttpResponse error) {
                        // A failure to end the visit is reported through the base-class handler.
                        // Success needs no further action.
                        host.onWebServiceTaskFailed(error, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                    }
                });
            }
            // The local state is reset whether or not an end request was sent.
            resetVideoState();
        }

        /**
         * Opens the web check-in flow for the appointment.
         */
        private void openWebCheckInFlow(Context context, Appointment appointment) {
            // A blank CSN gets a server-error toast instead of an activity.
            if (StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
                ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                return;
            }

            // Uses the same arguments as openWebCheckInOnline. The result comes back under request
            // code 13.
            Intent intent = WebCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrgInfo(), appointment.isECheckInAllowed(), false, appointment.isECheckInStarted());
            host.startActivityForResult(intent, 13);
        }

        /**
         * The positive button cancels the visit, and the negative button or a dismissal continues
         * the join. The dismissed flag makes sure only the first of the negative and dismiss
         * callbacks continues.
         */
        private class ConfirmDialogListener implements AlertDialogHelper.DialogActionListener {
            private boolean dismissed = false;

            @Override
            public void onPositiveButton(DialogInterface dialogInterface, int i) {
                // After a cancel, any later dismiss still calls continueJoin, but
                // proceedAfterDialog finds no pending response and does nothing.
                cancelVideo();
            }

            @Override
            public void onNegativeButton(DialogInterface dialogInterface, int i) {
                // Skipped if a dismissal has already continued the join.
                if (!dismissed) {
                    continueJoin();
                }
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dismissed) {
                    continueJoin();
                }
                // Reset after each dismissal, so only a negative button and dismissal of the same
                // dialog are treated as one.
                dismissed = false;
            }

            private void continueJoin() {
                // Marked before continuing, so the matching dismiss or negative callback does not
                // continue a second time.
                dismissed = true;
                joinInProgress = false;
                // Handles the init result that was held while the dialog was open, if one exists.
                // Otherwise the init request keeps running.
                proceedAfterDialog();
            }

            private void cancelVideo() {
                // The flag is cleared before cancelJoin, although resetVideoState clears it too.
                joinInProgress = false;
                cancelJoin();
            }
        }

        /**
         * Called when the user taps the connecting view; asks whether to cancel the visit.
         * @param view View for video
         */
        private void onJoinClicked(View view) {
            Context context = FutureAppointmentFragment.this.getContext();
            if (context == null) {
                return;
            }

            // flag to defer handling the join response until the dialog is closed.
            joinInProgress = true;

            // While this dialog is open, onInitialized stores its result instead of handling it.
            AppointmentDialogs.showCancelVideoDialog(context, new ConfirmDialogListener());
        }

        private void clearPending() {
            // Returns early when no conference-full state is set, so the view model is left alone.
            if (!conflictShown) {
                // Already cleared.
                return;
            }

            conflictShown = false;
            if (viewModel != null) {
                // Removes the full mark that showConflictDialog set on the view model.
                viewModel.clearConferenceFull();
            }
        }
    }

    class VideoNotificationHelper {
        private VideoNotificationHelper() {

        }

        private void bindEvents(FutureAppointmentViewModel viewModel) {
            // Removes only this helper's earlier bindings, so rebinding on a new view does not add
            // a duplicate handler.
            PEBindingManager.removeBindingsFromObserver(this);
            // The handler receives the helper itself as sender and shows the prompt.
            viewModel.videoNotificationEvent.bind(this, helper -> helper.showNotificationPrompt());
        }

        private void showNotificationPrompt() {
            // The prompt needs a context, and no prompt is shown once the fragment has detached.
            Context context = FutureAppointmentFragment.this.getContext();
            if (context == null) {
                return;
            }

            // requireNonNull throws a NullPointerException if no appointment is loaded when the
            // event fires. No prompt is shown once a notification has been sent.
            if (Objects.requireNonNull(viewModel.getAppointment()).hasNotificationBeenSent()) {
                return;
            }

            // There are three cases: app notifications blocked, push status on, or push status
            // off. The first and last offer to open notification settings.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {

                AlertDialogHelper.showConfirmation(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no, new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onPositiveButton(DialogInterface dialogInterface, int i) {
                        // Opens this app's notification settings page. Both the older package and
                        // uid extras and the platform's package extra are set.
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        settingsIntent.putExtra("app_package", context.getPackageName());
                        settingsIntent.putExtra("app_uid", context.getApplicationInfo().uid);
                        settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        FutureAppointmentFragment.this.startActivity(settingsIntent);
                    }

                    @Override
                    public void onNegativeButton(DialogInterface dialogInterface, int i) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
            } else if (DeviceStateUtil.getInstance().getPushNotificationStatus() == Device.PnStatus.ON) {
                // Push notifications are already on, so an alert confirms this and no settings
                // page is offered.
                AlertDialogHelper.showTitledAlert(context, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
            } else {
                // Offers to open notification settings. The listener is given the same context
                // used for the dialog.
                AlertDialogHelper.showConfirmation(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no, new EnableNotificationsListener(context));
            }
        }

        /**
         * Accepting opens this app's notification settings, and declining or dismissing does
         * nothing.
         */
        private class EnableNotificationsListener implements AlertDialogHelper.DialogActionListener {
            private final Context context;

            private EnableNotificationsListener(Context context) {
                this.context = context;
            }

            @Override
            public void onPositiveButton(DialogInterface dialogInterface, int i) {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("app_package", context.getPackageName());
                settingsIntent.putExtra("app_uid", context.getApplicationInfo().uid);
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                FutureAppointmentFragment.this.startActivity(settingsIntent);
            }

            @Override
            public void onNegativeButton(DialogInterface dialogInterface, int i) {
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        }
    }

    private class FeatureLinksLoader {
        /**
         * The loader checks isFinishing to stop work for a closing screen and calls onComplete
         * when all features are loaded.
         */
        private FeatureLoader loader = new FeatureLoader(new FeatureLoader.Callback() {
            @Override
            public boolean isFinishing() {
                // A missing activity counts as finishing, so the loader stops once the fragment
                // has detached.
                return getActivity() == null ? true : getActivity().isFinishing();
            }

            @Override
            public void onComplete() {
                // Reports completion to the callback stored by the most recent load call.
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });

        /**
         * The callback from the most recent load call. A newer load call replaces it.
         */
        private LoadCallback listener;

        private void load(final LoadCallback callback) {
            // Stored before the request starts, so onComplete reaches this callback even when
            // loading finishes quickly.
            listener = callback;
            // A session flag is set before the feature request starts.
            AppSession.put("keep_appointmentLinksLoaded", Boolean.TRUE);

            SpringboardFeatures.loadCustomFeatures(new SpringboardFeatures.FeatureCallback() {
                @Override
                public void onSuccess(ServiceResponse<CustomFeature> response) {
                    // A null response finishes right away. Otherwise the items are saved to the
                    // session and the loader processes them, calling onFinished through
                    // onComplete.
                    if (response != null) {
                        ArrayList<CustomFeature> items = response.getItems();
                        AppSession.setCustomFeatures(items);
                        loader.load(getContext(), items);
                    } else {
                        if (callback != null) {
                            callback.onFinished();
                        }
                    }
                }

                @Override
                public void onFailure(HttpResponse response) {
                    // A failed request still reports completion, so the caller is never left
                    // waiting.
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            });
        }
    }

    private static void showFetchProgress(FutureAppointmentFragment fragment) {
        // The listener is set before the activity check, but the dialog is shown only when an
        // activity is present.
        PvgLoadingDialog loadingDialog = PvgLoadingDialog.newInstance();
        loadingDialog.setListener(fragment);
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // The dialog fragment is retained across configuration changes and tagged so the fragment
        // manager can find it.
        loadingDialog.setRetainInstance(true);
        loadingDialog.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
    }

    private static void showAppointmentDetails(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            // Shows the details dialog only when both a context and an appointment are present.
            AppointmentDialogs.showAppointmentDetails(context, payload);
        }
    }

    private static void openAppointmentInfo(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            AppointmentDialogs.showAppointmentInfo(context, payload);
        }
    }

    private static void openCheckIn(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            // Started with startActivity, not for result, so no result comes back to this
            // fragment.
            context.startActivity(AppointmentArrivalCheckInActivity.makeIntent(context, AppSession.getPatientContext(),
                    new CheckInData(AppSession.getCurrentPatient(), payload)));
        }
    }

    private static void openCancelConfirm(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            // Passes true to the cancel activity. openCancel passes false. Both use request code
            // 2, so handleCancelResult handles either.
            Intent intent = CancelAppointmentActivity.createIntent(context, payload, true);
            fragment.startActivityForResult(intent, 2);
        }
    }

    private static void openCancel(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            Intent intent = CancelAppointmentActivity.createIntent(context, payload, false);
            fragment.startActivityForResult(intent, 2);
        }
    }

    private static void openCallCancel(FutureAppointmentFragment fragment, Appointment payload) {
        Context context = fragment.getContext();
        if (context != null && payload != null) {
            // Shows a dialog that tells the user to call to cancel. No activity is started.
            AppointmentDialogs.showCallToCancel(context, payload);
        }
    }

    private void openWebBillPayment(Appointment appointment) {
        // A blank CSN means nothing opens and no message is shown.
        if (getContext() == null || StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }

        Intent intent = WebBillPaymentActivity.createIntent(getContext(), appointment.getCsn());
        // Shares request code 11 with native payment, so handleCopayResult handles both payment
        // paths.
        startActivityForResult(intent, 11);
    }

    private void openBillPaymentFlow(Appointment appointment) {
        // Called after the user confirms in the CONFIRM_NATIVE case, and opens the same native
        // payment screen.
        openBillPayment(appointment);
    }

    /**
     * Opens web check in online for a specified appointment
     * @param appointment the appointment to check in
     */
    @Override
    public void openWebCheckInOnline(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A blank CSN gets a server-error toast instead of a check-in screen.
        if (StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = WebCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrgInfo(), appointment.isECheckInAllowed(), false, appointment.isECheckInStarted());
        // Request code 13 refreshes the list and the popup after the post-login result, and
        // reloads the appointment on OK.
        startActivityForResult(intent, 13);
    }

    /**
     * Opens web check in post appointment for a specified appointment
     * @param appointment the appointment to be checked in
     */
    @Override
    public void openWebPostCheckIn(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Unlike check-in, a blank CSN returns here without a toast.
        if (StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            return;
        }
        Intent intent = WebPostCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrgInfo());
        // A null intent from the activity's factory shows a server-error toast instead.
        if (intent != null) {
            startActivityForResult(intent, 14);
        } else {
            ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCopayWorkflow(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // NATIVE opens in-app payment at once, MOBILE_OPTIMIZED opens web payment, and
        // CONFIRM_NATIVE asks before native payment. Any other value does nothing.
        switch (workflow) {
            case NATIVE:
                openBillPayment(appointment);
                break;
            case MOBILE_OPTIMIZED:
                openWebBillPayment(appointment);
                break;
            case CONFIRM_NATIVE:
                AppointmentDialogs.showCopayConfirmation(context, () -> FutureAppointmentFragment.this.openBillPaymentFlow(appointment));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the native bill payment activity for the appointment's copay.
     *
     * @param appointment The appointment to pay for.
     */
    private void openBillPayment(Appointment appointment) {
        if (getContext() == null) {
            return;
        }
        Intent billPaymentIntent = new Intent(getContext(), BillPaymentActivity.class);
        // The payment context is passed as its enum ordinal, so the receiving side must read it as
        // an int.
        billPaymentIntent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
        billPaymentIntent.putExtra("SelectedAppt", appointment);
        // The result returns under request code 11, which reloads the appointment only when a
        // payment was made.
        startActivityForResult(billPaymentIntent, 11);
    }

    /**
     * Shows a dialog warning the user that the appointment feature is not available to them.
     * @param orgInfo the payload containing information about the organization whose appointment feature is not available
     * @param finishOnDismiss Determines whether the view should be closed after the user dismisses the dialog.
     */
    private void showDetailsUnavailableAlert(OrganizationInfo orgInfo, boolean finishOnDismiss) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // A patient viewing their own record at index 0 gets the self wording. Any other case gets
        // proxy wording that names the patient.
        if (AppSession.getCurrentUser().isPatient() && AppSession.getCurrentPatientIndex() == 0) {
            if (orgInfo != null && !StringUtils.isNullOrWhiteSpace(orgInfo.getName())) {
                // The organization name goes into the message when it is present and not blank.
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getName()), context.getString(R.string.wp_alert_title_details_not_available), finishOnDismiss);
            } else {
                displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, finishOnDismiss);
            }
        } else {

            if (orgInfo != null && !StringUtils.isNullOrWhiteSpace(orgInfo.getName())) {
                // The proxy wording includes both the organization name and the current patient's
                // nickname.
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, orgInfo.getName(), AppSession.getCurrentPatient().getNickname()), context.getString(R.string.wp_alert_title_details_not_available), finishOnDismiss);
            } else {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy), context.getString(R.string.wp_alert_title_details_not_available), finishOnDismiss);
            }
        }
    }

    /**
     * Launches the given custom feature.
     * @param fragment The current fragment.
     * @param info The feature to launch and its link.
     */
    private void launchCustomFeature(FutureAppointmentFragment fragment, FutureAppointmentViewModel.FeatureInfo info) {
        Context context = getContext();
        // Features launch only from an Activity context. A missing context or a non-Activity
        // context ignores the event.
        if (info != null && context instanceof Activity) {
            CustomFeature feature = info.feature;
            // The feature's own intent is preferred. When it has none, the feature falls back to
            // the link from the event.
            Intent intent = feature.getIntent(context);
            if (intent != null) {
                feature.launch((Activity)context, intent);
            } else {
                feature.launchLink((Activity)context, info.link, null);
            }
        }
    }

    /**
     * Shows the given composite popup view.
     * @param appt The appointment whose info should display in the popup.
     * @param popupType The type of popup to show.
     */
    private void showPopup(Appointment appt, CompositeAppointmentSelectionPopupType popupType) {
        // Dismiss any already showing popup, maintaining only one popup view at a time
        clearPopup();

        // Stays null for any type without a case, and the method then returns without showing
        // anything.
        CompositeAppointmentPopup popupViewFound;

        switch(popupType) {
            case ECHECKIN:
                popupViewFound = EcheckinPopup.newInstance(appt, this);
                break;
            case COPAY:
                popupViewFound = CopayPopup.newInstance(appt, this);
                break;
            case QUESTIONNAIRE:
                popupViewFound = QuestionnairePopup.newInstance(appt, this);
                break;
            default:
                popupViewFound = null;
                break;
        }

        // With nothing to show, the earlier popup has still been cleared by clearPopup above.
        if (popupViewFound == null) {
            return;
        }

        // Without a fragment manager nothing is shown, and the reference and type stay cleared.
        FragmentManager popupFragmentManager = getFragmentManager();
        if (popupFragmentManager != null) {
            // Uses the same tag that onCreateView searches for when it reattaches after
            // recreation.
            popupViewFound.show(popupFragmentManager, "composite appointment popup dialog tag");
            popupRef = new WeakReference<>(popupViewFound);
            // The type is recorded only once the popup is showing, so the saved state never names
            // a popup that was never shown.
            this.popupType = popupType;
        }
    }

    // Closes the popup when there is no appointment, otherwise updates it with the appointment
    private void updatePopupAppointment(FutureAppointmentFragment fragment, Appointment appt) {
        // A null appointment closes the popup. Otherwise an open popup is updated in place and is
        // not recreated.
        if (appt == null) {
            clearPopup();
        } else if (popupRef != null && popupRef.get() != null) {
            CompositeAppointmentPopup popup = popupRef.get();
            popup.updateAppointment(appt);
        }
    }

    // Dismiss any previous popup and null out the reference to it
    private void clearPopup() {
        // Dismisses the popup only while it still exists. Clearing the reference and type means a
        // recreation does not restore it.
        if (popupRef != null && popupRef.get() != null) {
            CompositeAppointmentPopup popup = popupRef.get();
            popup.dismiss();
            this.popupRef = null;
            this.popupType = null;
        }
    }

    @Override
    public void onPopupDismissed(CompositeAppointmentPopup compositeAppointmentPopup) {
        // Called when the popup closes itself, so the next saved state records no popup.
        popupRef = null;
        this.popupType = null;
    }

    // Opens the visit guide PDF once it has loaded
    @Override
    public void showVisitGuide(GetVisitGuideResponse response) {
        // A null response or a detached fragment skips opening the guide.
        if (response == null || getContext() == null) {
            return;
        }
        // The guide's PDF URL opens in a PdfFragment hosted by ComponentActivity. The null and
        // true arguments are passed to PdfFragment.newInstance as shown.
        PdfFragment pdf = PdfFragment.newInstance(getContext(), response.getPdfUrl(), null, true);
        startActivity(ComponentActivity.createIntent(getContext(), pdf));
    }
}
