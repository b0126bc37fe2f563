package com.brivitra.patientengagement.infectioncontrol;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfectionControlComponentAPITest {
    private final InfectionControlComponentAPI api = new InfectionControlComponentAPI();

    @Test
    public void covidStatusNeedsTheFeatureAndNoDenyingSecurityUnlessAlwaysOn() throws Exception {
        CovidTestSession session = new CovidTestSession();
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForCovidStatus(session.patient(0)));
        assertNotNull(api.makeCovidStatusFragment(session.patient(0), null));

        session.missingSecurityPoints.clear();
        assertEquals(ComponentAccessResult.MISSING_SECURITY, api.hasAccessForCovidStatus(session.patient(0)));
        assertNull(api.makeCovidStatusFragment(session.patient(0), null));
        session.features.remove(SupportedFeature.COVID_STATUS);
        assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.hasAccessForCovidStatus(session.patient(0)));
        session.features.add(SupportedFeature.COVID_STATUS_ALWAYS_ON);
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForCovidStatus(session.patient(0)));
    }

    @Test
    public void statusBeforeLoginIsForTheUsersOwnRecordWithTheFeature() throws Exception {
        CovidTestSession session = new CovidTestSession();
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForPreloginCovidStatus(session.patient(0)));
        assertEquals(ComponentAccessResult.MISSING_SECURITY, api.hasAccessForPreloginCovidStatus(session.patient(1)));
        session.features.remove(SupportedFeature.PRELOGIN_COVID_STATUS);
        assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.hasAccessForPreloginCovidStatus(session.patient(0)));
    }

    @Test
    public void healthWalletNeedsOnePatientWithStatusAndWalletSecurity() throws Exception {
        CovidTestSession session = new CovidTestSession();
        assertTrue(api.canAnyPatientAccessCovidStatusAndHealthWallet(session.patient(0)));
        session.missingSecurityPoints.add("COVIDHEALTHWALLET");
        assertFalse(api.canAnyPatientAccessCovidStatusAndHealthWallet(session.patient(0)));
    }
}
