package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivitra.patientengagement.infectioncontrol.CovidHostActivity;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSession;
import com.brivitra.patientengagement.infectioncontrol.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.server.StubServer;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.openStatus;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusFragmentTest {

    @Test
    public void statusScreenShowsTheRecordAndRefreshesTheHomeFeed() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        View screen = host.findViewById(CovidHostActivity.CONTAINER);
        assertEquals("COVID-19", host.getTitle().toString());
        assertNotNull(findText(screen, "Alex Rivera"));
        assertNotNull(findText(screen, "DOB: Apr 12, 1985"));
        assertNotNull(findText(screen, "Fully vaccinated (2 of 2 doses)"));
        assertNotNull(findText(screen, "Not detected\n"));
        assertNotNull(findText(screen, "COVID_SCREENING_STATUS_LOW_RISK 3 hours ago"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_scan_qr_codes).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_export).getVisibility());
        assertEquals(1, session.homePage.calls("notifyFeedInvalidated").size());
    }

    @Test
    public void historyAndScreeningLinksOpenTheirOwnScreens() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        click(host.findViewById(CovidHostActivity.CONTAINER), "View history");
        assertTrue(host.launched.get(0) instanceof CovidStatusHistoryFragment);
        View history = host.findViewById(CovidHostActivity.CONTAINER);
        assertNotNull(findText(history, "Not detected"));
        assertNotNull(findText(history, "Symptoms reported"));
        click(history, "Detected");
        assertEquals(Arrays.asList(session.patients.get(0), "epichttp://testresults/detail?isOrderIdEncrypted=0&orderid=ORD-4410", "NORTHSIDE"),
                session.deepLinks.calls("launchActivity").get(0).subList(1, 4));

        host.getSupportFragmentManager().popBackStackImmediate();
        click(host.findViewById(CovidHostActivity.CONTAINER), "Complete screening");
        assertEquals("epichttp://questionnaire?id=COVID-SCREEN", shadowOf(host).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG decoding, so that the code can be read back
    public void qrCodesScreenShowsTheBarcodesOfTheRecord() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        host.findViewById(R.id.wp_covid_status_scan_qr_codes).performClick();
        assertTrue(host.launched.get(0) instanceof CovidBarcodeDisplayFragment);
        ViewGroup vaccineCodes = host.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        await(() -> vaccineCodes.getChildCount() == 1);
        ImageView code = vaccineCodes.getChildAt(0).findViewById(R.id.wp_covid_barcode_image);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(scanned, scanned.startsWith("shc:/"));
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.covid_qr_display_test_result_barcode_container)).getChildCount());
        assertNotNull(findText(host.findViewById(CovidHostActivity.CONTAINER), "Show these QR codes to be scanned."));
        // the test result comes from an external organization, the vaccinations don't
        assertEquals(View.VISIBLE, host.findViewById(R.id.covid_qr_display_external_test_icon).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.covid_qr_display_external_vacc_icon).getVisibility());
    }

    @Test
    public void pdfDownloadPollsUntilTheRecordIsReadyThenOpensIt() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        host.findViewById(R.id.wp_covid_status_export).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> !session.deepLinks.calls("launchActivity").isEmpty());
        String link = (String) session.deepLinks.calls("launchActivity").get(0).get(2);
        assertTrue(link, link.matches("epichttp://attachment\\?dcsExt=PDF&dcsId=DCS-WPR-1001-\\d+"));
        assertEquals(View.GONE, host.findViewById(R.id.wp_covid_status_loading_frame).getVisibility());
    }

    @Test
    public void walletExportSharesTheSelectedHealthCards() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        host.findViewById(R.id.wp_covid_status_export).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(host.launched.get(0) instanceof CovidWalletSelectionFragment);
        click(host.findViewById(CovidHostActivity.CONTAINER), "Next");
        click(host.findViewById(CovidHostActivity.CONTAINER), "Next");
        assertNotNull(findText(host.findViewById(CovidHostActivity.CONTAINER), "Choose the records to export."));
        click(host.findViewById(CovidHostActivity.CONTAINER), "Export");

        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/smart-health-card", share.getType());
        File file = new File(host.getExternalFilesDir(null), "mycharttemp/HealthWalletExport.smart-health-card");
        JsonObject cards = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(2, cards.getAsJsonArray("verifiableCredential").size());
    }

    @Test
    public void quickAccessSwitchAsksBeforeHidingTheHomeShortcut() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);
        SwitchCompat toggle = host.findViewById(R.id.wp_covid_status_quick_access_toggle);
        assertTrue(toggle.isChecked());

        host.findViewById(R.id.wp_covid_status_quick_access_container).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> !toggle.isChecked());
        assertEquals(1, session.homePage.calls("notifyReloadMenu").size());

        CovidHostActivity reopened = openStatus(session, 0);
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.wp_covid_status_quick_access_toggle)).isChecked());
    }

    @Test
    public void loadErrorShowsAndIsClearedByAReload() throws Exception {
        CovidTestSession session = new CovidTestSession();
        session.patients.get(0).url = StubServer.baseUrl() + "/Elsewhere/";
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        CovidStatusFragment fragment = CovidStatusFragment.newInstance(session.patient(0), null);
        host.show(fragment);
        View error = host.findViewById(R.id.wp_covid_status_errortext);
        await(() -> error.getVisibility() == View.VISIBLE);

        session.patients.get(0).url = null;
        fragment.onActivityResult(767, 0, null);
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null);
        assertEquals(View.GONE, error.getVisibility());
    }
}
