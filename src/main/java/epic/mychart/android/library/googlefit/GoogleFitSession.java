package epic.mychart.android.library.googlefit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringHelper;

/**
 * This device's fitness link as it is kept between screens: the background sync job scheduled
 * with the link's settings, and the patient the link was made for.
 */
class GoogleFitSession {
    /**
     * The only job id for the sync. Scheduling with it again replaces the pending job, and clear
     * cancels it.
     */
    static final int SYNC_JOB_ID = 19790;
    /**
     * Prefix of every extra's key, shared with the job service. Changing it hides the settings of
     * jobs already scheduled.
     */
    static final String EXTRA = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";
    private static final String LINKED_USER = "epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
     */
    private static final long SYNC_INTERVAL = 6 * 60 * 60 * 1000L;

    private final Context context;
    private final JobScheduler scheduler;

    GoogleFitSession(Context context) {
        // The application context, so the session outlives the screen that made it without holding
        // that screen.
        this.context = context.getApplicationContext();
        this.scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private PersistableBundle getSyncParams() {
        // The link's settings live only in the pending job's extras. With no job, each getter sees
        // an empty bundle and returns null or 0.
        JobInfo job = scheduler.getPendingJob(SYNC_JOB_ID);
        return job == null ? new PersistableBundle() : job.getExtras();
    }

    private static String getCurrentUser() {
        // Organization id and patient id are joined with no separator, so a link belongs to one
        // patient at one organization.
        return CustomStrings.getOrganizationId() + AppSession.getWprId();
    }

    /** The current patient's link is kept and its sync is scheduled. */
    boolean isLinked() {
        // Both the stored user and a pending job with a linked id are required.
        return StringHelper.areEqual(PreferenceStore.getString(LINKED_USER), getCurrentUser())
                && !StringHelper.isNullOrEmpty(getSyncParams().getString(EXTRA + "linkedid"));
    }

    /** This device is linked for another patient or account. */
    boolean hasExistingLink() {
        String linkedUser = PreferenceStore.getString(LINKED_USER);
        // An empty stored user means no link, and a match means the link is the current patient's.
        return !StringHelper.isNullOrEmpty(linkedUser) && !linkedUser.equals(getCurrentUser());
    }

    boolean isWifiOnly() {
        return getSyncParams().getInt(EXTRA + "wifionly", 0) == 1;
    }

    String getLinkedId() {
        return getSyncParams().getString(EXTRA + "linkedid");
    }

    String getRefreshToken() {
        return getSyncParams().getString(EXTRA + "refreshtoken");
    }

    int[] getDisabledRows() {
        return getSyncParams().getIntArray(EXTRA + "disabledrows");
    }

    /** (Re)schedules the background sync with the link's settings, on Wi-Fi only if asked. */
    void scheduleSync(boolean wifiOnly, PersistableBundle params) {
        scheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, GoogleFitJobScheduler.class))
                .setExtras(params)
                .setPeriodic(SYNC_INTERVAL)
                .setRequiredNetworkType(wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Forgets the link on this device: no more syncs. */
    void clear() {
        // Only the job is cancelled. LINKED_USER stays stored, so hasExistingLink still sees it.
        scheduler.cancel(SYNC_JOB_ID);
    }
}
