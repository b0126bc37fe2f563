/*
 * Exercises the vaccination status screen end to end on a signed-in test session. Each test opens
 * the screen through CovidTestSupport.openStatus with a patient index and drives it by visible
 * text: it clicks rows and dialog buttons, then waits with await until the expected text appears.
 * Robolectric shadows stand in for what would leave the screen, such as the questionnaire and
 * browser launches and the data-source pop-up. breakServer and setFeature change the shared
 * session so the error path and the feature-off path can be checked.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.breakServer;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.openStatus;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.page;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusViewTest {

    @Before
    public void setUp() throws Exception {
        // Each test needs an authenticated session before openStatus can load a status, so sign-in
        // runs before every test.
        CovidTestSupport.signIn();
    }

    @Test
    public void confirmingADoseFoundByTheOrganizationCountsIt() {
        // Index 0 is the patient whose record has a dose found by the organization, so the Confirm
        // and Delete prompts appear; index 1 is used below for the registry-still-searching case.
        ComponentActivity host = openStatus(0);

        click(screen(host), "Confirm");
        // The positive button accepts the confirmation dialog; without it nothing is sent and the
        // status stays unchanged.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Reconciliation and reload run asynchronously, so the test polls for the new summary
        // instead of checking right away. The confirmed dose is added to the count, giving 3
        // against the 2 required.
        await(() -> findText(screen(host), "Fully vaccinated (3 of 2 doses)") != null);
        click(screen(host), "Fully vaccinated (3 of 2 doses)");
        assertNotNull(findText(screen(host), "Vaccination confirmed"));
    }

    @Test
    public void deletingADoseOffersTheVaccineQuestionnaireWhichReloadsTheStatus() {
        ComponentActivity host = openStatus(0);

        click(screen(host), "Delete and enter details");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> findText(screen(host), "Vaccination deleted") != null);
        // This keeps the current name view so the wait below can tell a rebuilt card from the one
        // already showing. Both show "Vaccination deleted", so text alone could not prove a
        // reload.
        View shown = host.findViewById(R.id.wp_covid_status_card_patient_name);
        click(screen(host), "Enter vaccine details");

        // The questionnaire is launched for a result; this takes that launch off the shadow's
        // queue so its intent can be checked and answered.
        ShadowActivity.IntentForResult questionnaire = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("questionnaire?id=COVID-VACCINE", page(questionnaire.intent));
        // Returning RESULT_OK to the host plays the part of the user finishing the questionnaire,
        // which should make the screen fetch the status again.
        shadowOf(host).receiveResult(questionnaire.intent, Activity.RESULT_OK, new Intent());
        // The wait ends only when a name view exists and is a different instance from the one kept
        // earlier, so the card was replaced.
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null && host.findViewById(R.id.wp_covid_status_card_patient_name) != shown);
        assertNotNull(findText(screen(host), "Vaccination deleted"));
    }

    @Test
    public void aFailedReconciliationShowsAnError() {
        ComponentActivity host = openStatus(0);
        // The server is broken only after the screen has loaded, so the first load succeeds and
        // only the reconciliation call fails.
        breakServer(true);

        click(screen(host), "Confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> findText(screen(host), "Something went wrong") != null);
        // After the failure the Confirm action is no longer offered, so the user cannot retry from
        // the same card.
        assertNull(findText(screen(host), "Confirm"));
    }

    @Test
    public void registryQueryInProgressIsPolledUntilItsVaccinationsArrive() {
        ComponentActivity host = openStatus(1);
        // The placeholder is checked at once, before any polling has had time to bring results.
        assertNotNull(findText(screen(host), "Looking for your vaccinations"));

        await(() -> findText(screen(host), "Vaccination in progress (1 of 2 doses)") != null);
        // Once the vaccinations arrive, the searching placeholder must be gone rather than shown
        // beside them.
        assertNull(findText(screen(host), "Looking for your vaccinations"));
    }

    @Test
    public void externalDataIconShowsTheOrganizationAndResourceLinksOpenTheBrowser() {
        ComponentActivity host = openStatus(0);

        // Child 1 of the detail rows is the test row, which carries an external-data icon.
        View testRow = ((ViewGroup) host.findViewById(R.id.wp_covid_status_detail_rows)).getChildAt(1);
        testRow.findViewById(R.id.wp_external_data_icon).performClick();
        // The pop-up is added through a fragment transaction posted to the main looper, so the
        // looper is idled before looking it up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("h2g_pop_up") instanceof H2GDataSourceFragment);

        click(screen(host), "Testing locations");
        // A resource link opens the browser through an intent whose data is the link's URL.
        assertEquals("https://testing.example.org/", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void howToVideoCardShowsOnlyWithTheFeature() {
        ComponentActivity host = openStatus(0);
        // The video card becomes visible only after the screen finishes loading, so the test waits
        // for it.
        await(() -> host.findViewById(R.id.wp_video_card_container).getVisibility() == View.VISIBLE);

        // The feature is turned off after the first screen is already bound, so a second screen
        // has to be opened to see the effect.
        CovidTestSupport.setFeature("keep_features2021", AuthenticateResponse.Available2021Features.COVID_CREDENTIALS_HOW_TO_VIDEO.getValue(), false);
        ComponentActivity without = openStatus(0);
        assertEquals(View.GONE, without.findViewById(R.id.wp_video_card_container).getVisibility());
    }

    @Test
    public void statusBoundWithoutAPatientAsAfterARestoreShowsTheQuickAccessIcon() {
        ComponentActivity host = openStatus(0);
        // The status is built from JSON holding only a display name and an empty link list, like a
        // status restored without its patient.
        InfectionControlStatus status = GsonUtil.getGson().fromJson("{\"PatientDisplayName\": \"Alex Rivera\", \"ResourceLinks\": []}", InfectionControlStatus.class);
        CovidStatusView view = new CovidStatusView(host);
        // Passing null for the other arguments binds the view with no patient attached.
        view.bind(status, null, null, true, null, false, null);

        ImageView icon = view.findViewById(R.id.wp_covid_quick_access_icon);
        // The icon's drawable is set asynchronously, so its presence is awaited before checking
        // visibility.
        await(() -> icon.getDrawable() != null);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }
}
