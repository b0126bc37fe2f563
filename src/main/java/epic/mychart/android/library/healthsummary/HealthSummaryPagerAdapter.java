/*
 * Supplies the pages of the health summary pager. The constructor keeps only the enabled types, in
 * the order getOrderedValues gives for the layout direction, and each page's fragment comes from
 * its type's makeFragment.
 */
package epic.mychart.android.library.healthsummary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page for each enabled health summary type, in tab order (reversed for right-to-left).
 */
class HealthSummaryPagerAdapter extends FragmentPagerAdapter {
    private final List<HealthSummaryType> types = new ArrayList<>();

    HealthSummaryPagerAdapter(FragmentManager fragmentManager, boolean rightToLeft) {
        // With this behavior only the page on screen is resumed, and the other pages stop at
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        for (HealthSummaryType type : HealthSummaryType.getOrderedValues(rightToLeft)) {
            if (type.isEnabled()) {
                types.add(type);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the filtered list, so page 0 is the first enabled type, which may
        // not be the first type overall.
        return types.get(position).makeFragment();
    }

    @Override
    public int getCount() {
        return types.size();
    }
}
