package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;

/**
 * Tells the screens that show alerts (new messages, results, ...) to load them again, for one
 * patient or for all, by a local broadcast.
 */
public final class AlertManager {
    public static final String ACTION_ALERTS_INVALIDATED = "epic.mychart.android.library.alerts.AlertManager#ALERTS_INVALIDATED";
    public static final String EXTRA_ACCOUNT_ID = "epic.mychart.android.library.alerts.AlertManager#ACCOUNT_ID";
    /**
     * The one shared instance; the private constructor allows no other.
     */
    private static final AlertManager instance = new AlertManager();

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return instance;
    }

    /** Every patient's alerts are out of date (a new login). */
    public void refresh() {
        // Before the library has an application context there is no broadcast manager to reach, so
        // the refresh is dropped.
        if (MyChartManager.applicationContext != null) {
            LocalBroadcastManager.getInstance(MyChartManager.applicationContext).sendBroadcast(new Intent(ACTION_ALERTS_INVALIDATED));
        }
    }

    /**
     * With a null patient the broadcast carries no account id, the same as the one refresh()
     * sends.
     */
    public void invalidateAlerts(Context context, PatientAccess patient) {
        Intent intent = new Intent(ACTION_ALERTS_INVALIDATED);
        if (patient != null) {
            intent.putExtra(EXTRA_ACCOUNT_ID, patient.getAccountId());
        }
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
