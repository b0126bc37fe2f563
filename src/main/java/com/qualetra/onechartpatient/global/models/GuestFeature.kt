/*
 * Lists the features shown to guest users, each with a title, subtitle, drawable and click
 * handler. Every handler opens an in-app web view through SendTo with a fixed address and a screen
 * title. The companion returns all entries in declaration order or looks one up by constant name.
 */
package com.qualetra.onechartpatient.global.models

import android.view.View
import com.qualetra.onechartpatient.R

enum class GuestFeature (
    val title: String,
    val subTitle: String,
    val _image: Int,
    val _onClickListener: View.OnClickListener
) {
    /**
     * Constant names are lookup keys for fetch, so renaming one breaks any caller that passes the
     * old name.
     */
    ScheduleAppointmentGuest(
        "Schedule Appointment",
        "Plan a visit with your provider",
        R.drawable.ic_appointment_date,
        View.OnClickListener { view ->
            SendTo.openWebViewWithTitle(view,"https://secure.health-system.example/appointments/tnmc", "Schedule Appointment")
        }
    ),
    /**
     * The web view title, "Billing", differs from the tile title.
     */
    OnlinePay(
        "Pay Your Bill",
        "Pay your bill online and view past billings",
        R.drawable.ic_guest_cta_pay_bill,
        View.OnClickListener { view ->
            SendTo.openWebViewWithTitle(view,"https://www.patient-portal.example/MyChart/billing/guestpay/payasguest?&mobile=1", "Billing")
        }
    ),
    GuestTelehealth(
            "Online Immediate Care",
            "Start a video visit",
            R.drawable.ic_online_imm__care,
            View.OnClickListener { view ->
                SendTo.openWebViewWithTitle(view,"https://www.patient-portal.example/mychart/Scheduling/AnonymousTelehealth", "Online Immediate Care")
            }
    ),
    ICUtour(
        "ICU Tour",
        "Learn more about our ICU rooms",
        R.drawable.ic_icu_tour,
        View.OnClickListener { view ->
            SendTo.openWebViewWithTitle(view,"https://content.icu-tour.example/icu/", "ICU Tour")
        }
    ),

    CovidInformation(
            "COVID-19 information",
            "Get screened, stay informed or ask a question",
            R.drawable.ic_covid19_info,
            View.OnClickListener { view ->
                SendTo.openWebViewWithTitle(view, "https://www.health-system.example/covid?hidenav=1", "Coronavirus (COVID-19)")
            }
    ),

    GuestEstimates(
            "Estimates",
            "Request a procedure estimate",
        R.drawable.ic_guest_cta_estimates,
            View.OnClickListener { view ->
                SendTo.openWebViewWithTitle(view,"https://www.patient-portal.example/MyChart/GuestEstimates/GetEstimateServices?svcArea=fHVCo3siT5qZKqx7ZMhMHQ%3D%3D&isMultiSA=true", "Estimates")
            }
        );

    companion object {
        fun all(): List<GuestFeature> {
            // The order follows the declarations, from ScheduleAppointmentGuest to GuestEstimates.
            return GuestFeature.values().toList()
        }

        fun fetch(target: String) : GuestFeature {
            // Matches the exact constant name, so "ICUtour" works but "ICUTour" throws
            // IllegalArgumentException.
            return enumValueOf(target)
        }
    }
}
