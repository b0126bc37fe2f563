package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The person a user last chose to view on the home page, stored on the device.
 */
public class SavedPersonHelper {
    private SavedPersonHelper() {
    }

    private static IMyChartRefComponentAPI getStore() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
    }

    /** The person stored for the user, when they are still one of the user's persons. */
    public static IPEPerson getSavedPerson(UserContext userContext) {
        IMyChartRefComponentAPI store = getStore();
        // Without the MyChartRef API nothing is stored, so no person comes back.
        String id = store == null ? null : store.getDefaultPersonWprId(userContext.getUser().getIdentifier());
        for (IPEPerson person : userContext.getPersonList()) {
            // Matched against the user's current persons, so a stored person no longer on the list
            // gives null. A null id matches nobody.
            if (person.getIdentifier().equals(id)) {
                return person;
            }
        }
        return null;
    }

    public static void savePerson(UserContext userContext, IPEPerson person) {
        IMyChartRefComponentAPI store = getStore();
        // Without the store the choice is dropped.
        if (store != null) {
            store.setDefaultPersonWprId(userContext.getUser().getIdentifier(), person.getIdentifier());
        }
    }
}
