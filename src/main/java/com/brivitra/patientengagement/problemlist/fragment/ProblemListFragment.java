/*
 * Shows the problems of one hospital stay. newInstance stores the encounter context and title in
 * the arguments. onCreateView builds the list and adapter, then starts a request for the
 * encounter's problems. On success the request hides the spinner and fills the adapter; on failure
 * it shows the empty message and hands the failure to the host. The title is pushed to the host in
 * onResume, so it is set again each time the fragment returns to the front. The host is the
 * fragment's context when that implements IComponentHost; without one, the title and failures go
 * unreported.
 */
package com.brivitra.patientengagement.problemlist.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.adapter.ProblemListAdapter;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The problems treated in a hospital stay, loaded from the portal.
 */
public class ProblemListFragment extends Fragment {
    private static final String KEY_ENCOUNTER_CONTEXT = "ProblemListFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_TITLE = "ProblemListFragment.KEY_TITLE";

    /**
     * The Gson target for the response body, whose Problems array fills the list.
     */
    static class ProblemsResponse {
        @SerializedName("Problems")
        List<ProblemItem> problems;
    }

    public static ProblemListFragment newInstance(EncounterContext encounterContext, String title) {
        ProblemListFragment fragment = new ProblemListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    private IComponentHost getComponentHost() {
        // Looked up on each call rather than stored; after detach getContext() is null, so this
        // returns null.
        return getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_problemlist_fragment, container, false);
        EncounterContext encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        RecyclerView list = view.findViewById(R.id.wp_problemlist_recyclerview);
        TextView empty = view.findViewById(R.id.wp_problemlist_empty);
        View loading = view.findViewById(R.id.wp_problemlist_loading);
        // The host and this fragment are passed to the adapter along with the organization's
        // theme.
        ProblemListAdapter adapter = new ProblemListAdapter(requireContext(), encounterContext, null,
                encounterContext.getOrganization().getTheme(), getComponentHost(), this);
        list.setAdapter(adapter);
        // The request starts every time the view is created, including when the fragment returns
        // from the back stack.
        WebService.forContext(encounterContext, "_2019", "{PatientIndex}/ProblemList/GetProblems", ProblemsResponse.class)
                .addParameter("CSN", encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier())
                .setCompleteListener(response -> {
                    // The spinner is hidden even when the fragment has since detached.
                    loading.setVisibility(View.GONE);
                    // After detach getContext() is null and setProblems needs a context, so the
                    // adapter is left as it was.
                    if (getContext() != null) {
                        adapter.setProblems(getContext(), response.problems);
                        adapter.notifyDataSetChanged();
                        // The empty message shows whenever the adapter ends with zero rows, for
                        // example when the stay has no problems.
                        empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                })
                .setErrorListener(failure -> {
                    loading.setVisibility(View.GONE);
                    // On failure the list stays empty and the empty message takes its place.
                    empty.setVisibility(View.VISIBLE);
                    if (getComponentHost() != null) {
                        getComponentHost().handleWebServiceTaskFailed(failure);
                    }
                })
                .run();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getComponentHost() != null) {
            // The title comes from the arguments, so it survives recreation.
            getComponentHost().setComponentTitle(getArguments().getString(KEY_TITLE));
        }
    }
}
