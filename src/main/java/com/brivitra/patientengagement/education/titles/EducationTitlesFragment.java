/*
 * Shows the education titles for one patient or one encounter, chosen by which context the factory
 * method stored in the arguments. onCreate reads those arguments, onCreateView builds the list
 * with a loading indicator and starts loadTitles, which observes title data from a view model
 * scoped to the hosting activity. Incoming data goes through showTitles, which fills the adapter
 * and switches between list and empty message; failures arrive through onTitlesFailed. A tapped
 * title is launched as a drill-down through the host, which onAttach requires to be an
 * IComponentHost.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.launch.TitleLaunchFactory;
import com.brivitra.patientengagement.education.model.EducationTitle;
import com.brivitra.patientengagement.education.model.EducationTitleList;

/**
 * Controller for the list of education titles.
 */
public class EducationTitlesFragment extends Fragment implements
        EducationTitlesAdapter.TitleClickListener, Observer<EducationTitleList>,
        TitlesViewModel.Listener {

    /**
     * Argument keys are prefixed with the class name so they stay distinct inside the shared
     * Bundle.
     */
    private static final String KEY_PATIENT_CONTEXT = "EducationTitlesFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "EducationTitlesFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "EducationTitlesFragment.KEY_ACTIVITY_TITLE";

    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private String activityTitle;

    private EducationTitlesAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    private View loadingView;

    private IComponentHost host;

    /**
     * Encounter variant; titles loaded this way are shown in completed and in-progress sections.
     */
    public static EducationTitlesFragment newInstance(EncounterContext context,
            String activityTitle) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        arguments.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Patient variant; titles are shown as one list without sections.
     */
    public static EducationTitlesFragment newInstance(PatientContext context, String activityTitle) {
        EducationTitlesFragment fragment = new EducationTitlesFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, context);
        arguments.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Encounter context is checked before patient context, the same order onTitleSelected uses
     * when launching a title.
     */
    private void loadTitles() {
        if (getActivity() == null) {
            return;
        }

        // The view model is obtained from the activity, not the fragment, so it is shared with the
        // activity and outlives a recreated fragment view.
        TitlesViewModel viewModel = ViewModelProviders.of(getActivity()).get(TitlesViewModel.class);
        viewModel.setListener(this);

        LiveData<EducationTitleList> titlesLiveData = null;
        if (encounterContext != null) {
            titlesLiveData = viewModel.getTitles(encounterContext);
        } else if (patientContext != null) {
            titlesLiveData = viewModel.getTitles(patientContext);
        }

        if (titlesLiveData != null) {
            // Observing with the fragment as lifecycle owner ties delivery to the fragment's
            // lifecycle and removes the observer when it is destroyed.
            titlesLiveData.observe(this, this);

            // fetching might have completed before we added an observer, so show the
            // current value explicitly.
            if (titlesLiveData.getValue() != null) {
                // If the observer also delivers this value, showTitles simply rebuilds the same
                // rows again.
                showTitles(titlesLiveData.getValue());
            }
        }
    }

    /**
     * Returns null when no organization is set, in which case the background stays unbranded and
     * the adapter gets a null theme.
     */
    private IPETheme getTheme() {
        OrganizationContext orgContext = ContextProvider.get().getContext();
        if (orgContext != null && orgContext.getOrganization() != null) {
            return orgContext.getOrganization().getTheme();
        }
        return null;
    }

    //region TitlesView

    private void showTitles(EducationTitleList titles) {

        if (adapter != null) {
            // Sections are enabled only when an encounter context is present.
            adapter.setTitles(titles.getTitles(), encounterContext != null);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The empty message and the list are toggled together so exactly one of them is visible
        // after data arrives.
        if (emptyView != null && recyclerView != null) {
            if (titles.getTitles() == null || titles.getTitles().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTitle() {
        if (host != null) {
            // The host's component title is preferred, with the activity title used only when no
            // host is attached.
            host.setComponentTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }
    //endregion

    //region Fragment override methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        } else {
            // Attaching to a context that is not an IComponentHost fails immediately instead of
            // failing later on title launch.
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only one of the two contexts is normally present, since each factory method stores
            // just one; the other stays null.
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.wp_education_titles_fragment, container, false);
        IPETheme theme = getTheme();
        if (theme != null) {
            rootView.setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.wp_education_titles_recyclerview);
        adapter = new EducationTitlesAdapter(this, theme);
        recyclerView.setAdapter(adapter);
        // The list starts hidden and the loading view shown until showTitles or onTitlesFailed
        // changes them.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        emptyView = (TextView) rootView
                .findViewById(R.id.wp_education_titles_emptylist_textview);

        loadingView = rootView.findViewById(R.id.wp_education_titles_loading);
        loadingView.setVisibility(View.VISIBLE);

        // Loading starts only after all views exist, because a value already cached in the view
        // model is shown synchronously.
        loadTitles();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume so the title is restored when returning from a drilled-down title.
        updateTitle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so failure handling and title updates fall back to the activity after detaching.
        host = null;
    }

    //endregion

    //region TitleClickListener overrides
    @Override
    public void onTitleSelected(EducationTitle title) {
        TitleLaunchFactory launcher = null;
        if (encounterContext != null) {
            launcher = TitleLaunchFactory.create(title, encounterContext, activityTitle);
        } else if (patientContext != null) {
            launcher = TitleLaunchFactory.create(title, patientContext, activityTitle);
        }
        if (launcher != null) {
            host.launchComponentFragment(launcher, NavigationType.DRILLDOWN);
        }
    }
    //endregion

    //region TitlesViewModel listener overrides

    @Override
    public void onTitlesFailed(WebServiceFailedException failure) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The empty message appears only when no list is already visible, so a failed refresh
        // keeps titles shown earlier.
        if (emptyView != null && recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The host may handle the failure itself; only when it is absent or returns false is a
        // generic toast shown.
        if (host == null || !host.handleWebServiceTaskFailed(failure)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onChanged(EducationTitleList educationTitles) {
        // Null values from the live data are ignored so the loading state is kept.
        if (educationTitles != null) {
            showTitles(educationTitles);
        }
    }
    //endregion

}
