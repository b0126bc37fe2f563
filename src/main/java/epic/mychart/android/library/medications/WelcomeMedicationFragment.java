/*
 * Shows a single padded text view with the medications welcome message, built in code instead of
 * from a layout.
 */
package epic.mychart.android.library.medications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;

/**
 * The medications screen where the web medications list is not available: where to find it.
 */
public class WelcomeMedicationFragment extends Fragment {

    public static WelcomeMedicationFragment newInstance() {
        return new WelcomeMedicationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // The same padding goes on all four sides: the general margin dimension, converted to
        // whole pixels for the device.
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.wp_medications_welcome);
        return text;
    }
}
