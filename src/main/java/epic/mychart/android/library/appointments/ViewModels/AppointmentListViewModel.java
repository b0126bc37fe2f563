/*
 * Backs the appointment list screen by building the section managers, loading appointments through
 * AppointmentService, passing the results to those managers and turning their callbacks into
 * one-shot events that the screen observes. Future appointments are split by AppointmentPartition
 * into upcoming, past and in-progress lists, and those lists go to each enabled upcoming-type
 * section. Past appointments go only to the past-type sections. They load either page by page
 * using a next-page token, or incrementally per organization tracker when the H2G_ENABLED feature
 * is available. startRefresh reloads both halves, and the past section asks for more through
 * onPastLoading. Wait-list offer answers are sent to the server, and then the future half is
 * reloaded.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.FutureAppointmentsResponse;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each section manager gets this object as its delegate, and the delegate interfaces implemented
 * here are how the sections report taps and load requests back.
 */
public class AppointmentListViewModel extends ViewModel implements UpcomingSectionViewModel.UpcomingSectionDelegate, OffersSectionViewModel.OffersSectionDelegate, InProgressSectionViewModel.InProgressSectionDelegate, FutureSectionViewModel.FutureSectionDelegate, PastSectionViewModel.PastSectionDelegate, VisitGuideSectionViewModel.VisitGuideSectionDelegate, CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate {
    /**
     * Payload for waitListOfferEvent; waitListEntry is null when no offers section is present or it holds
     * no entry for the appointment.
     */
    public static class WaitListOfferEvent {
        public Appointment appointment;
        public WaitListEntry waitListEntry;

        WaitListOfferEvent(Appointment appointment, WaitListEntry waitListEntry) {
            this.appointment = appointment;
            this.waitListEntry = waitListEntry;
        }
    }

    /**
     * Payload for offerResponseEvent; accepted records which choice produced the response.
     */
    public static class OfferResponseEvent {
        public RespondToOfferResponse response;
        public boolean accepted;
        public LocalizedText title;
        public LocalizedText message;

        OfferResponseEvent(RespondToOfferResponse response, boolean accepted) {
            this.response = response;
            this.accepted = accepted;
            // For example, a Success status with accepted false gives the response title with the
            // declined message, while any other status gives the generic error title and the
            // failed message, whatever accepted is.
            boolean success = response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Success;
            this.title = new LocalizedText.ResourceText(success ? R.string.wp_appointment_offer_response_title : R.string.wp_generic_error_title);
            this.message = new LocalizedText.ResourceText(!success ? R.string.wp_appointment_offer_failed_message
                    : accepted ? R.string.wp_appointment_offer_accepted_message : R.string.wp_appointment_offer_declined_message);
        }
    }

    /**
     * One manager per type, in orderedSections order; getSection and the loading and error helpers
     * index this list by sectionType.index(), so that index must match the position built here.
     */
    public final List<SectionViewModelManager> sections;

    /**
     * Read once when the view model is created, not again on refresh.
     */
    public final boolean waitListEnabled;

    public final PEEventInfoObservable<WaitListEntry> acceptOfferEvent;
    public final PEEventInfoObservable<WaitListEntry> declineOfferEvent;
    public final PEEventInfoObservable<HttpResponse> offerErrorEvent;
    public final PEEventInfoObservable<OfferResponseEvent> offerResponseEvent;
    public final PEEventInfoObservable<WaitListOfferEvent> waitListOfferEvent;
    public final PEEventInfoObservable<Appointment> arrivalCheckInEvent;
    public final PEEventInfoObservable<Appointment> avsWebViewEvent;
    public final PEEventInfoObservable<Appointment> webCheckInEvent;
    public final PEEventInfoObservable<Appointment> directCancelEvent;
    public final PEEventInfoObservable<Appointment> requestCancelEvent;
    public final PEEventInfoObservable<Appointment> callCancelEvent;
    public final PEEventObservable loadedEvent;
    public final PEEventInfoObservable<Appointment> appointmentRescheduleEvent;
    public final PEEventInfoObservable<Appointment> afterVisitSummaryEvent;
    public final PEEventInfoObservable<Boolean> initialLoadEvent;
    public final PEEventObservable communityUpdateEvent;
    public final PEEventObservable emptyStateEvent;

