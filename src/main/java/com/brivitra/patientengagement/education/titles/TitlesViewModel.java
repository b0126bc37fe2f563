/*
 * Loads education titles through a portal POST and publishes them in one LiveData shared by every
 * call; failures go to a separate listener.
 */
package com.brivitra.patientengagement.education.titles;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.model.EducationTitleList;

/**
 * Loads the patient's education titles, or those of a hospital stay, from the portal; each call
 * refreshes the LiveData it returns.
 */
public class TitlesViewModel extends ViewModel {
    /**
     * WebService.forContext appends this straight onto the base URL and PATH after it, filling in
     * {PatientIndex}.
     */
    private static final String VERSION = "_2019";
    private static final String PATH = "{PatientIndex}/Education/GetTitles";

    /** Hears that the titles could not be loaded. */
    public interface Listener {
        void onTitlesFailed(WebServiceFailedException failure);
    }

    private final MutableLiveData<EducationTitleList> titles = new MutableLiveData<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public LiveData<EducationTitleList> getTitles(EncounterContext encounterContext) {
        // An encounter with no identifier sends a null CSN, the same as the patient-wide call.
        return load(encounterContext, encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier());
    }

    public LiveData<EducationTitleList> getTitles(PatientContext patientContext) {
        return load(patientContext, null);
    }

    private LiveData<EducationTitleList> load(PatientContext patientContext, String csn) {
        // The complete listener runs on the main thread, which setValue needs; overlapping loads
        // each set the value, so the one that finishes last wins, and a failure leaves the
        // previous titles in place.
        WebService.forContext(patientContext, VERSION, PATH, EducationTitleList.class)
                .addParameter("CSN", csn)
                .setCompleteListener(titles::setValue)
                .setErrorListener(failure -> {
                    if (listener != null) {
                        listener.onTitlesFailed(failure);
                    }
                })
                .run();
        // Returned at once, before the answer; observers get the titles when the call completes.
        return titles;
    }
}
