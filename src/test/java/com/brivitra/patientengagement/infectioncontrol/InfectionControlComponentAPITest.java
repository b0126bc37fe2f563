/*
 * Checks the access answers of the infection control component API for the signed-in user, whose
 * own record is patient 0 and whose proxy record is patient 1. It covers COVID status, status
 * before login, and the health wallet. setUp signs in again for every test. Each test then changes
 * feature bits or security points in place and asks again, so the order of changes within a test
 * decides each expected result.
 */
package com.brivitra.patientengagement.infectioncontrol;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.general.AuthenticateResponse;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.covid;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.patient;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.securityPoints;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.setFeature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfectionControlComponentAPITest {

    @Before
    public void setUp() throws Exception {
        CovidTestSupport.signIn();
    }

    @Test
    public void covidStatusNeedsTheFeatureAndNoDenyingSecurityUnlessAlwaysOn() throws Exception {
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, covid().hasAccessForCovidStatus(patient(0)));
        assertNotNull(covid().makeCovidStatusFragment(patient(0), null));

        // Adding the denying security point takes away access. The fragment factory then returns
        // null instead of a fragment.
        securityPoints(0).add("DENYINFECTIOUSDISEASESTATUS");
        assertEquals(ComponentAccessResult.MISSING_SECURITY, covid().hasAccessForCovidStatus(patient(0)));
        assertNull(covid().makeCovidStatusFragment(patient(0), null));
        setFeature("keep_features2020", AuthenticateResponse.Available2020Features.COVID_STATUS.getValue(), false);
        // The denying point is still present here, yet the missing feature bit is what gets
        // reported. The server feature check wins over the security check.
        assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, covid().hasAccessForCovidStatus(patient(0)));
        setFeature("keep_features2021", AuthenticateResponse.Available2021Features.COVID_STATUS_ALWAYS_ON.getValue(), true);
        // The always-on bit gives access even with the 2020 feature bit off and the denying point
        // still present.
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, covid().hasAccessForCovidStatus(patient(0)));
    }

    @Test
    public void statusBeforeLoginIsForTheUsersOwnRecordWithTheFeature() {
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, covid().hasAccessForPreloginCovidStatus(patient(0)));
        // The proxy record is refused for status before login, while the user's own record is
        // allowed.
        assertEquals(ComponentAccessResult.MISSING_SECURITY, covid().hasAccessForPreloginCovidStatus(patient(1)));
        setFeature("keep_features2021", AuthenticateResponse.Available2021Features.PRELOGIN_COVID.getValue(), false);
        assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, covid().hasAccessForPreloginCovidStatus(patient(0)));
    }

    @Test
    public void healthWalletNeedsOnePatientWithStatusAndWalletSecurity() throws Exception {
        assertTrue(covid().canAnyPatientAccessCovidStatusAndHealthWallet(patient(0)));
        // Removing the wallet security point from the only patient who had it leaves no patient
        // that qualifies, so the answer flips to false.
        securityPoints(0).remove("COVIDHEALTHWALLET");
        assertFalse(covid().canAnyPatientAccessCovidStatusAndHealthWallet(patient(0)));
    }
}
