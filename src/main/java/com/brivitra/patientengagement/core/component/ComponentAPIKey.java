/*
 * Each key names one component API. ComponentAPIProvider stores APIs in an EnumMap by these keys,
 * so each key holds at most one API, and registering again under the same key replaces the earlier
 * one.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The keys the component APIs are registered under in the {@link ComponentAPIProvider}.
 */
public enum ComponentAPIKey {
    Application,
    Appointment,
    Authentication,
    Billing,
    CareTeam,
    ContinuingCare,
    DeepLinkManager,
    Education,
    HappeningSoon,
    HappyTogether,
    HappyTogetherOrgPopup,
    HealthSummaryBridging,
    HomePage,
    InfectionControl,
    Medications,
    MedicationsBridging,
    Messages,
    MyChartNow,
    MyChartRef,
    MyDocuments,
    NativeMessages,
    PreventiveCare,
    ProblemList,
    Questionnaires,
    QuestionnairesBridging,
    Requests,
    ShareEverywhere,
    TestResultDetail,
    TestResults,
    ToDo,
    TrackMyHealth,
    UpcomingOrders
}
