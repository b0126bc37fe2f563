package com.brivitra.patientengagement.infectioncontrol.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.infectioncontrol.CovidHostActivity;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSession;
import com.brivitra.patientengagement.infectioncontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.openStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusViewTest {

    private static View screen(CovidHostActivity host) {
        return host.findViewById(CovidHostActivity.CONTAINER);
    }

    @Test
    public void confirmingADoseFoundByTheOrganizationCountsIt() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        click(screen(host), "Confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> findText(screen(host), "Fully vaccinated (3 of 2 doses)") != null);
        click(screen(host), "Fully vaccinated (3 of 2 doses)");
        assertNotNull(findText(screen(host), "Vaccination confirmed"));
    }

    @Test
    public void deletingADoseOffersTheVaccineQuestionnaireWhichReloadsTheStatus() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        click(screen(host), "Delete and enter details");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> findText(screen(host), "Vaccination deleted") != null);
        View shown = host.findViewById(R.id.wp_covid_status_card_patient_name);
        click(screen(host), "Enter vaccine details");

        ShadowActivity.IntentForResult questionnaire = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("epichttp://questionnaire?id=COVID-VACCINE", questionnaire.intent.getDataString());
        shadowOf(host).receiveResult(questionnaire.intent, Activity.RESULT_OK, new Intent());
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null && host.findViewById(R.id.wp_covid_status_card_patient_name) != shown);
        assertNotNull(findText(screen(host), "Vaccination deleted"));
    }

    @Test
    public void aFailedReconciliationShowsAnError() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);
        session.patients.get(0).url = StubServer.baseUrl() + "/Elsewhere/";

        click(screen(host), "Confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> findText(screen(host), "Something went wrong") != null);
        assertNull(findText(screen(host), "Confirm"));
    }

    @Test
    public void registryQueryInProgressIsPolledUntilItsVaccinationsArrive() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 1);
        assertNotNull(findText(screen(host), "Looking for your vaccinations"));

        await(() -> findText(screen(host), "Vaccination in progress (1 of 2 doses)") != null);
        assertNull(findText(screen(host), "Looking for your vaccinations"));
    }

    @Test
    public void externalDataIconShowsTheOrganizationAndResourceLinksOpenTheBrowser() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        View testRow = ((ViewGroup) host.findViewById(R.id.wp_covid_status_detail_rows)).getChildAt(1);
        testRow.findViewById(R.id.wp_external_data_icon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("h2g_pop_up") instanceof H2GDataSourceFragment);

        click(screen(host), "Testing locations");
        assertEquals("https://testing.example.org/", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void howToVideoCardShowsOnlyWithTheFeature() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);
        await(() -> host.findViewById(R.id.wp_video_card_container).getVisibility() == View.VISIBLE);

        session.features.remove(SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO);
        CovidHostActivity without = openStatus(session, 0);
        assertEquals(View.GONE, without.findViewById(R.id.wp_video_card_container).getVisibility());
    }
}
