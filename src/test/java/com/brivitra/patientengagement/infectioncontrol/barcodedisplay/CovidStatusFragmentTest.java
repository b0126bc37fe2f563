/*
 * Tests the COVID status fragment for the signed-in user's own record, opened as the app opens it.
 * It covers the shown record and the home feed refresh, the history and screening links, the QR
 * codes screen with its codes decoded back to text, PDF and wallet export, the quick access
 * switch, and recovery from a load error. openStatus waits for the patient name card, so each test
 * starts with the record loaded. New screens are reached through ComponentHosts.next, and started
 * activities are read from the Robolectric shadow and turned into portal pages by page().
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport;
import com.brivitra.patientengagement.infectioncontrol.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.breakServer;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.broadcasts;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.openStatus;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.page;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusFragmentTest {

    @Before
    public void setUp() throws Exception {
        CovidTestSupport.signIn();
    }

    @Test
    public void statusScreenShowsTheRecordAndRefreshesTheHomeFeed() {
        // The receiver is registered before the screen opens, so the refresh broadcast sent while
        // the record loads is caught. Exactly one is expected.
        List<Intent> feedRefreshes = broadcasts(FeedLiveModel.ACTION_FEED_INVALIDATED);
        ComponentActivity host = openStatus(0);

        View screen = screen(host);
        assertEquals("COVID-19", host.getTitle().toString());
        assertNotNull(findText(screen, "Alex Rivera"));
        assertNotNull(findText(screen, "DOB: Apr 12, 1985"));
        assertNotNull(findText(screen, "Fully vaccinated (2 of 2 doses)"));
        // findText matches by prefix. The trailing newline requires the result line itself to
        // start with these words, with more text after it.
        assertNotNull(findText(screen, "Not detected\n"));
        assertNotNull(findText(screen, "Low risk 3 hours ago"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_scan_qr_codes).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_export).getVisibility());
        assertEquals(1, feedRefreshes.size());
    }

    @Test
    public void historyAndScreeningLinksOpenTheirOwnScreens() {
        ComponentActivity host = openStatus(0);

        click(screen(host), "View history");
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(host)) instanceof CovidStatusHistoryFragment);
        assertNotNull(findText(screen(host), "Not detected"));
        assertNotNull(findText(screen(host), "Symptoms reported"));
        // Tapping a detected result in the history opens the lab detail page for that order and
        // organization.
        click(screen(host), "Detected");
        assertEquals("labdetail?isOrderIdEncrypted=0&orderid=ORD-4410&h2g_org_id=NORTHSIDE", page(shadowOf(host).getNextStartedActivity()));

        // Popping back to the status screen makes its screening link available again.
        host.getSupportFragmentManager().popBackStackImmediate();
        click(screen(host), "Complete screening");
        // The screening questionnaire is started for a result, not as a plain activity.
        assertEquals("questionnaire?id=COVID-SCREEN", page(shadowOf(host).getNextStartedActivityForResult().intent));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG decoding, so that the code can be read back
    public void qrCodesScreenShowsTheBarcodesOfTheRecord() throws Exception {
        ComponentActivity host = openStatus(0);

        host.findViewById(R.id.wp_covid_status_scan_qr_codes).performClick();
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(host)) instanceof CovidBarcodeDisplayFragment);
        ViewGroup vaccineCodes = host.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        // The codes are drawn asynchronously, so the test waits for one vaccination code before
        // reading its image.
        await(() -> vaccineCodes.getChildCount() == 1);
        ImageView code = vaccineCodes.getChildAt(0).findViewById(R.id.wp_covid_barcode_image);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // The image is copied into an ARGB pixel array so the ZXing reader can decode it. Its text
        // must be a health card URI starting with "shc:/".
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(scanned, scanned.startsWith("shc:/"));
        assertEquals(1, ((ViewGroup) host.findViewById(R.id.covid_qr_display_test_result_barcode_container)).getChildCount());
        assertNotNull(findText(screen(host), "Show these QR codes to be scanned."));
        // the test result comes from an external organization, the vaccinations don't
        assertEquals(View.VISIBLE, host.findViewById(R.id.covid_qr_display_external_test_icon).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.covid_qr_display_external_vacc_icon).getVisibility());
    }

    @Test
    public void pdfDownloadPollsUntilTheRecordIsReadyThenOpensIt() {
        ComponentActivity host = openStatus(0);

        host.findViewById(R.id.wp_covid_status_export).performClick();
        // Item 0 of the export dialog is the PDF download. The test waits for the viewer activity,
        // which starts only after the record is ready.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        String link = page(shadowOf(host).getNextStartedActivity());
        // The document id ends in digits that change between runs, so it is matched by pattern.
        assertTrue(link, link.matches("attachment\\?dcsId=DCS-WPR-1001-\\d+&dcsExt=PDF"));
        // The loading frame is hidden again once the download is opened.
        assertEquals(View.GONE, host.findViewById(R.id.wp_covid_status_loading_frame).getVisibility());
    }

    @Test
    public void walletExportSharesTheSelectedHealthCards() throws Exception {
        ComponentActivity host = openStatus(0);

        host.findViewById(R.id.wp_covid_status_export).performClick();
        // Item 1 starts the wallet selection flow. Two Next taps lead to the record choice, and
        // Export shares it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(host)) instanceof CovidWalletSelectionFragment);
        click(screen(host), "Next");
        click(screen(host), "Next");
        assertNotNull(findText(screen(host), "Choose the records to export."));
        click(screen(host), "Export");

        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        // The share intent is wrapped in a chooser. The test reads the inner intent for its type
        // and checks the exported file, which must hold two credentials.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/smart-health-card", share.getType());
        File file = new File(host.getExternalFilesDir(null), "mycharttemp/HealthWalletExport.smart-health-card");
        JsonObject cards = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(2, cards.getAsJsonArray("verifiableCredential").size());
    }

    @Test
    public void quickAccessSwitchAsksBeforeHidingTheHomeShortcut() {
        List<Intent> menuReloads = broadcasts(MenusLiveModel.ACTION_RELOAD);
        ComponentActivity host = openStatus(0);
        SwitchCompat toggle = host.findViewById(R.id.wp_covid_status_quick_access_toggle);
        assertTrue(toggle.isChecked());

        // Turning quick access off asks for confirmation first. The positive button unchecks the
        // switch and reloads the menus once.
        host.findViewById(R.id.wp_covid_status_quick_access_container).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> !toggle.isChecked());
        assertEquals(1, menuReloads.size());

        // Reopening the screen shows that the off setting was kept.
        ComponentActivity reopened = openStatus(0);
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.wp_covid_status_quick_access_toggle)).isChecked());
    }

    @Test
    public void loadErrorShowsAndIsClearedByAReload() {
        // The test points the web service calls at a path with no answer, then starts the fragment
        // directly, because openStatus would wait for a name card that never appears.
        breakServer(true);
        ComponentActivity host = ComponentHosts.start(CovidTestSupport.covid().makeCovidStatusFragment(CovidTestSupport.patient(0), null));
        View error = host.findViewById(R.id.wp_covid_status_errortext);
        await(() -> error.getVisibility() == View.VISIBLE);

        breakServer(false);
        // Restoring the server and delivering an activity result makes the fragment load again.
        // The error text is hidden once the record appears.
        ComponentHosts.fragmentOf(host).onActivityResult(767, 0, null);
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null);
        assertEquals(View.GONE, error.getVisibility());
    }
}
