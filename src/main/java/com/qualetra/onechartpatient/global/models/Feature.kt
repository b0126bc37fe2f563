/*
 * Defines the feature tiles of the signed-in app. Each constant pairs display text, an icon and a
 * category with a click listener that hands off to SendTo, sometimes passing the clicked view or
 * its context. hasAccess decides visibility by checking the constant's route against the portal's
 * access result for the current person. all picks the constants of one category by comparing
 * Category ordinals. The screen order therefore follows both enums' declaration order.
 */
package com.qualetra.onechartpatient.global.models

import android.view.View
import com.qualetra.onechartpatient.R
import epic.mychart.android.library.api.general.WPAccessResult
import epic.mychart.android.library.api.shared.WPAPIActivity
import epic.mychart.android.library.api.shared.WPAPIPersonManager

/**
 * Every feature the signed-in app offers, grouped by category. A feature with a portal route is
 * available only when the portal allows that route for the current person; the others are the
 * app's own screens and always available.
 */
enum class Feature(
    val title: String,
    val subTitle: String,
    val _image: Int,
    val _category: Category,
    private val route: String?,
    val _onClickListener: View.OnClickListener
) {
    /**
     * A null route makes hasAccess return true even when no person is signed in.
     */
    FindImmediateCare("Find Immediate Care", "Urgent care and video visits near you", R.drawable.ic_location,
        Category.FindCare, null, View.OnClickListener { SendTo.findImmediateCare(it) }),
    ScheduleAppointment("Schedule Appointment", "Plan a visit with your provider", R.drawable.ic_appointment_date,
        Category.FindCare, "epichttp://scheduling", View.OnClickListener { SendTo.scheduleAppointment() }),
    FindCareNow("Find Care Now", "See wait times and get in line", R.drawable.ic_online_imm__care,
        Category.FindCare, "epichttp://onmyway", View.OnClickListener { SendTo.findImmediateCare() }),
    OnDemandVideoVisit("On-Demand Video Visit", "See a provider by video today", R.drawable.ic_online_imm__care,
        Category.FindCare, "epichttp://telehealth", View.OnClickListener { SendTo.onDemandVideoVisit() }),
    EVisit("E-Visit", "Answer questions and get care online", R.drawable.ic_feature,
        Category.FindCare, "epichttp://evisit", View.OnClickListener { SendTo.eVisit() }),
    SymptomChecker("Symptom Checker", "Check your symptoms", R.drawable.ic_feature,
        Category.FindCare, "epichttp://symptomchecker", View.OnClickListener { SendTo.symptomChecker() }),
    MessageCenter("Messages", "Read and send messages", R.drawable.ic_feature,
        Category.Communication, "epichttp://messages", View.OnClickListener { SendTo.messageList(it) }),
    ViewAppointments("Appointments", "Upcoming and past visits", R.drawable.ic_appointment_date,
        Category.Communication, "epichttp://appointments", View.OnClickListener { SendTo.appointmentList(it) }),
    Questionnaires("Questionnaires", "Forms to fill in", R.drawable.ic_feature,
        Category.Communication, "epichttp://questionnaires", View.OnClickListener { SendTo.questionnaires() }),
    TestResult("Test Results", "Lab and imaging results", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://labs", View.OnClickListener { SendTo.testResult(it) }),
    ViewCovidVaccineStatus("COVID-19 Vaccine Status", "Your vaccination record", R.drawable.ic_covid19_info,
        Category.MyRecord, "epichttp://covidstatus", View.OnClickListener { SendTo.covidVaccineStatus(it) }),
    HealthSummary("Health Summary", "Allergies, problems and more", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://healthsummary", View.OnClickListener { SendTo.healthSummary() }),
    Medication("Medications", "Your medication list", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://medslist", View.OnClickListener { SendTo.medication() }),
    Immunizations("Immunizations", "Your immunization history", R.drawable.ic_feature,
        Category.MyRecord, null, View.OnClickListener { SendTo.immunizations(it) }),
    MedicalHistory("Medical History", "Your past conditions and procedures", R.drawable.ic_feature,
        Category.MyRecord, null, View.OnClickListener { SendTo.medicalHistory(it) }),
    Todos("To Do", "Tasks from your care team", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://todo", View.OnClickListener { SendTo.todos() }),
    TrackMyHealth("Track My Health", "Readings you record", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://trackmyhealth", View.OnClickListener { SendTo.trackMyHealth() }),
    Letters("Letters", "Letters from your care team", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://letters", View.OnClickListener { SendTo.letters() }),
    Education("Education", "Material from your care team", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://education", View.OnClickListener { SendTo.education() }),
    DocumentCenter("Document Center", "Your documents", R.drawable.ic_feature,
        Category.MyRecord, "epichttp://documents", View.OnClickListener { SendTo.documentCenter() }),
    /**
     * This listener passes the clicked view's context rather than the view itself.
     */
    PayBill("Billing", "Pay your bill", R.drawable.ic_guest_cta_pay_bill,
        Category.Billing, "epichttp://billing/summary", View.OnClickListener { SendTo.payBill(it.context) }),
    Insurance("Insurance", "Your coverage", R.drawable.ic_feature,
        Category.Billing, "epichttp://insurance", View.OnClickListener { SendTo.insurance() }),
    Estimates("Estimates", "Estimate the cost of care", R.drawable.ic_guest_cta_estimates,
        Category.Billing, "epichttp://patientestimates", View.OnClickListener { SendTo.estimates() }),
    FamilyAccess("Family Access", "Share your record with family", R.drawable.ic_feature,
        Category.Sharing, "epichttp://familyaccess", View.OnClickListener { SendTo.familyAccess() }),
    ShareEverywhere("Share Everywhere", "Share your record with a provider", R.drawable.ic_feature,
        Category.Sharing, "epichttp://shareeverywhere", View.OnClickListener { SendTo.shareEverywhere() }),
    /**
     * A null route keeps switching patients visible regardless of portal access.
     */
    ProxyChange("Switch Patient", "View another person's record", R.drawable.ic_feature,
        Category.Account, null, View.OnClickListener { SendTo.switchUser(it) }),
    Setting("Account Settings", "Password, notifications and more", R.drawable.ic_feature,
        Category.Account, "epichttp://accountsettings", View.OnClickListener { SendTo.setting() }),
    Personalize("Personalize", "Nickname and photo", R.drawable.ic_feature,
        Category.Account, "epichttp://mobilepersonalize", View.OnClickListener { SendTo.personalize() }),
    GetHelp("Get Help", "Reset your password or call us", R.drawable.ic_call,
        Category.Account, null, View.OnClickListener { SendTo.getHelp(it) }),
    /**
     * A null route keeps logging out available whether or not the portal grants any activity.
     */
    LogOut("Log Out", "Sign out of the app", R.drawable.ic_feature,
        Category.Account, null, View.OnClickListener { SendTo.logOut(it) });

    /**
     * The title is the section heading. all matches a category by its ordinal, so reordering these
     * constants changes which features a given number returns.
     */
    enum class Category(val title: String) {
        FindCare("Find Care"),
        Communication("Messages & Visits"),
        MyRecord("My Record"),
        Billing("Billing"),
        Sharing("Sharing"),
        Account("Account")
    }

    /**
     * The current person is read on every call, so the result follows sign-in and proxy switches
     * without caching.
     */
    fun hasAccess(): Boolean {
        val person = WPAPIPersonManager.getCurrentPerson()
        // A route with no signed-in person gives false, and so does any access result other than
        // ACCESS_ALLOWED.
        return route == null || (person != null &&
                WPAPIActivity.accessResultForActivity(route, person) == WPAccessResult.ACCESS_ALLOWED)
    }

    companion object {
        /**
         * The features of one category, in declaration order.
         */
        fun all(categoryOrdinal: Int): List<Feature> {
            // For example, all(2) returns the My Record features from TestResult through
            // DocumentCenter, eleven in declaration order. An ordinal outside the Category range
            // gives an empty list.
            return values().filter { it._category.ordinal == categoryOrdinal }
        }
    }
}
