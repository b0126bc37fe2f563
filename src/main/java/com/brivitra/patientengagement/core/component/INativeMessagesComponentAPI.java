/*
 * Declares one call that builds an Intent for writing a message to a given provider on a patient's
 * behalf; the provider type comes from IMessagingComponentAPI.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The library's message composer.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {
    Intent getNativeProviderMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider messageProvider);
}
