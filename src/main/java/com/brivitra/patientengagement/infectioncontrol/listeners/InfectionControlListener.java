/*
 * Callback contract for a screen's user actions and data events; onStatusLoaded hands over the
 * fetched status, while the other six methods take no arguments.
 */
package com.brivitra.patientengagement.infectioncontrol.listeners;

import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;

public interface InfectionControlListener
{
    void onViewHistoryClicked();
    void onPreloginBannerDismissed();
    void onVaccineDetailsClicked();
    void onStatusPreviewClicked();
    void onStatusLoaded(InfectionControlStatus status);
    void onOnboardingRequested();
    void onScreeningClicked();
}
