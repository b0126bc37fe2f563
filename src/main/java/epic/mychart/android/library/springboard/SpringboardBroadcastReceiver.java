package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Drops the springboard's features when campaigns, linked accounts or the care team change, so
 * the springboard builds them again.
 */
public class SpringboardBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast clears the cache, because the action is not checked. What it reacts to
        // is set by where it is registered.
        SpringboardCache.clear();
    }
}
