/*
 * Drives the video visit from the visit details screen under Robolectric. setUp signs in, then
 * makes the device report a camera, a microphone, a 64-bit ARM ABI and a loaded video engine. Each
 * test opens one visit's details through openDetails, taps the start-video button and checks which
 * screen the details screen starts next. The first test answers the permission request by hand and
 * then ends the visit from the video screen. The second grants the permissions up front and
 * expects the waiting room instead.
 */
package epic.mychart.android.library.appointments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;

import java.lang.reflect.Field;

import static epic.mychart.android.library.appointments.AppointmentTestSupport.launch;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.string;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video visit from the details: permissions, hardware, provider status and waiting room, then
 * the video screen, whose engine is the stand-in screen, started and ended with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {
    /**
     * The Robolectric application; the tests change its package manager features and permissions
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Sign-in comes first because every test opens visit details, which need a signed-in
        // session.
        AppointmentTestSupport.signIn();
        // a device with camera and microphone whose native video engine loaded
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Build.SUPPORTED_ABIS is final, so ReflectionHelpers writes it; the device then reports
        // only the one 64-bit ARM entry.
        ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        // The private static flag videoSupported on MyChartManager is set by reflection; with null
        // as the target, Field.set writes the static field.
        Field loaded = MyChartManager.class.getDeclaredField("videoSupported");
        loaded.setAccessible(true);
        loaded.set(null, true);
    }

    /**
     * Opens one visit's details and returns only after await sees the start-video button visible,
     * so callers can tap it straight away.
     */
    private Activity openDetails(String csn) throws Exception {
        // The library builds the intent from its epichttp link, and launch loads the activity
        // class named in the intent's component.
        Activity screen = launch(WPAPIActivity.makeIntentForActivity("epichttp://visitdetails?csn=" + csn, app));
        LibraryTestSupport.await(() -> screen.findViewById(R.id.wp_start_video_button).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void theVideoVisitStartsAfterPermissionsAndEndsItsSession() throws Exception {
        Activity screen = openDetails("2002");
        screen.findViewById(R.id.wp_start_video_button).performClick();
        // the permissions are asked for; the user allows them
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        // Robolectric shows no system dialog, so the grant is made on the shadow application. The
        // result is then delivered by hand, with the request code the screen used and three
        // granted results in the same order as the names.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The video screen may be started after the permission result returns, so the test waits
        // for a recorded start; peek leaves it in place for the get below.
        LibraryTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the start, and the permission request was already taken
        // off above, so this is the start that followed it.
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VidyoVisitActivity.class.getName(), video.getComponent().getClassName());

        // The video screen is built from that intent. Tapping its end button must finish it
        // without a result intent.
        Activity visit = launch(video);
        tap(visit.findViewById(android.R.id.content), string(R.string.wp_appointment_video_end));
        LibraryTestSupport.await(visit::isFinishing);
        assertNull(shadowOf(visit).getResultIntent());
    }

    @Test
    public void aVisitWhoseProviderIsNotReadyOpensTheWaitingRoom() throws Exception {
        // Granting beforehand means no permission request comes first, so the first recorded start
        // is expected to be the next screen itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test expects this visit to lead to the waiting room rather than the video screen.
        Activity screen = openDetails("2007");
        screen.findViewById(R.id.wp_start_video_button).performClick();

        LibraryTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent waitingRoom = shadowOf(screen).getNextStartedActivity();
        assertNotNull(waitingRoom);
        assertEquals(TelehealthWaitingRoomActivity.class.getName(), waitingRoom.getComponent().getClassName());
    }
}
