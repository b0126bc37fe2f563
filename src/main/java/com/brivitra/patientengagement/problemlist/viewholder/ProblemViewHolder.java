/*
 * Serves as the base row holder of the problem list. It finds the title view once in its
 * constructor. For a row whose layout has an education link, bindEducation shows the link and
 * makes a tap launch the problem's education through the host as a drill-down.
 */
package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.education.launch.TitleLaunchFactory;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;

/**
 * A row of the problem list: a header or a problem, whose title it shows.
 */
public abstract class ProblemViewHolder extends RecyclerView.ViewHolder {
    private final TextView title;

    /**
     * Package-private, so rows are made only through subclasses in this package, such as
     * ProblemCellViewHolder.
     */
    ProblemViewHolder(View view) {
        super(view);
        // Every row layout needs a view with this id, since setTitle uses it without a null check.
        title = view.findViewById(R.id.wp_problemlist_title);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Shows the link to the problem's education, which opens in the host. */
    public void bindEducation(final ProblemItem problem, final IComponentHost host, final EncounterContext encounterContext, Fragment fragment) {
        View link = itemView.findViewById(R.id.wp_problemlist_education_link);
        // Rows without the link view, or calls with no host, return early and keep the link's
        // visibility as the layout set it.
        if (link == null || host == null) {
            return;
        }
        link.setVisibility(View.VISIBLE);
        // The launch is built at tap time from the problem's education and name and pushed onto
        // the host as a drill-down.
        link.setOnClickListener(v -> host.launchComponentFragment(
                TitleLaunchFactory.create(problem.getEducation(), encounterContext, problem.getName()), NavigationType.DRILLDOWN));
    }
}
