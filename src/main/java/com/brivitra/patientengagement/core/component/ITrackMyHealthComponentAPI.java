/*
 * Declares an access check for the track-my-health screen and an Intent builder that opens it for
 * a patient.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The library's track-my-health screen.
 */
public interface ITrackMyHealthComponentAPI extends IComponentAPI {
    ComponentAccessResult hasAccessForTrackMyHealthActivity(PatientContext patientContext);

    Intent getTrackMyHealthActivityIntent(PatientContext patientContext, Context context);
}
