package epic.mychart.android.library.healthsummary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.utilities.AppSession;

/**
 * A tab of the health summary: the current patient's portal page of the tab's mode.
 */
public abstract class HealthSummaryFragment extends Fragment {

    /** The portal page the tab shows. */
    abstract String getMode();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        PatientContext patientContext = AppSession.getPatientContext();
        if (savedInstanceState == null && patientContext != null) {
            getChildFragmentManager().beginTransaction().replace(view.getId(), MyChartWebViewFragment.newInstance(
                    new MyChartWebArgs(patientContext, patientContext, getMode(), null), null, null,
                    MyChartWebViewFragment.ButtonStyle.NONE)).commit();
        }
    }
}
