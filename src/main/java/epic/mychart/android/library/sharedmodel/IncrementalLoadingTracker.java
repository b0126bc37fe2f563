package epic.mychart.android.library.sharedmodel;

/**
 * The paging state of one organization's past records: the next page to ask for, or complete.
 */
public class IncrementalLoadingTracker {
    private final OrganizationInfo organization;
    private String nextPageToken;
    private boolean complete;

    public IncrementalLoadingTracker(OrganizationInfo organization, String nextPageToken) {
        this.organization = organization;
        // Goes through the setter so that complete is derived from the first token too.
        setNextPageToken(nextPageToken);
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    /** A blank token means the organization has no more pages. */
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        // A null, empty or whitespace-only token such as "  " marks the organization complete. The
        // token is still stored as given.
        complete = nextPageToken == null || nextPageToken.trim().isEmpty();
    }

    public boolean isComplete() {
        return complete;
    }
}
