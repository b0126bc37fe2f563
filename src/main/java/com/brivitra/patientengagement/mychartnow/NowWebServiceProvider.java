package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;

/**
 * The portal's Now web services.
 */
public class NowWebServiceProvider {
    private static NowWebServiceProvider instance;

    /**
     * Synchronized so two threads calling it first at the same time cannot each create an
     * instance.
     */
    public static synchronized NowWebServiceProvider getInstance() {
        if (instance == null) {
            instance = new NowWebServiceProvider();
        }
        return instance;
    }

    /**
     * The patient's current encounter and its activities; an unsent request.
     * @param includeWidgets false leaves out the activities shown as widgets
     */
    public IWebService<NowActivityData> getNowActivities(PatientContext patientContext, boolean includeWidgets) {
        // The patient context and its patient must not be null, since the patient's NowContextId
        // is read here.
        return WebService.forContext(patientContext, "_2021", "{PatientIndex}/MyChartNow/GetNowActivities", NowActivityData.class)
                .addParameter("NowContextId", patientContext.getPatient().getNowContextId())
                .addParameter("IncludeWidgets", includeWidgets);
    }
}
