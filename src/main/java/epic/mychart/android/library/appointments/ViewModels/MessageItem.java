package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * A row holding a message, e.g. no appointments or a load failure.
 */
public class MessageItem implements AppointmentListItem {
    private final LocalizedText message;

    /**
     * Stored as given, without a null check.
     */
    public MessageItem(LocalizedText message) {
        this.message = message;
    }

    public LocalizedText getMessage() {
        return message;
    }
}
