/*
 * Fills the shared health summary list with health issues from the healthissues service. Each
 * row's second line is the noted date, formatted as a date and placed into the noted string.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * The health summary tab of the patient's health issues.
 */
public class HealthIssuesFragment extends HealthSummaryFragment<HealthIssue> {

    @Override
    String getService() {
        return "healthissues";
    }

    @Override
    String getItemTag() {
        return "HealthIssue";
    }

    @Override
    Class<HealthIssue> getItemClass() {
        return HealthIssue.class;
    }

    @Override
    int getEmptyMessage() {
        return R.string.wp_healthsummary_nohealthissues;
    }

    @Override
    String getDetail(Context context, HealthIssue item) {
        // With no noted date this returns null, which the base treats as no detail, so the line is
        // hidden.
        return item.getDateNoted() == null ? null : context.getString(R.string.wp_healthsummary_noted,
                DateUtil.formatDate(context, item.getDateNoted(), DateUtil.DateFormatType.DATE));
    }
}
