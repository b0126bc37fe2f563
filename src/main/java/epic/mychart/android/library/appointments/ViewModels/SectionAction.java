package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * A button of a details section: its label and what it does.
 */
public class SectionAction {
    private final LocalizedText label;
    private final Runnable action;

    public SectionAction(int labelResId, Runnable action) {
        this.label = new LocalizedText.ResourceText(labelResId);
        this.action = action;
    }

    public LocalizedText getLabel() {
        return label;
    }

    public void run() {
        action.run();
    }
}
