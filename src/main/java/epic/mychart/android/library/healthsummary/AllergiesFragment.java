/*
 * Fills the shared health summary list with allergies. It names the allergies service and the
 * Allergy element to read, and supplies the empty message. It uses the reaction as each row's
 * second line, which the base hides when the reaction is null or empty.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * The health summary tab of the patient's allergies.
 */
public class AllergiesFragment extends HealthSummaryFragment<Allergy> {

    @Override
    String getService() {
        return "allergies";
    }

    @Override
    String getItemTag() {
        return "Allergy";
    }

    @Override
    Class<Allergy> getItemClass() {
        return Allergy.class;
    }

    @Override
    int getEmptyMessage() {
        return R.string.wp_healthsummary_noallergies;
    }

    @Override
    String getDetail(Context context, Allergy item) {
        return item.getReaction();
    }
}
