/*
 * Loads the care team or a stay's treatment team through WebService requests built from a context,
 * the VERSION suffix and a path. On success the response becomes a ProviderListModel that is set
 * on the matching LiveData; on failure the listener gets onProvidersLoadFailed. Each load returns
 * the same LiveData object, so observers see every later load. Only loadCareTeam records failed
 * organizations for getH2GErrors. updateProviderStatus sends the new status and, once the server
 * accepts it, updates the provider in memory and calls the listener.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.careteam.model.CareTeamStatus;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a patient's care team (their providers) or the treatment team of a hospital stay from the
 * portal, and hides or shows providers. Each load refreshes the model its LiveData holds.
 */
public class ProviderListViewModel extends ViewModel {
    /**
     * Passed to every WebService.forContext call here, next to the request path.
     */
    private static final String VERSION = "_2019";

    /** Hears how loads and provider status changes went. */
    public interface UpdateStatusListener {
        void onProviderStatusUpdated();

        void onProvidersLoadFailed(WebServiceFailedException exception);

        void onProviderStatusUpdateFailed();
    }

    /**
     * Gson target for the care team reply; only the Providers array is read.
     */
    static class CareTeamResponse {
        @SerializedName("Providers")
        CareTeamProvider[] providers;
    }

    /**
     * Gson target for the treatment team reply; only the Members array is read.
     */
    static class EncounterProvidersResponse {
        @SerializedName("Members")
        EncounterProviderItem[] members;
    }

    private final MutableLiveData<ProviderListModel> careTeam = new MutableLiveData<>();
    private final MutableLiveData<ProviderListModel> encounterProviders = new MutableLiveData<>();
    /**
     * Replaced after each successful care team load; it is an empty list until then.
     */
    private List<PEOrganizationInfo> h2gErrors = new ArrayList<>();

    public LiveData<ProviderListModel> loadCareTeam(final Context context, PatientContext patientContext, final UpdateStatusListener listener) {
        // The callback captures the application context rather than the one passed in, so a
        // request still running does not keep the caller's context.
        final Context appContext = context.getApplicationContext();
        // Kept in a variable because the complete listener reads the failed organizations from
        // this same service.
        final WebService<CareTeamResponse> service = WebService.forContext(patientContext, VERSION, "{PatientIndex}/CareTeam/GetCareTeam", CareTeamResponse.class);
        service.setCompleteListener(response -> {
            h2gErrors = service.getFailedOrganizations();
            // A null response or a missing Providers array still yields a model, built from an
            // empty array, so observers always get a value on success.
            careTeam.setValue(new ProviderListModel(appContext, response == null || response.providers == null ? new CareTeamProvider[0] : response.providers));
        }).setErrorListener(listener::onProvidersLoadFailed).run();
        // Returned before the request completes; its value changes only when the complete listener
        // calls setValue.
        return careTeam;
    }

    public LiveData<ProviderListModel> loadEncounterProviders(final Context context, EncounterContext encounterContext, final UpdateStatusListener listener) {
        final Context appContext = context.getApplicationContext();
        // CSN is sent as null when the context has no encounter. Failed organizations are not read
        // here, so getH2GErrors keeps the last care team result.
        WebService.forContext(encounterContext, VERSION, "{PatientIndex}/CareTeam/GetEncounterProviders", EncounterProvidersResponse.class)
                .addParameter("CSN", encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier())
                .setCompleteListener(response -> encounterProviders.setValue(new ProviderListModel(appContext,
                        response == null || response.members == null ? new EncounterProviderItem[0] : response.members)))
                .setErrorListener(listener::onProvidersLoadFailed)
                .run();
        return encounterProviders;
    }

    /** The linked organizations the care team could not be had from. */
    public List<PEOrganizationInfo> getH2GErrors() {
        // Returns the stored list itself, not a copy.
        return h2gErrors;
    }

    /** Hides the provider from the care team, or shows them again. */
    public void updateProviderStatus(PatientContext patientContext, final CareTeamProvider provider, final boolean hide, final UpdateStatusListener listener) {
        // Hiding sends Hidden (value 1); showing again sends NoStatus (value 0).
        final CareTeamStatus status = hide ? CareTeamStatus.Hidden : CareTeamStatus.NoStatus;
        // Void.class because no reply body is used. The provider is changed in memory only after
        // the server succeeds, so a failed call leaves its status as it was.
        WebService.forContext(patientContext, VERSION, "{PatientIndex}/CareTeam/UpdateProviderStatus", Void.class)
                .addParameter("ProviderID", provider.getProviderID())
                .addParameter("Status", status.getValue())
                .setCompleteListener(response -> {
                    // Set before the listener runs, so the listener already sees the new status.
                    provider.setCareTeamStatus(status);
                    listener.onProviderStatusUpdated();
                })
                .setErrorListener(error -> listener.onProviderStatusUpdateFailed())
                .run();
    }
}
