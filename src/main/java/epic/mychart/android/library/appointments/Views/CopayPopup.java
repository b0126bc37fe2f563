/*
 * Offers two ways to pay a visit's copay, in the app or on the web, as a choice list on the shared
 * appointment popup, and reports the picked way to a listener. The factory binds the appointment
 * and the listener. getTitle and getChoices supply the list, and onChoice maps a picked position
 * back to a CopayWorkflow.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways to pay the copay of a visit.
 */
public class CopayPopup extends CompositeAppointmentPopup {
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void onCopayWorkflow(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow);
    }

    private Listener listener;

    /**
     * Binds the appointment through withAppointment, then sets the listener, so both are in place
     * before the popup is used.
     */
    public static CopayPopup newInstance(Appointment appointment, Listener listener) {
        CopayPopup popup = withAppointment(new CopayPopup(), appointment);
        popup.setListener(listener);
        return popup;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected CompositeAppointmentPopup.Listener getListener() {
        return listener;
    }

    @Override
    protected int getTitle() {
        return R.string.wp_appointment_copay_title;
    }

    @Override
    protected List<String> getChoices() {
        // The order here fixes the positions onChoice reads: paying in the app is position 0 and
        // paying on the web is position 1.
        List<String> choices = new ArrayList<>();
        choices.add(getString(R.string.wp_appointment_copay_pay_in_app));
        choices.add(getString(R.string.wp_appointment_copay_pay_on_web));
        return choices;
    }

    @Override
    protected void onChoice(int index) {
        Appointment appointment = getAppointment();
        // With no listener or no appointment, the pick is dropped and nothing is reported.
        // Position 0 maps to CONFIRM_NATIVE, and every other position, not just 1, maps to
        // MOBILE_OPTIMIZED.
        if (listener != null && appointment != null) {
            listener.onCopayWorkflow(appointment, index == 0 ? CopayDetailViewModel.CopayWorkflow.CONFIRM_NATIVE
                    : CopayDetailViewModel.CopayWorkflow.MOBILE_OPTIMIZED);
        }
    }
}
