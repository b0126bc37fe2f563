/*
 * Round-trips a proxy patient context and a user context through a Bundle written to a Parcel and
 * read back. It then checks that the restored context equals the original, resolves to the same
 * in-memory patient object and works as a hash key. It also checks the proxy and
 * same-user/same-patient helpers against the session that TestSession builds.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Bundle;
import android.os.Parcel;

import com.brivitra.patientengagement.core.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContextProviderTest {

    @Test
    public void contextsSurviveBeingParcelledAndNameTheSameSessionObjects() throws Exception {
        TestSession session = new TestSession();
        PatientContext proxy = ContextProvider.get().getContext(session.organization, session.user, session.patients.get(1));

        Bundle arguments = new Bundle();
        arguments.putParcelable("patient", proxy);
        arguments.putParcelable("user", session.userContext);
        Parcel parcel = Parcel.obtain();
        arguments.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading; otherwise createFromParcel would start
        // at the end of the written data.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Setting the class loader before the getParcelable calls lets the Bundle find the
        // PatientContext class when it unpacks the entries.
        restored.setClassLoader(PatientContext.class.getClassLoader());

        PatientContext patient = restored.getParcelable("patient");
        assertEquals(proxy, patient);
        // assertSame, not assertEquals: the unparcelled context must resolve back to the very
        // patient object the session holds.
        assertSame(session.patients.get(1), patient.getPatient());
        assertTrue(patient.isPatientProxy());
        assertFalse(session.patientContext.isPatientProxy());
        assertTrue(patient.isSameUser(restored.getParcelable("user")));
        assertFalse(patient.isSamePatient(session.patientContext));
        assertEquals(2, session.userContext.getPersonList().size());
        assertTrue(session.userContext.hasProxySubjects());

        // Storing under the original and reading with the restored copy only works if equals and
        // hashCode agree across parcelling.
        Map<PatientContext, String> cache = new HashMap<>();
        cache.put(proxy, "cached");
        assertEquals("cached", cache.get(patient));
        assertSame(session.organization, ContextProvider.getThemeForCurrentOrganization());
    }
}
