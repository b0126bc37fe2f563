/*
 * Base for dialogs that list one kind of choice for an appointment. A subclass instance goes
 * through withAppointment, which stores the appointment in the fragment's arguments so it survives
 * the fragment being recreated. Subclasses supply the title, the choice labels and what each
 * chosen index does. onCreateDialog builds the list from getChoices once, and refresh and
 * updateAppointment later refill that same adapter. Dismissing the dialog notifies the subclass's
 * listener.
 */
package epic.mychart.android.library.appointments.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.List;

/**
 * A popup over the appointment details listing the choices of one kind (eCheck-in, copay,
 * questionnaires) for the appointment.
 */
public abstract class CompositeAppointmentPopup extends DialogFragment {
    public interface Listener {
        void onPopupDismissed(CompositeAppointmentPopup popup);
    }

    private static final String ARG_APPOINTMENT = "appointment";
    private ArrayAdapter<String> adapter;

    protected static <T extends CompositeAppointmentPopup> T withAppointment(T popup, Appointment appointment) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_APPOINTMENT, appointment);
        // setArguments must run before the fragment is added to a fragment manager, so this
        // belongs where the popup is created.
        popup.setArguments(arguments);
        return popup;
    }

    protected Appointment getAppointment() {
        return getArguments() == null ? null : getArguments().getParcelable(ARG_APPOINTMENT);
    }

    protected abstract Listener getListener();

    protected abstract int getTitle();

    protected abstract List<String> getChoices();

    protected abstract void onChoice(int index);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter is kept so refresh can update the shown list in place instead of rebuilding
        // the dialog.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, getChoices());
        return new AlertDialog.Builder(requireContext()).setTitle(getTitle())
                .setAdapter(adapter, (dialog, which) -> onChoice(which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Shows the choices again for the appointment as it is now. */
    public void refresh() {
        // Before onCreateDialog the adapter is null, and after detaching there is no context; in
        // either case refresh does nothing.
        if (adapter != null && getContext() != null) {
            adapter.clear();
            adapter.addAll(getChoices());
        }
    }

    public void updateAppointment(Appointment appointment) {
        // The new appointment replaces the stored one, so getAppointment and the refilled choices
        // both see it.
        if (getArguments() != null) {
            getArguments().putParcelable(ARG_APPOINTMENT, appointment);
        }
        refresh();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getListener() != null) {
            getListener().onPopupDismissed(this);
        }
    }
}
