package epic.mychart.android.library.healthsummary;

/**
 * The health summary tab of the patient's health issues.
 */
public class HealthIssuesFragment extends HealthSummaryFragment {

    @Override
    String getMode() {
        return "healthissues";
    }
}
