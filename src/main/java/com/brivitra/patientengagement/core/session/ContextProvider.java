/*
 * Keeps one process-wide store, created lazily, of the signed-in organization, its users, patients
 * per user, and encounters per user and patient. The update methods feed it. The getContext
 * overloads wrap these objects in new context instances and return null when any needed part is
 * null. Contexts read back from parcels look objects up by identifier in the stored lists.
 * Switching to an organization with a different identifier clears all stored users, patients and
 * encounters.
 */
package com.brivitra.patientengagement.core.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the session's organization, users, patients and encounters, as the library reports them
 * after sign-in, and hands out the contexts the components work in.
 */
public class ContextProvider {
    private static ContextProvider _instance;

    private IPEOrganization _organization;
    private final List<IPEUser> _users = new ArrayList<>();
    private final Map<String, List<IPEPatient>> _patients = new HashMap<>();
    private final Map<String, List<IPEEncounter>> _encounters = new HashMap<>();

    private ContextProvider() {
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized ContextProvider get() {
        if (_instance == null) {
            _instance = new ContextProvider();
        }
        return _instance;
    }

    /** The theme of the organization signed in to, or null when there is none. */
    public static IPETheme getThemeForCurrentOrganization() {
        IPEOrganization organization = get()._organization;
        return organization == null ? null : organization.getTheme();
    }

    //region updates from the library
    public synchronized void updateOrganization(IPEOrganization organization) {
        // For example, moving from an organization with identifier A to one with B clears users,
        // patients and encounters. An update with the same identifier only replaces the
        // organization object.
        if (!Objects.equals(OrganizationContext.idOf(organization), OrganizationContext.idOf(_organization))) {
            _users.clear();
            _patients.clear();
            _encounters.clear();
        }
        _organization = organization;
    }

    public synchronized void updateUser(IPEOrganization organization, List<? extends IPEUser> users) {
        // The organization update runs first, so a change of organization clears old data before
        // the new users are stored. Users are replaced as a whole on every call.
        updateOrganization(organization);
        _users.clear();
        _users.addAll(users);
    }

    public synchronized void updatePatients(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients) {
        // Patients are keyed by the user's identifier, and the list is copied. The organization
        // argument is not read.
        _patients.put(UserContext.idOf(user), new ArrayList<IPEPatient>(patients));
    }

    public synchronized void updateEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<? extends IPEEncounter> encounters) {
        // The key joins the user and patient identifiers, and any existing list for the same pair
        // is replaced.
        _encounters.put(key(user, patient), new ArrayList<IPEEncounter>(encounters));
    }
    //endregion

    //region contexts
    public synchronized OrganizationContext getContext() {
        // A new context object is made on each call, and null is returned before any organization
        // is known.
        return _organization == null ? null : new OrganizationContext(_organization);
    }

    public UserContext getContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        return new UserContext(organization, user);
    }

    public PatientContext getContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }
        return new PatientContext(organization, user, patient);
    }

    public BedsideContext getContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        if (organization == null || user == null || patient == null || encounter == null) {
            return null;
        }
        return new BedsideContext(organization, user, patient, encounter);
    }

    /** The context of a stored encounter, by its identifier; null when it is not known. */
    public BedsideContext getContext(IPEOrganization organization, IPEUser user, IPEPatient patient, String encounterId) {
        // An unknown encounter identifier makes findEncounter return null, which the four-object
        // overload turns into a null context.
        return getContext(organization, user, patient, findEncounter(user, patient, encounterId));
    }

    /** The current organization's user with this identifier, in the signed-in session. */
    public UserContext getContext(String userId, String sessionKey) {
        // sessionKey is not read. The user is looked up only among the current organization's
        // stored users.
        return getUserContext(userId);
    }

    public PatientContext getContext(String userId, String sessionKey, String patientId) {
        // sessionKey is not read here either. The patient is searched only among the stored
        // patients of the user with that identifier.
        return getPatientContext(userId, patientId);
    }
    //endregion

    //region lookups by identifier (contexts read back from parcels)
    synchronized UserContext getUserContext(String userId) {
        // An unknown user identifier, or no current organization, gives null.
        return getContext(_organization, findUser(userId));
    }

    synchronized PatientContext getPatientContext(String userId, String patientId) {
        IPEUser user = findUser(userId);
        return getContext(_organization, user, findPatient(user, patientId));
    }

    synchronized BedsideContext getBedsideContext(String userId, String patientId, String encounterId) {
        IPEUser user = findUser(userId);
        IPEPatient patient = findPatient(user, patientId);
        return getContext(_organization, user, patient, findEncounter(user, patient, encounterId));
    }

    synchronized List<IPEUser> getUsers(IPEOrganization organization) {
        // A different organization, including null against a known one, yields an empty list.
        // Otherwise callers get a copy, so they cannot change the stored users.
        if (!Objects.equals(OrganizationContext.idOf(organization), OrganizationContext.idOf(_organization))) {
            return new ArrayList<>();
        }
        return new ArrayList<>(_users);
    }

    synchronized List<IPEPatient> getPatients(IPEOrganization organization, IPEUser user) {
        // A user with no stored patients gives an empty list rather than null.
        List<IPEPatient> patients = _patients.get(UserContext.idOf(user));
        return patients == null ? new ArrayList<IPEPatient>() : new ArrayList<>(patients);
    }

    private IPEUser findUser(String userId) {
        for (IPEUser user : _users) {
            // Objects.equals matches a null identifier to a null userId, and the first match in
            // list order wins.
            if (Objects.equals(user.getIdentifier(), userId)) {
                return user;
            }
        }
        return null;
    }

    private IPEPatient findPatient(IPEUser user, String patientId) {
        // The first patient with an equal identifier wins, and when none matches the result is
        // null.
        for (IPEPatient patient : getPatients(_organization, user)) {
            if (Objects.equals(patient.getIdentifier(), patientId)) {
                return patient;
            }
        }
        return null;
    }

    private synchronized IPEEncounter findEncounter(IPEUser user, IPEPatient patient, String encounterId) {
        List<IPEEncounter> encounters = _encounters.get(key(user, patient));
        if (encounters != null) {
            for (IPEEncounter encounter : encounters) {
                if (Objects.equals(encounter.getIdentifier(), encounterId)) {
                    return encounter;
                }
            }
        }
        return null;
    }

    private static String key(IPEUser user, IPEPatient patient) {
        // For example, user identifier u1 and patient identifier p9 give the key u1/p9.
        return UserContext.idOf(user) + "/" + PatientContext.idOf(patient);
    }
    //endregion
}
