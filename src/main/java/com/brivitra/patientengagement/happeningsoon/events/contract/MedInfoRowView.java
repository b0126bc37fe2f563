/*
 * The contract a medication row meets: a single bind call gives it the medication, the encounter,
 * its grouping, the theme, the options and whether it needs a divider.
 */
package com.brivitra.patientengagement.happeningsoon.events.contract;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;

/**
 * A row that shows one medication of an event.
 */
public interface MedInfoRowView {
    void bind(EventDetails.MedicationEntry medication, EncounterContext encounterContext, Boolean isGroup, IPETheme theme,
              MedicationOptions options, Boolean needsDivider);
}
