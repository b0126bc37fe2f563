package com.brivitra.patientengagement.happeningsoon.events.contract;

/**
 * How the medication rows of an event are shown; the details screen shows them all alike.
 */
public class MedicationOptions {
}
