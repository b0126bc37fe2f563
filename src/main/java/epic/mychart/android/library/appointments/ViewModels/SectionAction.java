/*
 * Pairs a button label with the Runnable it triggers. run calls that Runnable on the caller's
 * thread, so the section view models that build these objects decide what a tap does.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * A button of a details section: its label and what it does.
 */
public class SectionAction {
    private final LocalizedText label;
    private final Runnable action;

    public SectionAction(int labelResId, Runnable action) {
        this(new LocalizedText.ResourceText(labelResId), action);
    }

    public SectionAction(LocalizedText label, Runnable action) {
        this.label = label;
        this.action = action;
    }

    public LocalizedText getLabel() {
        return label;
    }

    public void run() {
        action.run();
    }
}
