/*
 * Backs a screen that shows one future appointment: it loads the appointment by its CSN through
 * AppointmentService, builds one section view model per configured detail section, and publishes
 * loading state, a banner and one-shot events that the screen observes. initialize must be called
 * before loadAppointment, because the first load reads the CSN, force flag, wait list entry and
 * organization stored there. After a successful load, currentAppointment drives later reloads,
 * resolveOrganization and the banner. Section and screen callbacks arrive through the listener
 * interfaces and mostly fire a matching event. Wait list responses and link loading refresh only
 * the named sections in place instead of rebuilding the whole list.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.custominterfaces.LoadCallback;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements every listener interface used by the section view models, so each section can be
 * handed this object as its parent and report user actions back through it.
 */
public class FutureAppointmentViewModel extends ViewModel
        implements AppointmentActionListener, TimeAndWaitListListener, VideoVisitListener,
        CheckInListener, WaitListListener,
        AppointmentErrorListener, AppointmentNavigationListener {

    //The appointment whose detail is being displayed
    private Appointment currentAppointment;

    //The sections of the appointment detail
    public final SectionManager sectionManager = new SectionManager();

    //View model for the button that starts video visits
    public final StartVideoButtonViewModel startVideoButtonViewModel = new StartVideoButtonViewModel();

    //Banner shown when some actions of the appointment are handled by an external organization
    public final PEChangeObservable<LocalizedText> externalActionsUnavailableText = new PEChangeObservable<>(null);

    //Whether appointment is loading
    public final PEChangeObservable<Boolean> isLoading = new PEChangeObservable<>(false);

    //Whether check-in is enabled for the loaded appointment
    public final PEChangeObservable<Boolean> showVideoCard = new PEChangeObservable<>(false);

    //Event fired when an on-demand appointment has loaded
    public final PEEventObservable videoNotificationEvent = new PEEventObservable();

    //Event to indicate appointment failed to load
    public final PEEventInfoObservable<HttpResponse> appointmentErrorEvent = new PEEventInfoObservable<>();

    //Event for appointment error
    public final PEEventInfoObservable<HttpResponse> loadErrorEvent = new PEEventInfoObservable<>();

    //Event for no appointment
    public final PEEventInfoObservable<OrganizationInfo> detailsUnavailableEvent = new PEEventInfoObservable<>();

    //Event to indicate eCheckIn needs to be performed
    public final PEEventInfoObservable<Appointment> eCheckInEvent = new PEEventInfoObservable<>();

    //Event supplying the listener to call once appointment page links are loaded
    public final PEEventInfoObservable<LoadCallback> loadCustomFeaturesEvent = new PEEventInfoObservable<>();

    //Events initiated during this screen
    public final PEEventInfoObservable<FeatureInfo> launchCustomFeatureEvent = new PEEventInfoObservable<>();
    /**
     * Carries the location name and coordinates passed to onLocationEvent.
     */
    public final PEEventInfoObservable<LocationInfo> openMapEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentDetailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> openLinkEvent = new PEEventInfoObservable<>();
    /**
     * Carries the LinkInfo built in onLinkEvent, where the uri becomes the message and the name
     * becomes the title.
     */
    public final PEEventInfoObservable<LinkInfo> showMessageEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<HttpResponse> serverErrorEvent = new PEEventInfoObservable<>();
    /**
     * Fired on every successful wait list response, before any reload or section refresh that the
     * response triggers.
     */
    public final PEEventInfoObservable<AppointmentListViewModel.OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventObservable refreshRequiredEvent = new PEEventObservable();
    public final PEEventInfoObservable<HttpResponse> cancelErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<HttpResponse> listErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListScheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListCancelEvent = new PEEventInfoObservable<>();
    public final PEEventObservable offerDeclinedEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelConfirmEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> videoVisitEvent = new PEEventInfoObservable<>();
    /**
     * Fired from onInfoEvent with only the error; the appointment passed there is not forwarded.
     */
    public final PEEventInfoObservable<HttpResponse> unhandledErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<CopayRequest> copayWorkflowEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> eCheckInPopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> unavailableEvent = new PEEventInfoObservable<>();
    public final PEEventObservable reloadEvent = new PEEventObservable();
    /**
     * Carries the CSN and organization received by onOrganizationEvent.
     */
    public final PEEventInfoObservable<OrganizationPayload> questionnairesEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> linkOpenEvent = new PEEventInfoObservable<>();
    public final PEEventObservable finishEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> appointmentInfoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalStatusEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> copayPopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> postCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> messagesEvent = new PEEventInfoObservable<>();
    public final PEEventObservable arrivalSetupEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> questionnairePopupEvent = new PEEventInfoObservable<>();
    public final PEEventObservable visitGuideLoadingEvent = new PEEventObservable();
    public final PEEventObservable changeOptionsEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> addToCalendarEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkInRequiredEvent = new PEEventInfoObservable<>();
    //Event with the loaded appointment for the open popup; null closes it
    public final PEEventInfoObservable<Appointment> popupAppointmentEvent = new PEEventInfoObservable<>();

    //The CSN of the appointment to load
    private String appointmentId;
    //Flag for force loading the appointment
    private boolean forceLoad = false;
    //Appointment load error behavior
    private boolean useWaitListError = false;
    //The default organization info for loading the appointment
    //(is overridden if the appointment supplies more complete organization info)
    private OrganizationInfo defaultOrganization;
    //The wait list entry to attach to the appointment
    private WaitListEntry waitListEntry;
    //Whether an echeckin is currently in progress
    private boolean checkInPending = false;
    //Whether to automatically start arrival check-in after loading
    private boolean autoCheckIn = false;
    //Whether check in is started
    private boolean checkInStarted = false;
    //Whether the video visit was found full on the last join attempt
    private boolean conferenceFull = false;

    /**
     * Clears everything shown for the previous appointment before each load and again when a load
     * returns a blank appointment. The values stored by initialize, checkInStarted and
     * conferenceFull are kept. Clearing the sections also nulls their display configuration, so
     * the next buildSections takes its rebuild branch for any non-null configuration.
     */
    private void resetState() {
        currentAppointment = null;
        sectionManager.clearSections();
        startVideoButtonViewModel.reset();
        externalActionsUnavailableText.setValue(null);
        checkInPending = false;
        isLoading.setValue(false);
        showVideoCard.setValue(false);
    }

    /**
     * Chooses one of four events from the appointment's cancellation type. For CALL the event
     * fires only when the appointment has a department name; without one, no event fires at all.
     */
    private void fireCancelEvent(Appointment appointment) {
        AppointmentService.AppointmentCancellationType cancellationType = AppointmentService.getCancellationType(appointment);

        switch(cancellationType) {
            case DIRECT:
                cancelEvent.fire(appointment);
                break;
            case REQUEST:
                cancelConfirmEvent.fire(appointment);
                break;
            case CALL:
                if (appointment.hasDepartmentName()) {
                    callCancelEvent.fire(appointment);
                }
                break;
            case NONE:
                noCancelEvent.fire(appointment);
                break;
        }
    }

    /**
     * The banner needs three things: the session does not suppress it, the appointment has
     * organization info, and the resolved organization name is not blank. When telemedicine is
     * unavailable, the fuller "unavailable" text is used; otherwise the "some actions" text is
     * used, except for on-demand appointments. If any condition fails, the value stays null and
     * the banner is cleared.
     */
    private void updateBanner(Appointment appointment) {
        // In the load path currentAppointment is set before this runs, so the name comes from the
        // loaded appointment's organization, not from the default organization.
        OrganizationInfo organization = resolveOrganization();
        String organizationName = (organization == null ? null : organization.getName());

        LocalizedText.ResourceText value = null;
        if (!AppSession.isExternalBannerSuppressed()
                && appointment.isOrgInfoAvailable()
                && !StringUtils.isNullOrWhiteSpace(organizationName)) {
            if (!TelemedicineUtil.isTelemedicineAvailable()) {
                value = new LocalizedText.ResourceText(R.string.wp_future_appointment_external_actions_unavailable_banner, organizationName);
            } else if (!appointment.isOnDemand()) {
                value = new LocalizedText.ResourceText(R.string.wp_future_appointment_some_actions_available_external_banner, organizationName);
            }
        }
        externalActionsUnavailableText.setValue(value);
    }

    /**
     * Returns true only when no check-in is marked pending, the appointment is telemedicine, the
     * video visit cannot be joined yet, no organization info is available, and the reason it
     * cannot be joined is an incomplete eCheck-In. Each check returns false early, so the
     * cannot-join reason is read only when all the earlier checks pass.
     */
    private boolean needsEcheckIn(Appointment appointment) {
        if (checkInPending) {
            return false;
        }
        if (!appointment.isTelemedicine()) {
            return false;
        }
        if (appointment.canJoinVideoVisit()) {
            return false;
        }
        if (appointment.isOrgInfoAvailable()){
            return false;
        }
        return appointment.getCannotJoinReason() == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE;
    }

    /**
     * Keeps one entry per section type in configuration order. A hidden section keeps a
     * placeholder whose view model is null, so an entry's index stays fixed and refreshSections
     * can replace it in place.
     */
    public static class SectionManager {
        public static class SectionEntry {
            public final FutureDetailsSectionType type;
            public final FutureDetailsSectionViewModel viewModel;

            private SectionEntry(FutureDetailsSectionType type, FutureDetailsSectionViewModel viewModel) {
                this.type = type;
                this.viewModel = viewModel;
            }
        }

        /**
         * Back-reference set by the outer constructor; each new section view model receives it as
         * its parent.
         */
        private FutureAppointmentViewModel parent;
        public final PEListObservable<SectionEntry> sections = new PEListObservable<>(new ArrayList<SectionEntry>());

        /**
         * The configuration the current list was built from. buildSections compares it by identity
         * to decide whether to refresh or rebuild.
         */
        private AppointmentDisplayConfiguration displayConfiguration;

        private void clearSections() {
            displayConfiguration = null;
            sections.removeAll();
        }

        /**
         * When the same configuration object is passed again, every configured type is refreshed
         * in place. Otherwise the list is rebuilt from scratch and published in one setList call.
         */
        private void buildSections(AppointmentDisplayConfiguration docConfig, final SectionLoadParams loadParams) {
            if (displayConfiguration == docConfig) {
                refreshSections(docConfig.getOrderedFutureAppointmentDetailSections(), loadParams);
            } else {
                displayConfiguration = docConfig;

                List<SectionEntry> documentSections = new ArrayList<>();
                for (FutureDetailsSectionType sectionType : docConfig.getOrderedFutureAppointmentDetailSections()) {
                    if (sectionType.shouldDisplaySection(loadParams)) {
                        FutureDetailsSectionViewModel viewModel;
                        try {
                            // Creating view models by reflection needs a public no-argument
                            // constructor; if that fails, an Error is thrown and the load is not
                            // recovered.
                            viewModel = sectionType.getSectionViewModelClass().newInstance();
                        } catch (Exception e) {
                            throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                        }

                        // The parent is set before load so that a section can already report back
                        // to this view model while loading.
                        viewModel.setParent(parent);
                        viewModel.load(loadParams);
                        documentSections.add(new SectionEntry(sectionType, viewModel));
                    } else {
                        // A placeholder keeps the slot for a section that may be shown after a
                        // later refresh.
                        documentSections.add(new SectionEntry(sectionType, null));
                    }
                }
                sections.setList(documentSections);
            }
        }

        /**
         * Only entries whose type is in sectionTypes are touched: a shown section that already
         * exists is reloaded, a shown section that has no view model gets a new one, and a hidden
         * section becomes a placeholder. Types missing from the current list are never added. For
         * example, a wait list refresh passes WAIT_LIST_OFFER and TIME_AND_WAIT_LIST, and a
         * GET_READY entry is left exactly as it was.
         */
        private void refreshSections(List<FutureDetailsSectionType> sectionTypes, SectionLoadParams loadParams) {
            for (int index = 0; index < sections.size(); index++) {
                SectionEntry sectionEntry = sections.get(index);
                // Guards against a null slot in the observable list.
                if (sectionEntry == null) {
                    continue;
                }

                FutureDetailsSectionType sectionType = sectionEntry.type;
                FutureDetailsSectionViewModel viewModel = sectionEntry.viewModel;

                if (sectionTypes.contains(sectionType)) {
                    if (sectionType.shouldDisplaySection(loadParams)) {
                        if (viewModel == null) {
                            try {
                                viewModel = sectionType.getSectionViewModelClass().newInstance();
                            } catch (Exception e) {
                                throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                            }

                            viewModel.setParent(parent);
                            viewModel.load(loadParams);
                            // Replacing the entry, rather than changing it, lets observers of the
                            // list see an update at this index.
                            sections.replace(index, new SectionEntry(sectionType, viewModel));
                        } else {
                            viewModel.load(loadParams);
                        }
                    } else {
                        // The replaced view model is dropped; if the section is shown again later,
                        // a new instance is created and loaded.
                        sections.replace(index, new SectionEntry(sectionType, null));
                    }
                }
            }
        }

        /**
         * Returns the first entry of the given type that has a view model. It returns null when
         * the type is not configured or its section is hidden.
         */
        private FutureDetailsSectionViewModel findSectionViewModel(FutureDetailsSectionType type) {
            for (SectionEntry entry : sections) {
                if (entry.type != type) {
                    continue;
                }

                FutureDetailsSectionViewModel viewModel = entry.viewModel;
                if (viewModel != null) {
                    return viewModel;
                }
            }
            return null;
        }

        /**
         * False both before the first build and after resetState, which lets late callbacks skip
         * refreshing sections that do not exist.
         */
        private boolean hasSections() {
            return displayConfiguration != null && sections.size() > 0;
        }
    }

    /**
     * SectionManager is a static nested class, so it gets its link to this view model here instead
     * of through an implicit outer reference.
     */
    public FutureAppointmentViewModel() {
        sectionManager.parent = this;
    }

    /**
     * Once an appointment is loaded, its organization info is used even if it is null; the default
     * organization applies only when no appointment is loaded.
     */
    private OrganizationInfo resolveOrganization() {
        if (currentAppointment != null) {
            return currentAppointment.getOrgInfo();
        } else {
            return defaultOrganization;
        }
    }

    /**
     * Payload for questionnairesEvent.
     */
    public static class OrganizationPayload {
        public final String contactCsn;
        public final OrganizationInfo organizationInfo;

        OrganizationPayload(String identifier, OrganizationInfo organization) {
            this.contactCsn = identifier;
            this.organizationInfo = organization;
        }
    }

    /**
     * Payload for showMessageEvent.
     */
    public static class LinkInfo {
        public final String message;
        public final String title;

        LinkInfo(String message, String title) {
            this.message = message;
            this.title = title;
        }
    }

    /**
     * Payload for openMapEvent.
     */
    public static class LocationInfo {
        public final String name;
        public final LatLng coordinates;

        LocationInfo(String name, LatLng latLng) {
            this.name = name;
            this.coordinates = latLng;
        }
    }

    /**
     * Payload for copayWorkflowEvent, pairing the appointment with the copay workflow to start.
     */
    public static class CopayRequest {
        public final Appointment appointment;
        public final CopayDetailViewModel.CopayWorkflow workflow;

        CopayRequest(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow) {
            this.appointment = appointment;
            this.workflow = workflow;
        }
    }

    /**
     * Payload for launchCustomFeatureEvent.
     */
    public static class FeatureInfo {
        public final CustomFeature feature;
        public final List<SpringboardFeatureItem> link;

        FeatureInfo(CustomFeature feature, List<SpringboardFeatureItem> items) {
            this.feature = feature;
            this.link = items;
        }
    }

    /* Public Methods */
    public void loadAppointmentByCsn(Context context, String identifier, boolean force) {
        // Loads the given CSN with no wait list entry and the currently resolved organization. The
        // appointmentId field is not updated, so a later loadAppointment reuses this CSN only if
        // this load succeeded and set currentAppointment.
        loadAppointmentDetails(context, identifier, force, null, resolveOrganization());
    }

    //Set loading parameters.
    public void initialize(String appointmentId,
                                  boolean forceLoad,
                                  OrganizationInfo defaultOrganization,
                                  WaitListEntry waitListEntry,
                                  boolean useWaitListError,
                                  boolean autoCheckIn,
                                  boolean checkInStarted) {
        // Only stores the parameters; nothing loads until loadAppointment is called.
        this.appointmentId = appointmentId;
        this.forceLoad = forceLoad;
        this.defaultOrganization = defaultOrganization;
        this.useWaitListError = useWaitListError;
        this.waitListEntry = waitListEntry;
        this.autoCheckIn = autoCheckIn;
        this.checkInStarted = checkInStarted;
    }

    /**
     * Does nothing while no appointment is loaded. CANCEL goes through the cancellation-type
     * mapping, while the direct listener methods below fire their events without that check.
     */
    public void changeAppointment(AppointmentService.ChangeAppointmentType type) {
        if (currentAppointment == null) {
            return;
        }

        switch (type) {
            case RESCHEDULE:
                rescheduleEvent.fire(currentAppointment);
                break;
            case CANCEL:
                fireCancelEvent(currentAppointment);
                break;
        }
    }

    @Override
    public void onCheckInRequired(Appointment appointment) {
        // Route-checker info comes first. Next, for appointments with arrival components, only the
        // first eligible component whose check-in is not completed is sent to arrival check-in; if
        // no component qualifies, no event fires. Any other case is reported as unavailable.
        if (AppointmentRouteChecker.shouldShowCheckInInfo(appointment)) {
            appointmentInfoEvent.fire(appointment);
        } else if (AppointmentFilters.hasComponentsForArrival(appointment)) {
            List<Appointment> apptList = appointment.getComponentAppointments();
            for (Appointment appt : apptList)
            {
                if (AppointmentFilters.isEligibleForArrival(appt) && (appt.computeCheckInStatus() != Appointment.ECheckInStatus.Completed)) {
                    arrivalCheckInEvent.fire(appt);
                    return;
                }
            }
        } else {
            unavailableEvent.fire(appointment);
        }
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        // Opens the eCheck-In popup, which is separate from eCheckInEvent, the event the load path
        // fires automatically.
        eCheckInPopupEvent.fire(appointment);
    }

    @Override
    public void onVideoVisitEvent(Appointment appointment) {
        videoVisitEvent.fire(appointment);
    }

    @Override
    public void onLinkOpen(Appointment appointment) {
        linkOpenEvent.fire(appointment);
    }

    @Override
    public void onUnavailable(Appointment appointment) {
        unavailableEvent.fire(appointment);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        rescheduleEvent.fire(appointment);
    }

    @Override
    public void onCancelCall(Appointment appointment) {
        callCancelEvent.fire(appointment);
    }

    // Direct cancellation.
    @Override
    public void onDirectCancel(Appointment appointment) {
        cancelEvent.fire(appointment);
    }

    @Override
    public void onRequestCancel(Appointment appointment) {
        cancelConfirmEvent.fire(appointment);
    }

    @Override
    public void onNoCancel(Appointment appointment) {
        noCancelEvent.fire(appointment);
    }

    @Override
    public void onRefresh() {
        refreshRequiredEvent.fire();
    }

    @Override
    public void onReload() {
        reloadEvent.fire();
    }

    @Override
    public void onClose() {
        finishEvent.fire();
    }

    @Override
    public void onPaymentDetail(Appointment appointment) {
        copayPopupEvent.fire(appointment);
    }

    /* Listeners */
    @Override
    public void onArrivalRequested(Appointment appointment) {
        // onArrivalRequested, onArrival and the component path of onCheckInRequired all go to the
        // same arrival check-in event.
        arrivalCheckInEvent.fire(appointment);
    }

    @Override
    public void onCancelError(HttpResponse errorResponse) {
        cancelErrorEvent.fire(errorResponse);
    }

    @Override
    public void onListError(HttpResponse errorResponse) {
        listErrorEvent.fire(errorResponse);
    }

    @Override
    public void onOfferDeclined(Appointment appointment) {
        // The declined appointment is not passed on; observers receive only the signal.
        offerDeclinedEvent.fire();
    }

    @Override
    public void onWaitListOffer(WaitListEntry entry) {
        waitListScheduleEvent.fire(entry);
    }

    @Override
    public void onCheckInInfo(Appointment appointment) {
        appointmentDetailsEvent.fire(appointment);
    }

    @Override
    public void onArrival(Appointment appointment) {
        arrivalCheckInEvent.fire(appointment);
    }

    @Override
    public void onWaitListEvent(WaitListEntry entry) {
        waitListCancelEvent.fire(entry);
    }

    @Override
    public void onMessageEvent(String message) {
        openLinkEvent.fire(message);
    }

    @Override
    public void onLinkEvent(String name, String uri) {
        // The LinkInfo constructor takes the message first, so the uri goes into message and the
        // name into title.
        showMessageEvent.fire(new LinkInfo(uri, name));
    }

    @Override
    public void onInfoEvent(HttpResponse errorResponse, Appointment appointment) {
        unhandledErrorEvent.fire(errorResponse);
    }

    @Override
    public void onCopayDetail(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow) {
        copayWorkflowEvent.fire(new CopayRequest(appointment, workflow));
    }

    @Override
    public void onFeatureEvent(CustomFeature feature, List<SpringboardFeatureItem> features) {
        launchCustomFeatureEvent.fire(new FeatureInfo(feature, features));
    }

    @Override
    public void onOrganizationEvent(String orgId, OrganizationInfo orgInfo) {
        questionnairesEvent.fire(new OrganizationPayload(orgId, orgInfo));
    }

    @Override
    public void onLocationEvent(String locationName, LatLng locationCoordinates) {
        openMapEvent.fire(new LocationInfo(locationName, locationCoordinates));
    }

    public void onTimeAndWaitListRefresh() {
        // A hidden or missing section makes the instanceof check fail, so the refresh is skipped
        // without error.
        FutureDetailsSectionViewModel viewModel = sectionManager.findSectionViewModel(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
        if (!(viewModel instanceof TimeAndWaitListSectionViewModel)) {
            return;
        }

        ((TimeAndWaitListSectionViewModel)viewModel).refresh();
    }

    public Appointment getAppointment() {
        return currentAppointment;
    }

    public void setConferenceFull() {
        conferenceFull = true;
    }

    public void clearConferenceFull() {
        conferenceFull = false;
    }

    /**
     * True when initialize passed checkInStarted, or after a load has launched the automatic
     * arrival check-in.
     */
    public boolean hasArrived() {
        return checkInStarted;
    }

    public void startVideoVisit() {
        // If the video visit section is missing or hidden, the method returns before the start
        // button view model is told that the visit started.
        FutureDetailsSectionViewModel viewModel = sectionManager.findSectionViewModel(FutureDetailsSectionType.VIDEO_VISIT);
        if (!(viewModel instanceof VideoVisitSectionViewModel)) {
            return;
        }

        VideoVisitSectionViewModel videoVisitSection = (VideoVisitSectionViewModel)viewModel;
        videoVisitSection.onVideoVisitStarted();

        startVideoButtonViewModel.onVideoVisitStarted();
    }

    public void endVideoVisit() {
        // Unlike startVideoVisit, the start button view model is notified even when the video
        // visit section is absent.
        FutureDetailsSectionViewModel viewModel = sectionManager.findSectionViewModel(FutureDetailsSectionType.VIDEO_VISIT);
        if (viewModel instanceof VideoVisitSectionViewModel) {
            ((VideoVisitSectionViewModel)viewModel).onVideoVisitEnded();
        }
        startVideoButtonViewModel.onVideoVisitEnded();
    }

    public void cancelWaitListEntry(Context context, WaitListEntry waitListEntry) {
        // false declines the offer; scheduleWaitListEntry below passes true to accept it.
        respondToWaitListOffer(context, waitListEntry, false);
    }

    public void scheduleWaitListEntry(Context context, WaitListEntry waitListEntry) {
        respondToWaitListOffer(context, waitListEntry, true);
    }

    /**
     * The first load uses the values from initialize. Once an appointment is loaded, later calls
     * reload its own CSN, wait list entry and organization, and never force the load. A failed
     * load clears currentAppointment, so the next call falls back to the initialize values.
     */
    public void loadAppointment(Context context) {
        if (currentAppointment == null) {
            loadAppointmentDetails(context, appointmentId, forceLoad, waitListEntry, defaultOrganization);
        } else {
            loadAppointmentDetails(context, currentAppointment.getCsn(), false, currentAppointment.getWaitListEntry(), currentAppointment.getOrgInfo());
        }

        // Link loading is requested right away and does not wait for the detail request to finish.
        loadAppointmentLinks(context);
    }

    /*  Private Methods */
    private void loadAppointmentDetails(final Context context, final String appointmentId, boolean isForceLoad, final WaitListEntry waitListEntry, final OrganizationInfo organizationInfo) {
        // A blank CSN returns before resetState, so the previously shown state stays and no event
        // fires.
        if (StringUtils.isNullOrWhiteSpace(appointmentId)) {
            return;
        }

        // Clearing first means getAppointment returns null and the section list is empty while the
        // request is running.
        resetState();
        isLoading.setValue(true);

        AppointmentService.getAppointmentDetails(appointmentId, isForceLoad, organizationInfo, new AppointmentService.AppointmentDetailsListener() {
            @Override
            public void onSuccess(Appointment appt) {
                isLoading.setValue(false);

                // An appointment counts as blank only when both its CSN and its date text are
                // empty.
                if (StringUtils.isNullOrWhiteSpace(appt.getCsn())
                        && StringUtils.isNullOrWhiteSpace(appt.getDateText())) {
                    //Appointment is blank, so there is no appointment to show
                    detailsUnavailableEvent.fire(organizationInfo);
                    // A null value tells the popup observer to close.
                    popupAppointmentEvent.fire(null);
                    currentAppointment = null;
                    // resetState runs again here so the loaded state is cleared again after the
                    // blank result.
                    resetState();
                    return;
                }

                // Set before the sections and the banner are built, because resolveOrganization
                // reads currentAppointment.
                currentAppointment = appt;
                popupAppointmentEvent.fire(appt);
                // The caller's wait list entry always replaces the appointment's, even when it is
                // null, as it is for loadAppointmentByCsn.
                appt.setWaitListEntry(waitListEntry);
                // When the caller supplies organization info, it replaces the appointment's own.
                // If its name is blank, the name is first copied from the appointment's
                // organization, which changes the caller's object.
                if (organizationInfo != null) {
                    //Use the name if it exists, otherwise fall back on the appointment's value
                    if (StringUtils.isNullOrWhiteSpace(organizationInfo.getName())
                            && appt.getOrgInfo() != null) {
                        organizationInfo.setOrganizationName(appt.getOrgInfo().getName());
                    }

                    appt.setOrgInfo(organizationInfo);
                }

                // Time-based sections need both location mode turned on and the fine location
                // permission granted; if either is missing, canShowTime is false.
                boolean canShowTime = AppointmentModeUtil.isLocationEnabled(context) && PermissionUtil.hasPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                // After resetState the stored configuration is null, so this builds a fresh
                // section list for the loaded appointment.
                sectionManager.buildSections(
                        AppointmentDisplayConfiguration.displayConfigurationForAppointment(appt),
                        new SectionLoadParams(appt, canShowTime));
                updateBanner(appt);
                startVideoButtonViewModel.setAppointment(context, appt);

                // Only telemedicine visits that are neither admissions nor upcoming ED visits turn
                // the card on; resetState turned it off before the load.
                if (!appt.isAdmissionType() && !appt.isUpcomingEd() && appt.isTelemedicine()) {
                    showVideoCard.setValue(true);
                }

                final String csn = appt.getCsn();
                // The automatic eCheck-In and the on-demand video notification exclude each other.
                // checkInPending is set after the event fires and stays set until the next load
                // resets it.
                if (needsEcheckIn(appt) && !StringUtils.isNullOrWhiteSpace(csn)) {
                    eCheckInEvent.fire(appt);
                    checkInPending = true;
                } else if (appt.isOnDemand()) {
                    videoNotificationEvent.fire();;
                }

                // A null value tells observers that there are no component appointments to track.
                if (appt.hasComponentAppointments()) {
                    arrivalStatusEvent.fire(appt);
                } else {
                    arrivalStatusEvent.fire(null);
                }

                // checkInStarted makes the arrival check-in activity launch only once, so reloads
                // do not launch it again.
                if (autoCheckIn && !checkInStarted) {
                    checkInStarted = true;
                    Intent intent = AppointmentArrivalCheckInActivity.makeIntent(context, AppSession.getPatientContext(), new CheckInData(AppSession.getCurrentPatient(), appt));
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFailure(HttpResponse error) {
                // Sections were already cleared when the load started, so only the loading flag
                // and the appointment need clearing. useWaitListError decides which error event
                // the screen receives.
                isLoading.setValue(false);
                currentAppointment = null;
                if (useWaitListError) {
                    appointmentErrorEvent.fire(error);
                } else {
                    loadErrorEvent.fire(error);
                }
            }
        });
    }

    /**
     * Sends the accept or decline to the server and then either reloads the resulting appointment
     * or refreshes only the wait list sections.
     */
    private void respondToWaitListOffer(Context context, final WaitListEntry waitListEntry, final boolean doAccept) {
        AppointmentService.respondToOffer(waitListEntry, doAccept, new AppointmentService.RespondToOfferListener() {
            @Override
            public void onSuccess(RespondToOfferResponse response) {
                offerResponseEvent.fire(new AppointmentListViewModel.OfferResponseEvent(response, doAccept));

                // True only when the patient accepted and the server reported Success.
                boolean wasAcceptanceSuccessful = ( doAccept
                        && ( response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Success )
                );

                // A Failure response whose offer is already Accepted is handled like a successful
                // acceptance, and the resulting appointment is reloaded.
                boolean didOfferAlreadyExpire = ( response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Failure
                        && response.getOfferStatus() == Offer.OfferStatus.Accepted
                );

                if (wasAcceptanceSuccessful || didOfferAlreadyExpire) {
                    Appointment appointment = response.getAppointment();
                    // A response without an appointment gives a null CSN, and
                    // loadAppointmentDetails then returns without reloading.
                    String appointmentId = (appointment != null) ? appointment.getCsn() : null;
                    loadAppointmentDetails(context, appointmentId, false, null, resolveOrganization());
                } else if ( !( response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Failure
                        && response.getOfferStatus() == Offer.OfferStatus.Active )
                        && currentAppointment != null ) {
                    //Clear the wait list entry on the current appointment
                    currentAppointment.setWaitListEntry(null);
                    boolean canShowTime = AppointmentModeUtil.isLocationEnabled(context) && PermissionUtil.hasPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    // An anonymous ArrayList subclass lists the two wait list section types to
                    // refresh; other sections keep their current view models.
                    sectionManager.refreshSections(new ArrayList<FutureDetailsSectionType>() {{
                        add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                        add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                    }}, new SectionLoadParams(currentAppointment, canShowTime));
                }
            }

            @Override
            public void onFailure(HttpResponse error) {
                // Request failures go to the shared server error event, whichever response was
                // sent.
                serverErrorEvent.fire(error);
            }
        });
    }

    /**
     * Does nothing unless the appointment-links feature is available and the
     * keep_appointmentLinksLoaded setting is off. Otherwise it hands the screen a callback to run
     * once the links are loaded.
     */
    private void loadAppointmentLinks(final Context context) {
        if (!AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS)) {
            return;
        }

        if (AppSession.isSettingEnabled("keep_appointmentLinksLoaded")) {
            return;
        }

        LoadCallback appointmentLinksListener = new LoadCallback() {
            @Override
            public void onFinished() {
                boolean canShowTime = AppointmentModeUtil.isLocationEnabled(context) && PermissionUtil.hasPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // If the links finish before the details, no sections exist yet and the refresh is
                // skipped; the GET_READY section is then built with the details during
                // buildSections.
                if (sectionManager.hasSections() && currentAppointment != null) {
                    sectionManager.refreshSections(new ArrayList<FutureDetailsSectionType>() {{
                        add(FutureDetailsSectionType.GET_READY);
                    }}, new SectionLoadParams(currentAppointment, canShowTime));
                }
            }
        };

        loadCustomFeaturesEvent.fire(appointmentLinksListener);
    }
}
