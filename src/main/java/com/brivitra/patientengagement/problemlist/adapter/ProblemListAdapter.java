package com.brivitra.patientengagement.problemlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;
import com.brivitra.patientengagement.problemlist.viewholder.ProblemCellViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.ProblemViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recycler view adapter for adapting the problem item view models to the problem list ui.
 */
public class ProblemListAdapter extends RecyclerView.Adapter<ProblemViewHolder> {

    private List<ProblemItem> otherProblems;
    private ProblemItem principalProblem;
    private List<Object> items = new ArrayList<>();
    private final IPETheme theme;
    private Fragment fragment;
    private IComponentHost host;
    private EncounterContext encounterContext;

    /**
     * Create a ProblemListAdapter.
     *
     * @param context          The context for accessing resources.
     * @param encounterContext The encounter context.
     * @param problems         The list of problems to display.
     * @param theme            The theme used to style section headers.
     * @param host             The host for launching components.
     * @param fragment         The fragment passed on to the problem view holders.
     */
    public ProblemListAdapter(@NonNull Context context, @NonNull EncounterContext encounterContext,
                              @Nullable List<ProblemItem> problems, @NonNull IPETheme theme,
                              @Nullable IComponentHost host, @Nullable Fragment fragment) {
        this.theme = theme;
        this.fragment = fragment;
        this.host = host;
        this.encounterContext = encounterContext;
        setProblems(context, problems);
    }

    /**
     * @param context The context for accessing resources.
     * @param type    The type of header.
     * @return The title text of the header.
     */
    private String getHeaderTitle(@NonNull Context context, @NonNull HeaderType type) {
        String title;
        switch (type) {
            case PRINCIPAL_PROBLEM:
                // For a proxy viewing another patient, the header names that patient by nickname;
                // without a patient it falls back to the plain title.
                if (encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
                    title = StringUtils.getBidiStringFromResources(
                            context,
                            R.string.wp_problem_list_header_title_principal_problem_proxy,
                            encounterContext.getPatient().getNickname());
                } else {
                    title = context.getString(R.string.wp_problem_list_header_title_principal_problem);
                }
                break;
            case OTHER_PROBLEMS:
                title = context.getString(R.string.wp_problem_list_header_title_other_problems);
                break;
            case ONLY_OTHER_PROBLEMS:
                title = context.getString(R.string.wp_problem_list_header_title_only_other_problems);
                break;
            default:
                title = "";
        }
        // Right-to-left layouts keep the title as is; others get an upper-cased header.
        // toUpperCase uses the default locale.
        if (context.getResources() != null
                && context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
            return title;
        }
        return title.toUpperCase();
    }

    /**
     * Splits the list of problems into a single principal problem and a list of other problems.
     *
     * @param problems The list of problems to be split.
     */
    private void splitProblems(@Nullable List<ProblemItem> problems) {
        // On null input the fields keep their previous values, so a later setProblems(null)
        // rebuilds items from the old problems.
        if (problems == null) {
            return;
        }

        // A new list starts without a principal problem; one marked in it replaces the old.
        principalProblem = null;
        ArrayList<ProblemItem> otherProblems = new ArrayList<>();

        for (ProblemItem problem : problems) {
            // If several items are marked principal, the last one wins, and the earlier ones are
            // dropped from both principalProblem and otherProblems.
            if (problem.isPrincipalProblem()) {
                principalProblem = problem;
            } else {
                otherProblems.add(problem);
            }
        }

        sortProblems(otherProblems);
        this.otherProblems = otherProblems;
    }

