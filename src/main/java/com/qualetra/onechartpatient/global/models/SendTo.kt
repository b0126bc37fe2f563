/*
 * Turns user actions into destinations: MyChart library screens, Google Maps, in-app web pages, a
 * user-switch bottom sheet and actions on the hosting fragment. Most methods follow one path: ask
 * WPAPIActivity whether the current person may open a feature, build an intent for that feature
 * against the application context, and pass both to openIntent. openIntent starts the activity and
 * records an analytics event only when access is allowed. Every such method needs a person from
 * WPAPIPersonManager before it is called. The test methods send fixed queries to the Epic,
 * FindADoctor and FindALocation providers and log what comes back.
 */
package com.qualetra.onechartpatient.global.models

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.microsoft.appcenter.analytics.Analytics
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.global.network.epic.providers.Epic
import com.qualetra.onechartpatient.global.network.epic.providers.EpicOauth
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorRequestParameters
import com.qualetra.onechartpatient.global.network.findadoctor.providers.FindADoctor
import com.qualetra.onechartpatient.global.network.findaloctation.locations.FindALocation
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindDoctorFragment
import com.qualetra.onechartpatient.scenes.profile.fragments.ProfileFragment
import com.qualetra.onechartpatient.scenes.proxy.fragments.UserListFragment
import com.orhanobut.logger.Logger
import epic.mychart.android.library.api.authentication.WPAPIAuthentication
import epic.mychart.android.library.api.general.WPAccessResult
import epic.mychart.android.library.api.shared.WPAPIActivity
import epic.mychart.android.library.api.shared.WPAPIPersonManager

/**
 * Every member sits in the companion object, so callers use SendTo.method() without an instance,
 * and nothing is kept between calls.
 */
class SendTo {
    companion object {

        /**
         * Opens a [WebFragment] item.
         *
         * @param view the clicked view.
         * @param url the string url to load into the [WebFragment].
         * @param title the string title to display in the [WebFragment].
         */
        fun openWebViewWithTitle(view: View, url: String, title: String) {
            // When the view has no NavController, the safe call skips navigation and nothing
            // happens.
            view.findNavController?.navigate(
                R.id.webFragment, bundleOf(
                    "url" to url,
                    "name" to title
                )
            )
        }

        /**
         * Opens one message thread in the MyChart library, identified by messageId.
         */
        fun message(messageId: String) {
            val messageActivity =
                WPAPIActivity.MessageDetails(messageId)
            // getCurrentPerson() must return a person here, because !! throws NullPointerException
            // on null. Every access check in this object has the same precondition, so these
            // methods must only run after sign-in.
            val accessResult = WPAPIActivity.accessResultForActivity(
                messageActivity,
                WPAPIPersonManager.getCurrentPerson() !!
            )
            // A second MessageDetails is built for the intent. It matches the one checked above
            // only because both are built from the same messageId.
            val intent =
                WPAPIActivity.makeIntentForActivity(
                    WPAPIActivity.MessageDetails(
                        messageId
                    ), context()
                )
            openIntent(accessResult, intent, Feature.MessageCenter)
        }

        fun locationMap(lat: String, lng: String) {
            // The coordinates are put into the URI as they are, for example lat "41.5" and lng
            // "-81.7" give "geo:41.5,-81.7", so callers must pass plain decimal text.
            val gmmIntentUri = Uri.parse("geo:${lat},${lng}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Fixing the package means only the Google Maps app can handle the intent, not any
            // other map app.
            mapIntent.setPackage("com.google.android.apps.maps")
            // The activity is started from the application context, which has no task of its own,
            // so a new task is required.
            mapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // If Google Maps is not installed, resolveActivity returns null and the call does
            // nothing, with no fallback and no message.
            if (mapIntent.resolveActivity(context().packageManager) != null) {
                context().startActivity(mapIntent)
            }
        }

        /**
         * The geo:0,0 prefix with a q parameter asks Maps to search for the address instead of
         * centring on a coordinate. The address is encoded, so characters such as '&' or '#' stay
         * part of the query.
         */
        fun locationMap(address: String) {
            val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            mapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (mapIntent.resolveActivity(context().packageManager) != null) {
                context().startActivity(mapIntent)
            }
        }

        fun messageList(view: View) {
            // The feature is named by an epichttp string here, not by a typed WPAPIActivity object
            // as in message(). The same string must appear in both calls, or the check and the
            // intent would concern different features.
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://messages", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity(
                    "epichttp://messages",
                    context()
                )
            openIntent(accessResult, intent, Feature.MessageCenter)
        }

        fun testResult(view: View) {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://labs", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://labs", context())
            openIntent(accessResult, intent, Feature.TestResult)
        }

        fun covidVaccineStatus(view: View) {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://covidstatus", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://covidstatus", context())
            openIntent(accessResult, intent, Feature.ViewCovidVaccineStatus)
        }

        fun appointmentList(view: View) {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://appointments", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://appointments", context())
            openIntent(accessResult, intent, Feature.ViewAppointments)
        }

        fun scheduleAppointment() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://scheduling", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://scheduling", context())
            openIntent(accessResult, intent, Feature.ScheduleAppointment)
        }

