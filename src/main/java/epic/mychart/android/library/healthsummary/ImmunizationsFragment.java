package epic.mychart.android.library.healthsummary;

/**
 * The health summary tab of the patient's immunizations.
 */
public class ImmunizationsFragment extends HealthSummaryFragment {

    @Override
    String getMode() {
        return "immunizations";
    }
}
