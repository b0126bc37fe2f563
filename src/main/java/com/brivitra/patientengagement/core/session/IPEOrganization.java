/*
 * Describes the organization a user signs in to: its identity, display names, theme, feature
 * switches and per-organization text looked up by an OrganizationCustomString key, optionally with
 * a map of options.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import java.util.Map;

/**
 * The organization (portal server) the user signs in to.
 */
public interface IPEOrganization {
    /** Strings an organization may set for itself. */
    enum OrganizationCustomString {
        COVID_ACTIVITY_TITLE,
        COVID_PAST_SCREENING_STATUS_HIGH_RISK,
        COVID_PAST_SCREENING_STATUS_LOW_RISK,
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK,
        COVID_SCREENING_STATUS_HIGH_RISK,
        COVID_SCREENING_STATUS_LOW_RISK,
        COVID_SCREENING_STATUS_MEDIUM_RISK,
        EMERGENCY_PHONE_NUMBER,
        SHARE_MY_RECORD,
        TEST_RESULTS,
        TEST_RESULTS_POST_TEXT,
        TEST_RESULTS_PRE_TEXT
    }

    /**
     * The context classes compare organizations by this value in equals and hashCode, so two
     * organization objects with the same identifier count as the same organization.
     */
    String getIdentifier();

    String getWebsiteName();

    String getMyChartBrandName();

    IPETheme getTheme();

    boolean isFeatureAvailable(SupportedFeature feature);

    String getCustomString(Context context, OrganizationCustomString key);

    String getCustomString(Context context, OrganizationCustomString key, Map<String, String> options);

    boolean shouldSuppressHomepageOnboarding(Context context);
}
