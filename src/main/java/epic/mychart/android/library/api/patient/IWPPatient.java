package epic.mychart.android.library.api.patient;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * A person who is a patient of the organization.
 */
public interface IWPPatient extends IWPPerson {
}
