/*
 * Keeps one LiveData of the loaded status across configuration changes and runs the status fetch.
 * getStatus creates the LiveData and starts the first load only once. refreshStatus reloads into
 * the same LiveData, and setStatus publishes a value directly. A successful load publishes the
 * status with its failed organizations attached, and a failed load publishes null.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * A Stateful holder for IC data that survives configuration changes and handles webservice calls
 */
public class InfectionControlViewModel extends ViewModel {

    /**
     * Null until the first getStatus call; loadStatus's callbacks and setStatus dereference it, so
     * getStatus must run before refreshStatus or setStatus.
     */
    private MutableLiveData<InfectionControlStatus> statusData;

    private void loadStatus(PatientContext context)
    {
        final WebService<InfectionControlStatus> webService = InfectionControlStatus.fetchStatus(context);
        webService.setCompleteListener(new OnWebServiceCompleteListener<InfectionControlStatus>() {
            @Override
            public void onWebServiceComplete(InfectionControlStatus infectionControlStatus)
            {
                // Attached before setValue so that observers receive a status that already carries
                // the failed organizations.
                infectionControlStatus.setOrganizationInfos(webService.getFailedOrganizations());
                statusData.setValue(infectionControlStatus);
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException e)
            {
                // Publishing null tells observers the load failed; as on the success path,
                // LiveData.setValue must be called on the main thread.
                statusData.setValue(null);
            }
        });
        webService.run();
    }

    public LiveData<InfectionControlStatus> getStatus(PatientContext context) {
        if (statusData == null) {
            statusData = new MutableLiveData<>();
            loadStatus(context);
        }
        return statusData;
    }

    public void setStatus(InfectionControlStatus status)
    {
        statusData.setValue(status);
    }

    public void refreshStatus(PatientContext context)
    {
        loadStatus(context);
    }
}
