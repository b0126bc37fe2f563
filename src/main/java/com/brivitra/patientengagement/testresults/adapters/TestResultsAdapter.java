/*
 * Flattens the test result groups into one list of rows and shows each row by its class.
 * updateData rebuilds that list: text before the results, then each group's organization row and
 * results, then a load-more row and text after. The row's class picks the view type, the view type
 * picks the layout, and binding fills the view and sets its click handler. Clicks go to the
 * TestResultsListener, or open a result through the test result detail component. setListener must
 * be called before organization, load-more or errored result rows are clicked, since those
 * handlers call the listener directly.
 */
package com.brivitra.patientengagement.testresults.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;
import com.brivitra.patientengagement.testresults.models.TestResult;
import com.brivitra.patientengagement.testresults.models.TestResultGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the test results list: the organization's text before the results, each
 * organization's results under its name, a row that loads more while more can be had, and the
 * text after the results.
 */
public class TestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType. TEXT and ORGANIZATION share one layout, and
     * LOAD_MORE is also the value stored as the footer row itself.
     */
    private static final int TEXT = 0;
    private static final int ORGANIZATION = 1;
    private static final int RESULT = 2;
    private static final int LOAD_MORE = 3;

    /** A result with the group it is in. */
    private static class ResultRow {
        /**
         * The result shown in the row.
         */
        final TestResult result;
        /**
         * Kept so that opening the result can pass on its group's organization.
         */
        final TestResultGroup group;

        ResultRow(TestResult result, TestResultGroup group) {
            this.result = result;
            this.group = group;
        }
    }

    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final boolean labDetails;
    private final String title;
    /**
     * Holds Strings, TestResultGroups, ResultRows and the boxed LOAD_MORE value, in display order;
     * updateData replaces it and every other method reads it.
     */
    private final List<Object> rows = new ArrayList<>();
    private TestResultsListener listener;

    public TestResultsAdapter(PatientContext patientContext, EncounterContext encounterContext, ArrayList<TestResultGroup> groups,
                              String webServiceUrl, boolean labDetails, String title, boolean encounterMode) {
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.labDetails = labDetails;
        this.title = title;
        // The first build has no text before or after the results and no load-more row.
        updateData(null, null, groups, false, webServiceUrl, encounterMode);
    }

    public void setListener(TestResultsListener listener) {
        this.listener = listener;
    }

    public void updateData(String preText, String postText, List<TestResultGroup> groups, boolean showLoadingFooter, String webServiceUrl,
                           boolean encounterMode) {
        // Rebuilds from scratch each time, so rows from an earlier page don't stay behind. groups
        // must not be null.
        rows.clear();
        if (!StringUtils.isNullOrWhiteSpace(preText)) {
            // Null, empty or whitespace-only text gets no row.
            rows.add(preText);
        }
        for (TestResultGroup group : groups) {
            // Only groups with an organization get a header row, so an organization row bound
            // later always has a non-null organization.
            if (group.getOrganization() != null) {
                rows.add(group);
            }
            if (group.getResults() != null) {
                for (TestResult result : group.getResults()) {
                    // Each result is stored with its group. Example: text "A", one group with an
                    // organization and two results, and a footer gives "A", group, result, result,
                    // LOAD_MORE, which is 5 rows.
                    rows.add(new ResultRow(result, group));
                }
            }
        }
        if (showLoadingFooter) {
            // Boxed as an Integer; getItemViewType maps it to LOAD_MORE because it is none of the
            // other row classes.
            rows.add(LOAD_MORE);
        }
        if (!StringUtils.isNullOrWhiteSpace(postText)) {
            rows.add(postText);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        // Any row that is not a String, a group or a ResultRow counts as the load-more row.
        return row instanceof String ? TEXT : row instanceof TestResultGroup ? ORGANIZATION : row instanceof ResultRow ? RESULT : LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Organization rows use the text layout, whose root must be a TextView because binding
        // casts the item view to one.
        int layout = viewType == RESULT ? R.layout.wp_testresults_result : viewType == LOAD_MORE ? R.layout.wp_testresults_load_more
                : R.layout.wp_testresults_text;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Shows the organization name in the link color.
        if (viewType == ORGANIZATION) {
            ((TextView) view).setTextColor(view.getResources().getColor(R.color.wp_text_link));
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        View view = holder.itemView;
        if (row instanceof String) {
            ((TextView) view).setText((String) row);
        } else if (row instanceof TestResultGroup) {
            TestResultGroup group = (TestResultGroup) row;
            ((TextView) view).setText(group.getOrganization().getOrganizationName());
            // The organization is non-null here, because updateData adds only groups that have
            // one.
            view.setOnClickListener(v -> listener.onOrganizationSelected(group));
        } else if (row instanceof ResultRow) {
            ResultRow result = (ResultRow) row;
            ((TextView) view.findViewById(R.id.wp_testresults_result_name)).setText(result.result.getName());
            ((TextView) view.findViewById(R.id.wp_testresults_result_date)).setText(
                    DateUtil.getDateString(result.result.getDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            // Set both ways because a recycled view may still show the previous result's
            // indicator.
            view.findViewById(R.id.wp_testresults_result_abnormal).setVisibility(result.result.isAbnormal() ? View.VISIBLE : View.GONE);
            view.setOnClickListener(v -> open(v, result));
        } else {
            // The load-more row asks the screen to load the next page or retry after a failure.
            view.setOnClickListener(v -> listener.onRetryRequested());
        }
    }

    /** A result opens in the result detail screen; one that cannot be opened says why. */
    private void open(View view, ResultRow row) {
        // A result with an error message shows the message through the listener and never opens.
        if (!StringUtils.isNullOrWhiteSpace(row.result.getErrorMessage())) {
            listener.onErrorMessage(row.result.getErrorMessage());
            return;
        }
        // The detail component may not be registered; then the lookup gives null and the result
        // doesn't open.
        ITestResultDetailComponentAPI details = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
        // With labDetails off, results without an error do nothing on click.
        if (!labDetails || details == null) {
            return;
        }
        // A group without an organization passes null organization info.
        Intent intent = details.getTestResultDetailIntent(patientContext, encounterContext, view.getContext(), row.result.getId(), row.result.getName(),
                row.group.getOrganization() == null ? null : row.group.getOrganization().getOrganizationInfo(), row.result.getOrderCsn(), title, false);
        // The detail component may return no intent, in which case nothing opens.
        if (intent != null) {
            view.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row, including text and load-more rows.
        return rows.size();
    }
}