    /**
     * Sorts the given list of problems by name.
     *
     * @param problems The list of problems to be sorted.
     */
    private void sortProblems(@NonNull List<ProblemItem> problems) {
        Collections.sort(problems, new Comparator<ProblemItem>() {
            @Override
            public int compare(ProblemItem lhs, ProblemItem rhs) {
                // Plain String.compareTo, so ordering is case-sensitive and by code unit; a null
                // name throws NullPointerException here.
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    @Override
    @NonNull
    public ProblemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ProblemViewHolder viewHolder;

        if (ViewType.fromInt(viewType) == ViewType.SECTION_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.wp_problemlist_encounterspecificproblem_sectionheader,
                    parent, false);

            viewHolder = new SectionHeaderViewHolder(view, theme, parent.getContext());
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.wp_problemlist_encounterspecificproblem_cell,
                    parent, false);

            viewHolder = new ProblemCellViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Set the problems list in the adapter.
     *
     * @param context  The context for accessing resources.
     * @param problems The list of problems.
     */
    public void setProblems(@NonNull Context context, @Nullable List<ProblemItem> problems) {
        // Without a context or encounter context, items are left unchanged rather than cleared.
        if (context == null || null == encounterContext) {
            return;
        }

        // Split the list of problems into a principal problem and the other problems.
        splitProblems(problems);

        // Item order defines the positions assumed by getItemViewType: [principal header,
        // principal, other header, others...] or [only-others header, others...]. Headers are
        // stored as String and problems as ProblemItem, and onBindViewHolder tells them apart by
        // type.
        items = new ArrayList<>();
        if (null != principalProblem) {
            items.add(getHeaderTitle(context, HeaderType.PRINCIPAL_PROBLEM));
            items.add(principalProblem);
            // The second header is added only when there are other problems, so with a principal
            // problem and no others the list is just two items and position 2 never exists.
            if (null != otherProblems && !otherProblems.isEmpty()) {
                items.add(getHeaderTitle(context, HeaderType.OTHER_PROBLEMS));
            }
        } else if (null != otherProblems && !otherProblems.isEmpty()) {
            items.add(getHeaderTitle(context, HeaderType.ONLY_OTHER_PROBLEMS));
        }

        if (null != otherProblems) {
            items.addAll(otherProblems);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemViewHolder holder, int position) {
        // Guards against binding when nothing is loaded; normally getItemCount returns 0 so this
        // is not reached.
        if (items.isEmpty()) {
            return;
        }

        String title = "";
        Object item = items.get(position);

        if (item instanceof String) {
            title = (String) item;
        } else if (item instanceof ProblemItem) {
            ProblemItem problem = (ProblemItem) item;
            title = problem.getName();

            // Education is bound only for problems with an education source; holders are recycled,
            // so a holder that bound education earlier keeps it for a problem without one unless
            // bindEducation or setTitle resets it.
            if (problem.hasEducationSource()) {
                // If this item has education data, sets it to the view holder.

                holder.bindEducation(problem, host, encounterContext, fragment);
            }
        }

        holder.setTitle(title);

        // Position 2 holds the other-problems header when a principal problem is shown.
        if (position == 2 && principalProblem != null && holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).configureAsSecondaryHeader();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ViewType viewType;

        // Headers always sit at position 0 and, when a principal problem exists, at position 2
        // (header, principal, header, others...). With no principal problem only position 0 is a
        // header. This must match the item order built in setProblems, or a header string would
        // bind to a cell holder.
        if (position == 0 || (position == 2 && principalProblem != null)) {
            viewType = ViewType.SECTION_HEADER;
        } else {
            viewType = ViewType.PROBLEM_CARD_CELL;
        }

        return viewType.value;
    }

    /**
     * The int values are what RecyclerView receives as view types and must stay distinct.
     */
    private enum ViewType {
        SECTION_HEADER(1), PROBLEM_CARD_CELL(2);

        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        /**
         * Reverses the value mapping; any other view type is a programming error and throws.
         */
        public static ViewType fromInt(int viewType) {
            switch (viewType) {
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return PROBLEM_CARD_CELL;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    private enum HeaderType {
        PRINCIPAL_PROBLEM,
        OTHER_PROBLEMS,
        ONLY_OTHER_PROBLEMS
    }
}
