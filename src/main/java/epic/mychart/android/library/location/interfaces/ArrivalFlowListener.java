package epic.mychart.android.library.location.interfaces;

/**
 * The screen hosting the arrival permissions hears whether the user turned arrival on.
 */
public interface ArrivalFlowListener {
    /**
     * false also turns the arrival setting off in AppointmentArrivalSetupActivity.
     */
    void onArrivalPermissionsResult(boolean enabled);
}