        fun onDemandVideoVisit() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://telehealth", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity(
                    "epichttp://telehealth",
                    context()
                )
            openIntent(accessResult, intent, Feature.OnDemandVideoVisit)
        }

        fun appointmentCheckIn(appointmentID: String) {
            // The check-in activity is built with appointmentID and a fixed false flag. A second,
            // identical one is built below for the intent.
            val eChextActivity = WPAPIActivity.ECheckIn(appointmentID, false)
            val accessResult = WPAPIActivity.accessResultForActivity(
                eChextActivity, WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity(
                    WPAPIActivity.ECheckIn(
                        appointmentID, false
                    ), context()
                )
            // Check-in has no Feature of its own and is tracked under ViewAppointments, so
            // analytics cannot tell it apart from opening the appointment list.
            openIntent(accessResult, intent, Feature.ViewAppointments)
        }

        fun eVisit() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://evisit", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://evisit", context())
            openIntent(accessResult, intent, Feature.EVisit)
        }

        /**
         * The context parameter is never read. Inside this method, context() resolves to the
         * companion helper because Context has no invoke operator, so the intent uses the
         * application context.
         */
        fun payBill(context: Context) {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://billing/summary", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://billing/summary", context())
            openIntent(accessResult, intent, Feature.PayBill)
        }

        fun setting() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://accountsettings", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://accountsettings", context())
            openIntent(accessResult, intent, Feature.Setting)
        }

        fun personalize() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://mobilepersonalize", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://mobilepersonalize", context())
            openIntent(accessResult, intent, Feature.Personalize)
        }

        /**
         * Logs out, then reloads the signed-in container, which sends the user to the login
         * screen; from any other screen (such as the login screen itself) there is nothing to
         * reload. The cast requires that the view is hosted by AppContainerActivity, otherwise it
         * throws ClassCastException.
         */
        fun logOut(view: View) {
            WPAPIAuthentication.logout(view.context as AppContainerActivity)
            view.findNavController?.takeIf { it.currentDestination?.id == R.id.bottomNavigationFragment }
                ?.navigate(R.id.action_profileFragment_to_bottomNavigationFragment)
        }

        fun todos() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://todo", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://todo", context())
            openIntent(accessResult, intent, Feature.Todos)
        }

        fun switchUser(view: View) {
            // Each call creates a new UserListFragment. It is shown with the tag
            // "BottomUserListDialog" on the activity's fragment manager.
            val modalBottomSheet = UserListFragment()
            modalBottomSheet.show(
                (view.context as FragmentActivity).supportFragmentManager, "BottomUserListDialog"
            )
        }

        fun healthSummary() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://healthsummary", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://healthsummary", context())
            openIntent(accessResult, intent, Feature.HealthSummary)
        }

        fun immunizations(view: View) {
            // The web screen gets a "mode" key and no "url" key, unlike openWebViewWithTitle, so
            // the page to load depends on how the destination handles the mode.
            view.findNavController?.navigate(
                R.id.webFragment, bundleOf(
                    "mode" to "immunizations",
                    "name" to "Immunizations"
                )
            )
        }

        fun medicalHistory(view: View) {
            // Same route as immunizations(), with the "histories" mode and a fixed title.
            view.findNavController?.navigate(
                R.id.webFragment, bundleOf(
                    "mode" to "histories",
                    "name" to "Medical History"
                )
            )
        }

        fun letters() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://letters", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://letters", context())
            openIntent(accessResult, intent, Feature.Letters)
        }

        fun medication() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://medslist", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://medslist", context())
            openIntent(accessResult, intent, Feature.Medication)
        }

        fun familyAccess() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://familyaccess", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://familyaccess", context())
            openIntent(accessResult, intent, Feature.FamilyAccess)
        }

        fun trackMyHealth() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://trackmyhealth", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://trackmyhealth", context())
            openIntent(accessResult, intent, Feature.TrackMyHealth)
        }

        fun education() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://education", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://education", context())
            openIntent(accessResult, intent, Feature.Education)
        }

        fun shareEverywhere() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://shareeverywhere", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://shareeverywhere", context())
            openIntent(accessResult, intent, Feature.ShareEverywhere)
        }

        /**
         * As in payBill, the context parameter is shadowed by the helper, and the summary is
         * tracked under ViewAppointments.
         */
        fun afterVisitSummary(context: Context, appointmentID: String) {
            val appointmentAVS = WPAPIActivity.AppointmentAVS(appointmentID)
            val accessResult = WPAPIActivity.accessResultForActivity(
                appointmentAVS, WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity(WPAPIActivity.AppointmentAVS(appointmentID), context())
            openIntent(accessResult, intent, Feature.ViewAppointments)
        }

        fun insurance() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://insurance", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://insurance", context())
            openIntent(accessResult, intent, Feature.Insurance)
        }

        fun symptomChecker() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://symptomchecker", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://symptomchecker", context())
            openIntent(accessResult, intent, Feature.SymptomChecker)
        }

        fun documentCenter() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://documents", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://documents", context())
            openIntent(accessResult, intent, Feature.DocumentCenter)
        }

        fun estimates() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://patientestimates", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://patientestimates", context())
            openIntent(accessResult, intent, Feature.Estimates)
        }

        fun questionnaires() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://questionnaires", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://questionnaires", context())
            openIntent(accessResult, intent, Feature.Questionnaires)
        }

        fun oauthNetworkTest() {
            // The callback is empty, so the outcome of the authorized call is discarded.
            EpicOauth.authorizeAndExecuteAPICall { }
        }

        /**
         * This no-argument overload opens the library's onmyway feature. The overload that takes a
         * View goes to the FindDoctorFragment instead.
         */
        fun findImmediateCare() {
            val accessResult = WPAPIActivity.accessResultForActivity(
                "epichttp://onmyway", WPAPIPersonManager.getCurrentPerson() !!
            )
            val intent =
                WPAPIActivity.makeIntentForActivity("epichttp://onmyway", context())
            openIntent(accessResult, intent, Feature.FindCareNow)
        }

        fun testEpicUpcomingAppointments() {
            // The result is sent to Logger.d and not shown in the UI, and the same holds for every
            // test method below.
            Epic.getUpcomingAppointments {
                Logger.d(it)
            }
        }

        fun testEpicPCP() {
            Epic.getPatientPCP {
                Logger.d(it)
            }
        }

        fun testEpicPastAppointments() {
            // The fixed argument 20 is passed as is to getPastAppointments.
            Epic.getPastAppointments(20) {
                Logger.d(it)
            }
        }

        fun testFindADoctorSearch() {
            // The search text is fixed as "smith", so the result does not depend on user input.
            FindADoctor.search(
                FindADoctorRequestParameters(
                    text = "smith"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindADoctorNames() {
            FindADoctor.names(
                FindADoctorRequestParameters(
                    text = "smith"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindADoctorFacetsTest() {
            FindADoctor.facets(
                FindADoctorRequestParameters(
                    text = "smith"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindADoctorSpecialties() {
            FindADoctor.specialties(
                FindADoctorRequestParameters(
                    text = "cancer"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindALocationSearch() {
            // FindALocation takes its query as keywords, not text. The fixed values differ between
            // these three calls.
            FindALocation.search(
                FindALocationRequestParameters(
                    keywords = "smith"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindALocationNames() {
            FindALocation.names(
                FindALocationRequestParameters(
                    keywords = "cancer"
                )
            ) {
                Logger.d(it)
            }
        }

        fun testFindALocationFacets() {
            FindALocation.facets(
                FindALocationRequestParameters(
                    keywords = "smith"
                )
            ) {
                Logger.d(it)
            }
        }

        fun getHelp(view: View) {
            // findFragment throws IllegalStateException when the view is not inside a fragment.
            // Its result must be a ProfileFragment, so this button only works on the profile
            // screen.
            val fragment =
                FragmentManager.findFragment<ProfileFragment>(view)
            // The View is passed back to the fragment, which sets up the get-help action for that
            // button.
            fragment.setupGetHelpButton(view)
        }

        fun findImmediateCare(view: View) {
            // The fragment is looked up as a plain Fragment and cast on the next line. Any host
            // other than FindDoctorFragment throws ClassCastException.
            val fragment =
                FragmentManager.findFragment<Fragment>(view)
            (fragment as FindDoctorFragment).setupFindCareBottomSheetButton()
        }

        /**
         * When the result is anything other than ACCESS_ALLOWED, this method does nothing, with no
         * message to the user and no analytics event. For example, a person without billing access
         * who taps payBill sees no change.
         */
        private fun openIntent(
            accessResult: WPAccessResult, intent: Intent?, associatedFeature: Feature
        ) {
            // The library gives no intent for a feature the person may not open.
            if (accessResult === WPAccessResult.ACCESS_ALLOWED) {
                // Started from the application context, so a new task is required.
                intent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // If access is allowed but the library returned a null intent, the !! above throws
                // before this start.
                ContextCompat.startActivity(context(), intent, null)
                // The event is recorded only after the start request, so denied features never
                // show up in analytics. The feature's title is sent as the "name" property.
                Analytics.trackEvent(
                    "User selected view",
                    hashMapOf("name" to associatedFeature.title),
                    1
                )
            }
        }

        /**
         * All library and map intents are built and started from this application context, which
         * is why each start sets FLAG_ACTIVITY_NEW_TASK.
         */
        private fun context(): Context {
            return QualeTraApplication.applicationContext()
        }
    }
}
