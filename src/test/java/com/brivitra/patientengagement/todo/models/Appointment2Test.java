/*
 * Checks Appointment2 objects parsed from JSON with the app's Gson. One test writes an appointment
 * to a Parcel and rebuilds it through CREATOR, checking each field that is read back. The other
 * checks which member of a group of component visits counts as active.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Appointment2Test {

    @Test
    public void appointmentSurvivesBeingPassedBetweenScreens() {
        Appointment2 appointment = GsonUtil.getGson().fromJson("{\"CSN\": \"7001\", \"IsTelemedicine\": true, \"ECheckInStatus\": 3,"
                + " \"VisitType\": {\"Name\": \"Follow-up\"}, \"PrimaryDepartment\": {\"Name\": \"Cardiology\", \"TimeZoneID\": \"America/Denver\"},"
                + " \"ComponentAppointments\": [{\"CSN\": \"7002\", \"ECheckInStatus\": 4, \"DateTime\": \"2030-01-02T10:00:00Z\"}]}", Appointment2.class);
        Parcel parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading. Without this, createFromParcel would start reading
        // after the written data.
        parcel.setDataPosition(0);
        Appointment2 copy = Appointment2.CREATOR.createFromParcel(parcel);

        assertEquals("7001", copy.getCsn());
        assertEquals("Follow-up", copy.getVisitType());
        assertEquals("Cardiology", copy.getDepartmentName());
        assertEquals("America/Denver", copy.getTimeZone().getID());
        assertTrue(copy.isTelemedicine());
        assertEquals(Appointment2.AppointmentStatus.IN_PROGRESS, copy.getStatus());
        // The active CSN is the component appointment's 7002, not the parent's 7001. It must
        // survive the parcel round trip too.
        assertEquals("7002", copy.getActiveCsn());
    }

    @Test
    public void activeVisitOfAGroupWithAnUndatedComponentIsTheDatedOne() {
        // Both components have the same check-in status, so only the DateTime tells them apart.
        // 7002 is listed first but has no date, and 7003 is returned.
        Appointment2 group = GsonUtil.getGson().fromJson("{\"ComponentAppointments\": [{\"CSN\": \"7002\", \"ECheckInStatus\": 3},"
                + " {\"CSN\": \"7003\", \"ECheckInStatus\": 3, \"DateTime\": \"2030-01-02T10:00:00Z\"}]}", Appointment2.class);
        assertEquals("7003", group.getActiveCsn());
    }
}
