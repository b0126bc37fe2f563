package epic.mychart.android.library.telemedicine.vidyo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.telemedicine.InitVideoResponse;

/**
 * The video visit screen. The video engine is a stand-in here: the screen shows the session and
 * a button that ends it.
 */
public class VidyoVisitActivity extends MyChartActivity {
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.telemedicine.vidyo.appointment";
    private static final String EXTRA_SESSION = "epic.mychart.android.library.telemedicine.vidyo.session";

    public static Intent createIntent(Context context, Appointment appointment, InitVideoResponse response) {
        // Only the session id is taken from the response. The appointment travels as a Parcelable
        // extra.
        return new Intent(context, VidyoVisitActivity.class).putExtra(EXTRA_APPOINTMENT, appointment)
                .putExtra(EXTRA_SESSION, response.getSessionId());
    }

    /** The engine runs on 64-bit ARM and x86 devices. */
    public static boolean isDeviceSupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            // Any ABI the device supports counts, not only the primary one, so a 64-bit-capable
            // device is accepted.
            if (abi.equals("arm64-v8a") || abi.equals("x86_64")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_video_visit);
        Appointment appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        TextView title = findViewById(R.id.wp_video_visit_title);
        // A missing appointment leaves the title empty instead of failing here.
        title.setText(appointment == null ? null : appointment.getVisitTypeText(this));
        // Without any camera the screen still opens, but the status says the camera is missing.
        boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        ((TextView) findViewById(R.id.wp_video_visit_status)).setText(hasCamera ? R.string.wp_appointment_video_section_started
                : R.string.wp_appointment_video_missing_camera);
        Button end = findViewById(R.id.wp_video_visit_end);
        // Ending the visit ends its video session on the server; an error is returned as the result.
        end.setOnClickListener(v -> TelemedicineUtil.endVideoVisit(appointment, getIntent().getStringExtra(EXTRA_SESSION),
                new TelemedicineUtil.EndVideoListener() {
                    @Override
                    public void onFailure(HttpResponse error) {
                        // The result code is RESULT_OK even on failure. The failure shows only as
                        // this extra, which holds the HTTP status code as text.
                        setResult(RESULT_OK, new Intent().putExtra("vidyo_result_error_key", String.valueOf(error.getStatusCode())));
                        finish();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // No extra is set on success, so the missing error key is what marks a
                        // clean end.
                        setResult(RESULT_OK);
                        finish();
                    }
                }));
    }
}
