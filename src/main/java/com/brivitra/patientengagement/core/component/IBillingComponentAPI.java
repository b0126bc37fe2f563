/*
 * Gives the billing web screen as a MyChartWebViewFragment, or as the argument Bundle used to
 * build one, each with or without an explicit PatientContext. The Bundle forms also take a data
 * context string and a list of URL Parameters. hasAccessForBilling returns a ComponentAccessResult
 * for a patient.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * The library's billing web pages.
 */
public interface IBillingComponentAPI extends IComponentAPI {
    ComponentAccessResult hasAccessForBilling(PatientContext patientContext);

    MyChartWebViewFragment getBillingFragment(Context context);

    MyChartWebViewFragment getBillingFragment(Context context, PatientContext patientContext);

    Bundle getFragmentArgumentsForBilling(Context context, String dataContext, List<Parameter> webUrlParams);

    Bundle getFragmentArgumentsForBilling(Context context, String dataContext, PatientContext patientContext, List<Parameter> webUrlParams);
}
