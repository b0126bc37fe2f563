package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * Hears the header: the person the user switched to.
 */
public interface HeaderListener {
    /**
     * Called with the person tapped in the selection, after the selection has already been hidden.
     */
    void onPersonChanged(IPEPerson person);
}