    /**
     * True only while an offer response request is outstanding in respondToOffer.
     */
    public final PEChangeObservable<Boolean> loadingState;
    public final PEEventObservable showPvgLoadingEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> organizationInfoEvent = new PEEventInfoObservable<>();
    /** The linked organizations' refresh banner shows when the server links other organizations. */
    public final PEEventInfoObservable<Boolean> communityBannerVisible = new PEEventInfoObservable<>();
    /** Alerts are to be brought up to date when the screen closes. */
    public final PEEventObservable alertPendingEvent = new PEEventObservable();

    /**
     * Becomes true at the first startRefresh; isRefreshing reports it.
     */
    private boolean refreshing;
    /**
     * Makes initialLoadEvent fire true at most once per incremental refresh cycle.
     */
    private boolean initialLoadComplete;

    /**
     * Replaced wholesale by each incremental response and sent back with the next incremental
     * request; cleared when a refresh starts over.
     */
    private final List<IncrementalLoadingTracker> incrementalLoadingTrackers;

    /**
     * Token for the next page of past appointments in the paged path; a null or blank value means
     * no further page.
     */
    private String nextPageToken;

    /**
     * These lists decide which sections the loading, error and data steps touch: the first is for
     * the future request and the second is for the past request.
     */
    private final List<AppointmentListSectionType> upcomingSections;
    private final List<AppointmentListSectionType> pastSections;

    public AppointmentListViewModel() {
        super();

        refreshing = false;
        initialLoadComplete = false;

        sections = new ArrayList<SectionViewModelManager>() {{
            for (AppointmentListSectionType sectionType : AppointmentListSectionType.orderedSections()) {
                Class<? extends SectionViewModelManager> viewModelManagerClass = sectionType.getViewModelClass();

                try {
                    // getConstructor finds only a public no-argument constructor; any failure
                    // becomes an Error, so a section class without one stops the view model from
                    // being built.
                    add(viewModelManagerClass.getConstructor().newInstance());
                } catch (Exception e) {
                    throw new Error("View model manager class does not implement the required constructor with no parameters");
                }
            }
        }};

        waitListEnabled = AppointmentService.isWaitListEnabled();

        acceptOfferEvent = new PEEventInfoObservable<>();
        declineOfferEvent = new PEEventInfoObservable<>();
        offerErrorEvent = new PEEventInfoObservable<>();
        offerResponseEvent = new PEEventInfoObservable<>();
        waitListOfferEvent = new PEEventInfoObservable<>();
        arrivalCheckInEvent = new PEEventInfoObservable<>();
        avsWebViewEvent = new PEEventInfoObservable<>();
        webCheckInEvent = new PEEventInfoObservable<>();
        directCancelEvent = new PEEventInfoObservable<>();
        requestCancelEvent = new PEEventInfoObservable<>();
        callCancelEvent = new PEEventInfoObservable<>();
        loadedEvent = new PEEventObservable();
        appointmentRescheduleEvent = new PEEventInfoObservable<>();
        afterVisitSummaryEvent = new PEEventInfoObservable<>();
        initialLoadEvent = new PEEventInfoObservable<>();
        communityUpdateEvent = new PEEventObservable();
        emptyStateEvent = new PEEventObservable();

        loadingState = new PEChangeObservable<>(false);

        incrementalLoadingTrackers = new ArrayList<>();

        // Starting value, restored by loadPastSections on every refresh so paging begins again.
        nextPageToken = "-1";

        upcomingSections = new ArrayList<AppointmentListSectionType>() {
            {
                add(AppointmentListSectionType.PVG);
                add(AppointmentListSectionType.OFFERS);
                add(AppointmentListSectionType.UPCOMING);
                add(AppointmentListSectionType.FUTURE);
                add(AppointmentListSectionType.INPROGRESS);
            }
        };

        pastSections = new ArrayList<AppointmentListSectionType>() {
            {
                add(AppointmentListSectionType.PAST);
            }
        };

        // Set after every list is built; a manager keeps this object only if it implements that
        // manager's delegate type.
        for (SectionViewModelManager viewModelManager : sections) {
            viewModelManager.setDelegate(this);
        }
    }

