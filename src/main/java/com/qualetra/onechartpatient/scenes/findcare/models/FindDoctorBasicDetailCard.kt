/*
 * Builds the display values for a doctor's summary card from one search-result doctor: a formatted
 * name, the first specialty, a line-of-work label, a rating sentence, an image URL and three
 * action buttons. Everything is computed once in init, and a null doctor leaves every default in
 * place. Clicking the buttons opens the doctor's video, navigates to an in-app web page for
 * scheduling, or passes the doctor's locations to CallEventHandler to place a call. Which buttons
 * are visible depends on the video list and on the appointment call-to-action text.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.os.bundleOf
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.utils.CallEventHandler
import com.qualetra.onechartpatient.global.utils.Validation

/**
 * context and activity are kept for resolving strings, starting intents and placing calls after
 * construction, and activity must be non-null by the time the call button is clicked.
 */
data class FindDoctorBasicDetailCard(
    private var doctorDetail: FindADoctorSearchResponse.Doctor?,
    var context: Context,
    var activity: Activity?
) {

    /**
     * Stays empty unless the doctor's first image has a non-blank url.
     */
    var doctorImage: String = ""

    var name: String? = ""
    var speciality: String? = ""
    var lineOfWork: String? = ""
    var aggregateRating: String? = ""
    private var totalRating: String = ""
    var rating: String? = ""

    var playButton: DoctorDetailCardButton = DoctorDetailCardButton()
    var scheduleButton: DoctorDetailCardButton = DoctorDetailCardButton()
    var callButton: DoctorDetailCardButton = DoctorDetailCardButton()
    /**
     * Cleared only when the call-to-action text hides both call and schedule buttons.
     */
    var buttonSeparator: Boolean = true

    init {
        // The name reads as first, middle and last name separated by spaces, followed by a comma
        // and the degree.
        doctorDetail?.let { doctor ->

            name = "${Validation.notNullCheck(doctor.firstName)} " +
                    "${Validation.notNullCheck(doctor.middleName)} " +
                    "${Validation.notNullCheck(doctor.lastName)}, " +
                    "${Validation.notNullCheck(doctor.degreeType)}"

            // Only the first specialty's label is used, and a null or empty list leaves speciality
            // null.
            speciality = doctor.specialties?.firstOrNull()?.label
            lineOfWork = getlineOfWork()

            // Only the first entry of each rating list is read.
            aggregateRating = doctor.aggregateRating?.get(0).toString()
            totalRating = doctor.numberRatings?.get(0).toString()

            // For example, aggregate "4.5" and total "120" give "4.5 <OUT_OF text> (120 RATINGS)".
            rating =
                "$aggregateRating "+context.getString(R.string.OUT_OF)+" ($totalRating RATINGS)"

            // The visibility set here is overwritten later by setPlayButtonVisibility.
            playButton.image = R.drawable.ic_play
            playButton.isVisible = true
            playButton.clickListener = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    playVideo(doctorDetail!!)
                }
            }

            scheduleButton.image = R.drawable.ic_btn_schedule_filled
            scheduleButton.clickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    scheduleAppointment(view)
                }
            }
            scheduleButton.title = context.getString(R.string.schedule_button_text)

            callButton.image = R.drawable.ic_btn_call
            callButton.title = context.getString(R.string.call_button_text)
            callButton.clickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    makePhoneCall(doctorDetail?.locations!!)
                }
            }

            // These calls run after every button is configured, so they set the final isVisible
            // values.
            setPlayButtonVisibility(doctor)
            setCallToActionButtonsVisibility()
            setDoctorImageUrl(doctor)
        }
    }

    private fun makePhoneCall(location: List<FindADoctorSearchResponse.Doctor.Location>) {
        CallEventHandler.makePhoneCall(location, context, activity!!)
    }

    private fun showCallButton() {
        callButton.isVisible = true
        scheduleButton.isVisible = false
    }

    private fun showScheduleAndCallButtons() {
        callButton.isVisible = true
        scheduleButton.isVisible = true
    }

    private fun hideAllButtons() {
        callButton.isVisible = false
        scheduleButton.isVisible = false
        buttonSeparator = false
    }

    private fun setCallToActionButtonsVisibility() {
        // The server text must exactly match the string for the current locale; null or any other
        // text hides both buttons and the separator.
        when (doctorDetail?.appointmentCta?.text) {
            context.getString(R.string.call_for_appointment) -> {
                showCallButton()
            }

            context.getString(R.string.request_an_appointment) -> {
                showScheduleAndCallButtons()
            }

            else -> {
                hideAllButtons()
            }
        }
    }

    private fun setPlayButtonVisibility(doctor: FindADoctorSearchResponse.Doctor) {
        doctor.video?.let {
            // Only the first video entry counts, and the button shows only when its value is
            // non-blank.
            if (it.isNotEmpty() && !it[0].value.isNullOrBlank()) {
                playButton.isVisible = true
            } else {
                playButton.isVisible = false
            }
        } ?: run { playButton.isVisible = false }
    }

    private fun setDoctorImageUrl(doctorDetail: FindADoctorSearchResponse.Doctor) {
        doctorDetail.image?.let {
            if (it.isNotEmpty() && !it[0].url.isNullOrBlank()) {
                doctorImage = it[0].url!!
            }
        }
    }

    private fun playVideo(doctor: FindADoctorSearchResponse.Doctor) {
        doctor.video?.let {
            if (it.isNotEmpty() && !it[0].value.isNullOrBlank()) {
                val videoUrl = it[0].value
                var videoId = ""
                // Only "v=" links yield an id; any other link is opened as given
                videoId = if (videoUrl!!.contains("v=")) {
                    // For example, "...watch?v=abc123" yields "abc123", and any text after a
                    // second "=" is dropped.
                    videoUrl.split("=")[1]
                } else {
                    videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.length)
                    ""
                }

                // The id is appended to the you_tube_uri resource; without an id, the original
                // link is opened unchanged.
                var youtubeUrl = context.getString(R.string.you_tube_uri)
                if (videoId.isNotBlank()) {
                    youtubeUrl += videoId
                } else {
                    youtubeUrl = videoUrl
                }

                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(youtubeUrl)
                )

                // This flag is required because context may not be an Activity, and starting an
                // activity from a non-Activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent)
            }
        }
    }

    private fun getlineOfWork(): String {
        var line = ""
        // Private-practice doctors get an empty label; otherwise degree "MD" selects the physician
        // label, and any other degree, including null, selects the clinician label.
        if (doctorDetail?.isPrivatePractice == true) {
            return line
        } else if (doctorDetail?.degreeType.equals("MD")) {
            line = "Nebraska Medicine Employed Physician"
        } else {
            line = "Nebraska Medicine Employed Clinician"
        }
        return line
    }

    private fun scheduleAppointment(view: View) {
        val url = context.getString(R.string.appointment_url)
        val bundle = bundleOf(
            "url" to url,
            "name" to Feature.ScheduleAppointment.title
        )
        // If no NavController is found, the click does nothing; otherwise the web fragment
        // receives the appointment URL and the feature title as "url" and "name".
        getFindNavController(view)?.navigate(
            R.id.webFragment,
            bundle
        )
    }
}
