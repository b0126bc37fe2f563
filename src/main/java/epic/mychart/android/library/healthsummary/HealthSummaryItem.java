package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.IParcelable;

/**
 * A row of a health summary tab, read from the server's list.
 */
public abstract class HealthSummaryItem implements IParcelable {

    /**
     * The row's first line in its tab.
     */
    public abstract String getName();
}
