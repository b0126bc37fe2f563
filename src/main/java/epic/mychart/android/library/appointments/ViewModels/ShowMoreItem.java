package epic.mychart.android.library.appointments.ViewModels;

/**
 * A row that shows the section's held-back appointments when tapped.
 */
public class ShowMoreItem implements AppointmentListItem {
    public interface Listener {
        void onShowMoreTapped(ShowMoreItem item);
    }

    private final Listener listener;

    public ShowMoreItem(Listener listener) {
        this.listener = listener;
    }

    public void onTapped() {
        // Passes the row itself so the listener knows which row was tapped.
        listener.onShowMoreTapped(this);
    }
}
