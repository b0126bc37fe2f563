package epic.mychart.android.library.healthsummary;

/**
 * A health summary tab that loads its list again when the patient's data changed.
 */
interface RefreshableHealthSummaryFragment {
    /**
     * Loads the list again and shows it in place of the current one.
     */
    void refresh();
}
