/*
 * Runs one background sync each time the scheduler starts the job, rebuilding a sync task from the
 * job's extras. One start is consumed without syncing while the skip flag in the preference store
 * is set.
 */
package epic.mychart.android.library.googlefit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.HashMap;

/**
 * The background sync of the fitness link, run by the job scheduler with the settings the links
 * screen scheduled it with. A new link's first run is skipped until the user syncs once.
 */
public class GoogleFitJobScheduler extends JobService {
    private static final String EXTRA = GoogleFitSession.EXTRA;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The flag is cleared before returning false, so only this one start is skipped and the
        // run is reported as having no work left.
        if (PreferenceStore.getBoolean(EXTRA + "skipinitialsync", false)) {
            PreferenceStore.putBoolean(EXTRA + "skipinitialsync", false);
            return false;
        }
        PersistableBundle extras = params.getExtras();
        HashMap<Integer, String> units = new HashMap<>();
        // Units arrive flattened as id:unit pairs. For example, "12:lb:15:kg" gives 12→lb and
        // 15→kg; an empty string or a trailing odd element adds nothing.
        String[] unit = extras.getString(EXTRA + "unit", "").split(":");
        for (int i = 0; i + 1 < unit.length; i += 2) {
            units.put(Integer.parseInt(unit[i]), unit[i + 1]);
        }
        GoogleFitSyncTask task = new GoogleFitSyncTask(this, extras.getString(EXTRA + "linkedid"), extras.getString(EXTRA + "refreshtoken"),
                extras.getString(EXTRA + "clientid"), extras.getString(EXTRA + "clientsecret"), extras.getInt(EXTRA + "maxsyncdays"),
                extras.getIntArray(EXTRA + "enabledrows"), units, null) {
            @Override
            protected void onPostExecute(Boolean succeeded) {
                // A failed sync asks the scheduler to reschedule, and a successful one ends the
                // run.
                jobFinished(params, !succeeded);
            }
        };
        task.serverUrl = extras.getString(EXTRA + "serverurl");
        task.multiRow = extras.getInt(EXTRA + "multirow") == 1;
        task.execute();
        // True keeps the job running after return until jobFinished is called from onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks for the job to be retried when the system stops it early.
        return true;
    }
}
