package epic.mychart.android.library.customactivities;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * The base of the library's screens: each user action restarts the idle timer, and permission
 * answers go to the request that asked.
 */
public abstract class MyChartActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key on a library screen restarts the idle timer.
        IdleTimer.reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass runs first so fragments still get the answer; PermissionUtil then hands
        // it to the request that asked.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
