/*
 * Starts a Branch deep-link session for the app container activity and reacts to the link that
 * opened the app. initializeAppContainerActivity first builds the loading snackbar and stores it
 * on the shared BranchListener object. It then starts the session with that object as the
 * callback, and onInitFinished picks an appointment join or the ICU tour from the link parameters.
 */
package com.qualetra.onechartpatient.global.models

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.material.snackbar.Snackbar
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import com.orhanobut.logger.Logger
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject

class BranchHelper {
    /**
     * A single object, so its snackbar is shared by every session in the process and is replaced
     * on each configureBranchListener call.
     */
    object BranchListener : Branch.BranchReferralInitListener {

        var snackbar: Snackbar? = null

        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            if (error == null) {
                Logger.d(referringParams)
                if (referringParams != null) {
                    if (referringParams.has("\$data")) {
                        // Only a non-blank $data from an actually clicked link shows the loading
                        // snackbar.
                        if(referringParams.getString("\$data").isNotBlank() && referringParams.optString("+clicked_branch_link") == "true") {
                            val data = referringParams.getString("\$data")
                            snackbar?.show()
                            Logger.d(data)
                            // The snackbar shows for any clicked link with non-blank $data, but
                            // only a marketing title of exactly "Video Visit" passes that data on
                            // to join an appointment.
                            if (referringParams.optString("\$marketing_title") == "Video Visit") {
                                Telehealth.instance.fetchDataAndJoinAppointment(data)
                            }
                        }
                    } else if(referringParams.optString("\$marketing_title") == "ICUTour" && referringParams.optString("+clicked_branch_link") == "true") {
                        // Reached only when $data is absent, so an ICUTour link that carries $data
                        // never opens the tour.
                        Telehealth.instance.openIcuTourBranchLink()
                    }
                }
                // Success is logged for any error-free init, even when no link was clicked.
                LogEvent.sdkStatus("Branch.io", success = true)
            } else {
                Logger.d("Dynamic link failure: $error")
                LogEvent.sdkStatus("Branch.io", success = false, message=error.message)
            }
        }
    }

    fun initializeAppContainerActivity(context: Context, intent: Intent?, activity: AppContainerActivity, view: View) {
        Branch.enableLogging()
        Branch.getAutoInstance(context)
        intent?.putExtra("branch_force_new_session", true)
        // Must run before init so the snackbar exists when the callback fires; otherwise
        // snackbar?.show() does nothing.
        configureBranchListener(view, context)
        Branch.sessionBuilder(activity).withCallback(BranchListener).withData(intent?.data).init()
    }


    // Builds a top-anchored indefinite snackbar with a progress spinner in front of the message.
    fun callSnackBar(view: View, context: Context) : Snackbar{
        val snackbar = Snackbar.make(view, "Please wait while we load your appointment.", Snackbar.LENGTH_INDEFINITE)
        val snackbarView = snackbar.view
        // The cast needs the snackbar's parent to supply FrameLayout params; any other type throws
        // ClassCastException.
        val params = snackbarView.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text)
        val parent = textView.parent as ViewGroup
        // The same params object is set on the message's container, so that container also gets
        // top gravity.
        parent.layoutParams= params
        val progressBar = ProgressBar(context)
        val layoutParams =  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        progressBar.layoutParams= layoutParams
        // Index 0 places the spinner before the message text.
        parent.addView(progressBar,0)
        return snackbar
    }

    fun configureBranchListener(view: View, context: Context){
        branchListener = BranchListener
        // Each call builds a fresh snackbar and replaces the previous one.
        branchListener!!.snackbar = callSnackBar(view, context)
    }

    companion object {
        /**
         * Null until configureBranchListener runs.
         */
        var branchListener: BranchListener? = null

        var instance = BranchHelper()
    }
}
