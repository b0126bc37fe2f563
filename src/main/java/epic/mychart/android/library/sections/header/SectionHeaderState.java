/*
 * Carries a section header's title, the organizations whose data failed to load, and a title for
 * that group. Each field is set once by a constructor.
 */
package epic.mychart.android.library.sections.header;

import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list section's header: its title and the organizations whose data could not be loaded.
 */
public class SectionHeaderState {
    private final LocalizedText title;
    private final List<OrganizationInfo> failedOrganizations;
    private final LocalizedText failedOrganizationsTitle;

    public SectionHeaderState(LocalizedText title) {
        // A header with no failures gets an empty, modifiable ArrayList and a null
        // failed-organizations title.
        this(title, new ArrayList<>(), null);
    }

    public SectionHeaderState(LocalizedText title, List<OrganizationInfo> failedOrganizations, LocalizedText failedOrganizationsTitle) {
        this.title = title;
        // The list is stored as given, not copied, so later changes the caller makes show through
        // getFailedOrganizations.
        this.failedOrganizations = failedOrganizations;
        this.failedOrganizationsTitle = failedOrganizationsTitle;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public List<OrganizationInfo> getFailedOrganizations() {
        return failedOrganizations;
    }

    public LocalizedText getFailedOrganizationsTitle() {
        return failedOrganizationsTitle;
    }
}
