package epic.mychart.android.library.api.general;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The library as started by an app its owner submits itself: such an app subclasses this
 * instead of using {@link MyChartManager} directly.
 */
public class WPAPIMyChartLibrary extends MyChartManager {
}
