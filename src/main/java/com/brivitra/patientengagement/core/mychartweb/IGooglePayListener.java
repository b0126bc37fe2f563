package com.brivitra.patientengagement.core.mychartweb;

/**
 * Hears whether Google Pay can be used on the device, for payments on a portal page.
 */
public interface IGooglePayListener {
    /**
     * Called once the check ends, with true only when Google Pay can be used.
     */
    void onGooglePayCheckComplete(boolean isGooglePayAvailable);
}
