/*
 * Builds a signed-in session for the core's tests. The constructor starts the stub server and
 * reads patient.json. It then registers the organization, then the user, then the patients with
 * ContextProvider, because each later update takes the earlier objects. Next it points the
 * Interconnect URL at the server and takes the user context and the first patient's context. It
 * registers Application last, because Application returns those contexts. Application's logout
 * sets loggedOut, which is also what isFullyAuthenticated reads. await pumps the main looper until
 * a condition holds.
 */
package com.brivitra.patientengagement.core;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer;

/**
 * The signed-in session the library sets up, for the core's tests: the organization, user and
 * patients of stubs/data/patient.json, a token from the stand-in server and its URL as the
 * Interconnect URL. The application API stands in for the library's until it lands.
 */
public final class TestSession {
    /**
     * Organization.isFeatureAvailable reports exactly these two features and no others.
     */
    public static final Set<SupportedFeature> FEATURES = EnumSet.of(SupportedFeature.MO_DIRECT_URL, SupportedFeature.HOW_TO_VIDEOS);

    public final Organization organization;
    public final User user;
    public final List<Patient> patients = new ArrayList<>();
    public final UserContext userContext;
    public final PatientContext patientContext;
    /**
     * Starts false; Application.logout sets it, and isFullyAuthenticated reports its negation.
     */
    public boolean loggedOut;

    public TestSession() throws Exception {
        String base = StubServer.start() + "/MyChart/";
        // The record must hold "organization", "user" and "patients" objects, read below.
        JsonObject record = new JsonParser().parse(StubServer.readData("patient.json")).getAsJsonObject();
        organization = new Organization(record.getAsJsonObject("organization"));
        JsonObject userJson = record.getAsJsonObject("user");
        // The token is issued by the stub server for this user id, and User hands it out for every
        // token type.
        user = new User(userJson.get("id").getAsString(), StubServer.issueToken(userJson.get("id").getAsString()));
        JsonArray patientArray = record.getAsJsonArray("patients");
        for (JsonElement p : patientArray) {
            patients.add(new Patient(p.getAsJsonObject().get("id").getAsString(), p.getAsJsonObject().get("name").getAsString(), p.getAsJsonObject().get("index").getAsInt()));
        }
        ContextProvider.get().updateOrganization(organization);
        ContextProvider.get().updateUser(organization, Arrays.asList(user));
        ContextProvider.get().updatePatients(organization, user, patients);
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, base);
        userContext = ContextProvider.get().getContext(organization, user);
        // Uses the first patient, so patient.json must list at least one patient or get(0) throws.
        patientContext = ContextProvider.get().getContext(organization, user, patients.get(0));
        // Registered last, so getCurrentUserContext and getCurrentPatientContext never return the
        // unset fields.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Application, new Application());
    }

    /** Runs the main looper until the condition holds (web services answer on other threads). */
    public static void await(java.util.function.BooleanSupplier condition) {
        // Allows the condition 10000 ms before failing the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task queued on the main looper, such as the page loads
            // ShadowLoadingWebView posts, before checking again.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                // The short sleep gives other threads time to deliver results between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One object serves as both organization and theme; each getter reads its JSON field on every
     * call.
     */
    public static final class Organization implements IPEOrganization, IPETheme {
        private final JsonObject _json;

        Organization(JsonObject json) {
            _json = json;
        }

        @Override public String getIdentifier() { return _json.get("id").getAsString(); }
        @Override public String getWebsiteName() { return _json.get("websiteName").getAsString(); }
        @Override public String getMyChartBrandName() { return _json.get("brandName").getAsString(); }
        @Override public IPETheme getTheme() { return this; }
        @Override public boolean isFeatureAvailable(SupportedFeature feature) { return FEATURES.contains(feature); }
        /**
         * Custom strings come back as the key's enum name, so tests can match them without
         * resources.
         */
        @Override public String getCustomString(Context context, OrganizationCustomString key) { return key.name(); }
        @Override public String getCustomString(Context context, OrganizationCustomString key, Map<String, String> options) { return key.name(); }
        @Override public boolean shouldSuppressHomepageOnboarding(Context context) { return false; }

        @Override
        public int getBrandedColor(Context context, BrandedColor color) {
            // Positive-button text is white; every other branded color is the same opaque value.
            return color == BrandedColor.POSITIVE_BUTTON_TEXT_COLOR ? Color.WHITE : 0xFF00529B;
        }
    }

    /**
     * The token is fixed at construction and returned for any TokenType; getWebServiceUrl gives
     * null.
     */
    public static final class User implements IPEUser {
        private final String _id;
        private final String _token;

        User(String id, String token) {
            _id = id;
            _token = token;
        }

        @Override public String getIdentifier() { return _id; }
        @Override public String getUsername() { return "alex"; }
        @Override public String getNickname(Context context, boolean formal) { return "Alex"; }
        @Override public String getLocaleString() { return "en-US"; }
        @Override public String getDeviceID() { return "device-1"; }
        /**
         * Every security point is granted.
         */
        @Override public boolean hasSecurityPoint(String securityPoint) { return true; }
        @Override public boolean isTimeout() { return false; }
        @Override public String getWebServiceUrl(UrlType urlType) { return null; }
        @Override public String getToken(TokenType tokenType) { return _token; }
    }

    /**
     * The id also serves as the WPRID. The now-context id is the patient's only mutable state and
     * stays null until it is set.
     */
    public static final class Patient implements IPEPatient, IPEPatientIndex {
        private final String _id;
        private final String _name;
        private final int _index;
        private String _nowContextId;

        Patient(String id, String name, int index) {
            _id = id;
            _name = name;
            _index = index;
        }

        @Override public String getIdentifier() { return _id; }
        @Override public String getWPRID() { return _id; }
        @Override public String getNickname() { return _name; }
        @Override public boolean hasSecurityPoint(String securityPoint) { return true; }
        @Override public String getWebServiceUrl(UrlType urlType) { return null; }
        @Override public int getColor(Context context) { return 0xFF2E7D32; }
        @Override public int getTextColor(Context context) { return Color.WHITE; }
        @Override public String getNowContextId() { return _nowContextId; }
        @Override public void setNowContextId(String contextId) { _nowContextId = contextId; }
        @Override public int getPatientIndex() { return _index; }
    }

    /**
     * A non-static inner class, so it reads this session's contexts and loggedOut field directly.
     */
    private final class Application implements IApplicationComponentAPI {
        @Override public boolean isFullyAuthenticated() { return !loggedOut; }
        @Override public UserContext getCurrentUserContext() { return userContext; }
        @Override public PatientContext getCurrentPatientContext() { return patientContext; }
        @Override public void switchCurrentPerson(Context context, IPEPerson person) { }
        @Override public boolean isSelfSubmittedApp() { return false; }
        @Override public boolean isTestLibraryExpired() { return false; }
        /**
         * Logging out only sets the flag, which turns isFullyAuthenticated false.
         */
        @Override public void logout(Context context) { loggedOut = true; }
        @Override public void switchOrg(Context context) { }
    }
}