    private void loadAppointments() {
        // When future appointments can't be loaded the sections keep their current content and no
        // request is made.
        if (!AppointmentService.canLoadFutureAppointments()) {
            return;
        }

        // Upcoming sections show a loading row before the request, and the callback later replaces
        // it with data or an error.
        showLoadingSections(upcomingSections);

        AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(FutureAppointmentsResponse response, List<OrganizationInfo> organizations) {
                AppointmentPartition partition = new AppointmentPartition(response.getAppointments());
                List<Appointment> upcomingAppointments = partition.getUpcomingAppointments();
                List<Appointment> pastAppointments = partition.getPastAppointments();
                List<Appointment> inProgressAppointments = partition.getInProgressAppointments();

                for (AppointmentListSectionType sectionType : upcomingSections) {
                    SectionViewModelManager viewModelManager = getSection(sectionType);

                    // getSection gives null for a type whose index lies past the list, and
                    // disabled sections are left untouched.
                    if (viewModelManager == null || !viewModelManager.isEnabled()) {
                        continue;
                    }

                    // Only UpcomingSectionManager subclasses get data; each receives all three
                    // partitions plus wait-list entries and organizations, and chooses what to
                    // show.
                    if (viewModelManager instanceof SectionViewModelManager.UpcomingSectionManager) {
                        ((SectionViewModelManager.UpcomingSectionManager) viewModelManager).onAppointmentsLoaded(pastAppointments, upcomingAppointments, response.getWaitListEntries(), organizations, inProgressAppointments);
                    }
                }
            }

            @Override
            public void onFutureAppointmentsFailed(HttpResponse error) {
                // On failure every enabled upcoming section switches to its error message.
                showErrorSections(upcomingSections);
            }
        });
    }

    private void loadSections(boolean isRefresh) {
        // With past loading unavailable the screen is still told the initial load is not complete,
        // and no request is made.
        if (!AppointmentService.canLoadPastAppointments()) {
            initialLoadEvent.fire(false);
            return;
        }

        // A refresh replaces the past rows with a loading row first, while a next-page request
        // (isRefresh false) leaves the existing rows in place.
        if (isRefresh) {
            showLoadingSections(pastSections);
            initialLoadEvent.fire(false);
        }

        // The banner's visibility follows the same feature check that picks the incremental path
        // over the paged one.
        communityBannerVisible.fire(AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED));
        if (AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            loadFutureSections(isRefresh);
        } else {
            loadPastSections(isRefresh);
        }
    }

    private void loadFutureSections(boolean isRefresh) {
        if (isRefresh) {
            // Starting with no trackers makes the request begin from scratch, and
            // initialLoadComplete is re-armed so initialLoadEvent can fire true again.
            incrementalLoadingTrackers.clear();
            initialLoadComplete = false;
        }

        AppointmentService.getPastAppointmentsIncremental(incrementalLoadingTrackers, new AppointmentService.IncrementalAppointmentsCallback() {
            @Override
            public void onIncrementalAppointmentsLoaded(List<Appointment> appointments, List<IncrementalLoadingTracker> tracker, List<OrganizationInfo> organizations, boolean isRefreshCompleted) {
                // The response's trackers replace the stored ones, so the next incremental request
                // carries the latest state.
                incrementalLoadingTrackers.clear();
                incrementalLoadingTrackers.addAll(tracker);

                // With trackers A complete and B still loading, isLoadingComplete is false and the
                // past section keeps a trailing loading row; B's organization is also left out of
                // the header list.
                boolean isLoadingComplete = allTrackersComplete(incrementalLoadingTrackers);
                List<OrganizationInfo> loadedOrganizations = filterOrganizations(organizations, incrementalLoadingTrackers);

                updateSections(appointments, loadedOrganizations, isRefresh, isLoadingComplete);

                // isRefreshCompleted comes from the service and is separate from the tracker
                // check; only its first true value per cycle fires the event.
                if (!initialLoadComplete && isRefreshCompleted) {
                    initialLoadComplete = true;
                    initialLoadEvent.fire(true);
                }
            }

            @Override
            public void onIncrementalAppointmentsFailed(HttpResponse error) {
                showErrorSections(pastSections);
            }
        });
    }

    private void loadPastSections(boolean isRefresh) {
        if (isRefresh) {
            nextPageToken = "-1";
        }

        AppointmentService.getPastAppointments(nextPageToken, new AppointmentService.PastAppointmentsCallback() {
            @Override
            public void onPastAppointmentsLoaded(List<Appointment> appointments, String nextPageToken) {
                // The field must be assigned through the outer instance because the parameter
                // shadows it.
                AppointmentListViewModel.this.nextPageToken = nextPageToken;

                // A null or blank token marks the last page, so the past section shows no trailing
                // loading row.
                boolean isLoadingComplete = isEmptyToken(AppointmentListViewModel.this.nextPageToken);
                // The paged path has no organizations; updateSections swaps null for an empty
                // list.
                updateSections(appointments, null, isRefresh, isLoadingComplete);
            }

            @Override
            public void onPastAppointmentsFailed(HttpResponse error) {
                showErrorSections(pastSections);
            }
        });
    }

    /**
     * Reloads only the future half; past rows are kept.
     */
    public void refresh() {
        loadAppointments();
    }

    public void refreshPastAppointments() {
        loadSections(true);
    }

    public void acceptWaitListOffer(WaitListEntry waitListEntry) {
        respondToOffer(waitListEntry, true);
    }

    public void declineWaitListOffer(WaitListEntry waitListEntry) {
        respondToOffer(waitListEntry, false);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Both requests run at once, and each updates its own sections when its callback arrives.
     */
    public void startRefresh() {
        refreshing = true;
        loadAppointments();
        loadSections(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // PastSectionDelegate

    @Override
    public void onPastLoading() {
        // Called by the past section to get more rows; isRefresh false makes the results append to
        // what is shown.
        loadSections(false);
    }

    //////////////////////////////////////////////////////////////////////////
    // Section delegates

    @Override
    public void onWaitListEntryRemoved(WaitListEntry waitListEntry) {
        // Only fires the event; the server is contacted only when declineWaitListOffer is called.
        declineOfferEvent.fire(waitListEntry);
    }

    @Override
    public void onWaitListEntrySelected(WaitListEntry waitListEntry) {
        // Only fires the event; the server is contacted only when acceptWaitListOffer is called.
        acceptOfferEvent.fire(waitListEntry);
    }

    @Override
    public void onShowWaitListOffer(Appointment appointment) {
        fireWaitListOffer(appointment);
    }

    //////////////////////////////////////////////////////////////////////////
    // FutureSectionDelegate

    @Override
    public void onAppointmentCheckIn(Appointment appointment) {
        // Check-in from the future section goes through the same offer event as opening details,
        // so the screen receives the appointment with any offer for it.
        fireWaitListOffer(appointment);
    }

    @Override
    public void onFutureAppointmentSelected(Appointment appointment) {
        // The screen opens an upcoming visit's details through the offer event, with its offer.
        fireWaitListOffer(appointment);
    }

    //////////////////////////////////////////////////////////////////////////
    // Section delegates

    @Override
    public void onRescheduleAppointment(Appointment appointment) {
        appointmentRescheduleEvent.fire(appointment);
    }

    @Override
    public void onEmptyState() {
        emptyStateEvent.fire();
    }

    @Override
    public void onShowAppointmentDetails(Appointment appointment) {
        fireWaitListOffer(appointment);
    }

    @Override
    public void onOrganizationInfo(Appointment appointment) {
        organizationInfoEvent.fire(appointment);
    }

    @Override
    public void onShowVisitGuide() {
        showPvgLoadingEvent.fire();
    }

    @Override
    public void onCancelAppointment(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType) {
        // A CALL cancellation fires only when the appointment has a department name; otherwise
        // nothing happens.
        switch (cancellationType) {
            case DIRECT:
                directCancelEvent.fire(appointment);
                break;
            case REQUEST:
                requestCancelEvent.fire(appointment);
                break;
            case CALL:
                if (appointment.hasDepartmentName()) {
                    callCancelEvent.fire(appointment);
                }
                break;
        }
    }

    @Override
    public void onECheckIn(Appointment appointment) {
        // For a grouped appointment the first component with e-check-in available and not yet
        // completed is sent; if none qualifies no event fires. A single appointment is sent as is,
        // without the availability check.
        if (appointment.hasComponentAppointments()) {
            //Search for the first check in appointment.
            for (Appointment tempAppointment : appointment.getComponentAppointments()) {
                if (AppointmentFilters.isECheckInAvailable(tempAppointment)) {
                    if (tempAppointment.computeCheckInStatus() == Appointment.ECheckInStatus.Completed) {
                        continue;
                    }
                    webCheckInEvent.fire(tempAppointment);
                    return;
                }
            }
        } else {
            webCheckInEvent.fire(appointment);
        }

    }

    //////////////////////////////////////////////////////////////////////////
    // PastSectionDelegate

    @Override
    public void onPastAppointmentSelected(Appointment appointment) {
        afterVisitSummaryEvent.fire(appointment);
    }

    @Override
    public void onPastAppointmentCheckIn(Appointment appointment) {
        arrivalCheckInEvent.fire(appointment);
    }

    @Override
    public void onPastAppointmentDetails(Appointment appointment) {
        avsWebViewEvent.fire(appointment);
    }

    @Override
    public void onPastRefreshed() {
        loadedEvent.fire();
    }

    //////////////////////////////////////////////////////////////////////////
    // CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate

    @Override
    public void launchRefreshView() {
        communityUpdateEvent.fire();
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Methods

    private void respondToOffer(final WaitListEntry waitListEntry, final boolean accepted) {
        // Set before the request so the screen can block input until either callback clears it.
        loadingState.setValue(true);
        AppointmentService.respondToOffer(waitListEntry, accepted, new AppointmentService.RespondToOfferCallback() {
            @Override
            public void onOfferResponded(RespondToOfferResponse response) {
                loadingState.setValue(false);
                // On success alerts are marked for update and the result event fires, and then the
                // future half reloads so the answered offer and any booked visit show up.
                alertPendingEvent.fire();
                offerResponseEvent.fire(new OfferResponseEvent(response, accepted));

                refresh();
            }

            @Override
            public void onOfferResponseFailed(HttpResponse error) {
                // A failed request only clears loading and reports the error; nothing reloads.
                loadingState.setValue(false);
                offerErrorEvent.fire(error);
            }
        });
    }

    private void updateSections(List<Appointment> appointments, List<OrganizationInfo> organizations, boolean isRefresh, boolean isLoadingComplete) {
        if (organizations == null) {
            organizations = new ArrayList<>();
        }

        int totalSectionCount = sections.size();

        for (AppointmentListSectionType sectionType : pastSections) {
            // Skips a type whose index lies past the section list, so such a type is ignored here.
            if (sectionType.index() >= totalSectionCount) {
                continue;
            }

            SectionViewModelManager viewModelManager = getSection(sectionType);
            if (viewModelManager == null || !viewModelManager.isEnabled()) {
                continue;
            }

            if (viewModelManager instanceof SectionViewModelManager.PastSectionManager) {
                SectionViewModelManager.PastSectionManager pastSectionViewModelManager = (SectionViewModelManager.PastSectionManager) viewModelManager;

                // A refresh replaces the past rows, and any later call appends after them.
                if (isRefresh) {
                    pastSectionViewModelManager.setPastAppointments(appointments, isLoadingComplete, organizations);
                } else {
                    pastSectionViewModelManager.appendPastAppointments(appointments, isLoadingComplete, organizations);
                }
            }
        }
    }

    private void showLoadingSections(List<AppointmentListSectionType> loadingSections) {
        for (AppointmentListSectionType sectionType : loadingSections) {
            // Unlike getSection this indexes directly, so each type passed here must have an index
            // inside the section list.
            SectionViewModelManager viewModelManager = sections.get(sectionType.index());

            if (!viewModelManager.isEnabled()) {
                continue;
            }

            viewModelManager.showLoading();
        }
    }

    private void showErrorSections(List<AppointmentListSectionType> errorSections) {
        for (AppointmentListSectionType sectionType : errorSections) {
            SectionViewModelManager viewModelManager = sections.get(sectionType.index());

            if (!viewModelManager.isEnabled()) {
                continue;
            }

            viewModelManager.showError();
        }
    }

    private SectionViewModelManager getSection(AppointmentListSectionType sectionType) {
        int sectionIndex = sectionType.index();

        if (sectionIndex >= sections.size()) {
            return null;
        }

        return sections.get(sectionIndex);
    }

    private boolean isEmptyToken(String nextPageToken) {
        return StringUtils.isNullOrWhiteSpace(nextPageToken);
    }

    /**
     * An empty tracker list counts as complete.
     */
    private boolean allTrackersComplete(List<IncrementalLoadingTracker> incrementalLoadingTrackers) {
        for (IncrementalLoadingTracker tracker : incrementalLoadingTrackers) {
            if (!tracker.isComplete()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the organizations whose ids do not match a tracker still loading. With no
     * trackers, all are returned unchanged; a null or empty input gives an empty list.
     */
    private List<OrganizationInfo> filterOrganizations(List<OrganizationInfo> organizations, List<IncrementalLoadingTracker> incrementalLoadingTrackers) {
        List<OrganizationInfo> completedOrganizations = new ArrayList<>();
        if (organizations == null || organizations.size() == 0) {
            return completedOrganizations;
        }

        if (incrementalLoadingTrackers.size() == 0) {
            return organizations;
        }

        // For example, with trackers for organizations A (complete) and B (loading) and
        // organizations A, B and C given, B is dropped and A and C are returned.
        List<String> currentlyLoadingIds = new ArrayList<>();
        for (IncrementalLoadingTracker tracker : incrementalLoadingTrackers) {
            if (!tracker.isComplete()) {
                currentlyLoadingIds.add(tracker.getOrganization().getOrganizationId());
            }
        }

        for (OrganizationInfo organization : organizations) {
            if (!currentlyLoadingIds.contains(organization.getOrganizationId())) {
                completedOrganizations.add(organization);
            }
        }

        return completedOrganizations;
    }

    private void fireWaitListOffer(Appointment appointment) {
        WaitListEntry waitListEntry = null;
        SectionViewModelManager section = getSection(AppointmentListSectionType.OFFERS);

        // The instanceof test is also false when getSection returns null, so a missing offers
        // section leaves the entry null.
        if (section instanceof OffersSectionViewModel) {
            waitListEntry = ((OffersSectionViewModel) section).getWaitListEntry(appointment);
        }

        waitListOfferEvent.fire(new WaitListOfferEvent(appointment, waitListEntry));
    }

    /**
     * Splits one response's appointments into three lists once, at construction; a null or empty
     * input gives three empty lists.
     */
    private class AppointmentPartition {
        private List<Appointment> upcomingAppointments;
        private List<Appointment> pastAppointments;
        private List<Appointment> inProgressAppointments;

        AppointmentPartition(List<Appointment> allAppointments) {
            this.upcomingAppointments = new ArrayList<>();
            this.pastAppointments = new ArrayList<>();
            this.inProgressAppointments = new ArrayList<>();

            if (allAppointments != null && allAppointments.size() != 0) {
                Date currentTime = AppointmentService.getCurrentDate();
                for (int i = 0; i < allAppointments.size(); i++) {
                    Appointment appointment = allAppointments.get(i);
                    Date appointmentDateTime = appointment.getDateTimeWithTime();
                    // In-progress takes priority over the time test, so an ongoing visit that
                    // began earlier is not put in past.
                    if (isInProgress(appointment)) {
                        inProgressAppointments.add(appointment);
                    } else if (appointmentDateTime.after(currentTime)) {
                        upcomingAppointments.add(appointment);
                    } else {
                        pastAppointments.add(appointment);
                    }
                }
            }
        }

        Boolean isInProgress(Appointment appointment) {
            if (appointment.isOngoing()) {
                return true;
            }
            if (appointment.isActive()) {
                return true;
            }
            return false;
        }

        List<Appointment> getInProgressAppointments() {
            return inProgressAppointments;
        }

        List<Appointment> getPastAppointments() {
            return pastAppointments;
        }

        List<Appointment> getUpcomingAppointments() {
            return upcomingAppointments;
        }
    }
}
