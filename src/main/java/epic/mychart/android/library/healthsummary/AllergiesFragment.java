package epic.mychart.android.library.healthsummary;

/**
 * The health summary tab of the patient's allergies.
 */
public class AllergiesFragment extends HealthSummaryFragment {

    @Override
    String getMode() {
        return "allergies";
    }
}
