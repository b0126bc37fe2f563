/*
 * Pairs each kind of record with the SupportedFeature it needs, and checks that feature against
 * the organization currently held by ContextProvider. The single shared instance keeps no state of
 * its own, so each answer reflects the organization at the moment of the call.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * Tells for which kinds of record the organization offers patient education.
 */
public class InlineEducationContextProvider {

    public enum InlineEducationType {
        /**
         * Education for immunizations depends on the EDUCATION feature.
         */
        IMMUNIZATIONS(SupportedFeature.EDUCATION);

        private final SupportedFeature _feature;

        InlineEducationType(SupportedFeature feature) {
            _feature = feature;
        }
    }

    private static final InlineEducationContextProvider _instance = new InlineEducationContextProvider();

    private InlineEducationContextProvider() {
    }

    public static InlineEducationContextProvider getInlineEducationContextProviderInstance() {
        return _instance;
    }

    /** True when the current organization offers education for this kind of record. */
    public boolean isContextAvailable(InlineEducationType type) {
        // When there is no context or no organization, the answer is false.
        OrganizationContext context = ContextProvider.get().getContext();
        return context != null && context.getOrganization() != null && context.getOrganization().isFeatureAvailable(type._feature);
    }
}
