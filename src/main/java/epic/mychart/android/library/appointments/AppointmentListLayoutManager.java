package epic.mychart.android.library.appointments;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Lays the appointment list out top to bottom.
 */
public class AppointmentListLayoutManager extends LinearLayoutManager {
    public AppointmentListLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
