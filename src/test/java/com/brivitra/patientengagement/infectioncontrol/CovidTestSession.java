package com.brivitra.patientengagement.infectioncontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in session as the library sets it up, for the COVID status and Now tests: the
 * organization, user and patients of stubs/data/patient.json with a token from the stand-in server,
 * and the component APIs MyChartManager.init registers. The other parts' APIs (MyChartRef, deep
 * links, home page, organization pop-ups, restricted-access sign-in) are doubles that record their
 * calls until the library lands them; the sign-in double uses the server's restricted-access calls.
 */
public final class CovidTestSession {
    public final Set<SupportedFeature> features = EnumSet.of(SupportedFeature.COVID_STATUS, SupportedFeature.PRELOGIN_COVID_STATUS,
            SupportedFeature.COVID_TEST_RESULTS, SupportedFeature.COVID_VACCINE_RECONCILIATION, SupportedFeature.COVID_REGISTRY_QUERY,
            SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO, SupportedFeature.COVID_PDF, SupportedFeature.HOW_TO_VIDEOS);
    /** Security points the patients lack; all others they hold. */
    public final Set<String> missingSecurityPoints = new HashSet<>(Collections.singleton("DENYINFECTIOUSDISEASESTATUS"));
    public final Map<String, String> deviceStrings = new HashMap<>();
    public final Fake myChartRef = new Fake();
    public final Fake deepLinks = new Fake();
    public final Fake homePage = new Fake();
    public final Fake popups = new Fake();
    public final Fake authentication = new Fake();
    public final String baseUrl;
    public final Organization organization = new Organization();
    public final User user;
    public final List<Patient> patients = new ArrayList<>();
    public String restrictedToken;
    private boolean restrictedSession;

    public CovidTestSession() throws Exception {
        baseUrl = StubServer.start() + "/MyChart/";
        JsonObject record = new JsonParser().parse(StubServer.readData("patient.json")).getAsJsonObject();
        String userId = record.getAsJsonObject("user").get("id").getAsString();
        user = new User(userId, StubServer.issueToken(userId));
        for (JsonElement p : record.getAsJsonArray("patients")) {
            JsonObject patient = p.getAsJsonObject();
            patients.add(new Patient(patient.get("id").getAsString(), patient.get("name").getAsString(), patient.get("index").getAsInt()));
        }
        signIn(user);
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, baseUrl);

        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        provider.register(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
        provider.register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());

        myChartRef.on("getDeviceStoredString", a -> deviceStrings.get((String) a[0]))
                .on("setDeviceStoredString", a -> deviceStrings.put((String) a[0], (String) a[1]))
                .on("hasPreloginCovidStatusToken", a -> restrictedToken != null)
                .on("isSelfSubmittedCustomerUsingHomepage", a -> true)
                .on("getAvailableSecondaryLoginMethodsToSetUp", a -> new ArrayList<>());
        deepLinks.on("constructEpicHttpDeepLinkUrl", a -> "epichttp://" + a[0] + (a[1] == null ? "" : "?" + query((Map<?, ?>) a[1])))
                .on("makeIntentForActivity", a -> new Intent(Intent.ACTION_VIEW, Uri.parse((String) a[0])));
        popups.on("getH2gErrorPopup", a -> H2GDataSourceFragment.newInstance((List) a[0], (String) a[1], true, true));
        authentication.on("hasRestrictedAccessToken", a -> restrictedToken != null)
                .on("getRestrictedAccessToken", a -> restrictedToken == null ? null : new RestrictedToken())
                .on("createRestrictedAccessToken", a -> createToken((UserContext) a[1], (String) a[3], (IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener) a[4]))
                .on("removeRestrictedAccessToken", a -> removeToken())
                .on("loginWithRestrictedAccessToken", a -> loginWithToken((IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener) a[4]))
                .on("hasCurrentRestrictedAccessSession", a -> restrictedSession);
        provider.register(ComponentAPIKey.MyChartRef, myChartRef.as(IMyChartRefComponentAPI.class));
        provider.register(ComponentAPIKey.DeepLinkManager, deepLinks.as(IDeepLinkComponentAPI.class));
        provider.register(ComponentAPIKey.HomePage, homePage.as(IHomePageComponentAPI.class));
        provider.register(ComponentAPIKey.HappyTogetherOrgPopup, popups.as(IH2GOrgPopupComponentAPI.class));
        provider.register(ComponentAPIKey.Authentication, authentication.as(IAuthenticationComponentAPI.class));
    }

    public PatientContext patient(int index) {
        return ContextProvider.get().getContext(organization, user, patients.get(index));
    }

    private void signIn(User signedIn) {
        ContextProvider.get().updateOrganization(organization);
        ContextProvider.get().updateUser(organization, Collections.singletonList(signedIn));
        ContextProvider.get().updatePatients(organization, signedIn, patients);
    }

    //region the restricted-access sign-in double (the server's calls)
    private Object createToken(UserContext userContext, String username, IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener) {
        WebService.forContext(userContext, "_2021", "Authentication/CreateRestrictedAccessToken", JsonObject.class)
                .addParameter("Username", username)
                .setCompleteListener(answer -> {
                    restrictedToken = answer.get("Token").getAsString();
                    listener.onSuccess();
                })
                .setErrorListener(e -> listener.onError(e.getMessage()))
                .run();
        return null;
    }

    private Object removeToken() {
        post("RemoveRestrictedAccessToken", restrictedToken).run();
        restrictedToken = null;
        return null;
    }

    private Object loginWithToken(IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener listener) {
        post("LoginWithRestrictedAccessToken", restrictedToken)
                .setCompleteListener(answer -> {
                    User restricted = new User(answer.get("UserId").getAsString(), answer.get("AccessToken").getAsString());
                    signIn(restricted);
                    restrictedSession = true;
                    listener.onLogin(ContextProvider.get().getContext(organization, restricted, patients.get(answer.get("PatientIndex").getAsInt())));
                })
                .setErrorListener(e -> listener.onError(e.getMessage()))
                .run();
        return null;
    }

    private WebService<JsonObject> post(String call, String token) {
        return new WebService<JsonObject>(true).setUrl(baseUrl + "_2021/Authentication/" + call)
                .setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
                .setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject.class, null))
                .addParameter("Token", token);
    }

    private final class RestrictedToken implements IAuthenticationComponentAPI.IRestrictedAccessToken {
        @Override public boolean hasValues() { return true; }
        @Override public String getOrgId() { return organization.getIdentifier(); }
        @Override public String getUsername() { return user.getUsername(); }
    }
    //endregion

    //region helpers
    /** Opens the COVID status screen the way the app does: the component API's fragment in the component host. */
    public static CovidHostActivity openStatus(CovidTestSession session, int patient) {
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        IInfectionControlComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        host.show(api.makeCovidStatusFragment(session.patient(patient), "COVID-19"));
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null);
        return host;
    }

    /** Runs the main looper (its clock included) until the condition holds; web services answer on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text view under root whose text starts with this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root that starts with this text (or the row it is in). */
    public static void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    public static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String query(Map<?, ?> args) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<?, ?> arg : new TreeMap<>(args).entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(arg.getKey()).append('=').append(arg.getValue());
        }
        return query.toString();
    }

    /** A double of another part's component API: records calls ("name" then the arguments) and answers from a table. */
    public static final class Fake implements InvocationHandler {
        public final List<List<Object>> calls = new ArrayList<>();
        private final Map<String, Function<Object[], Object>> answers = new HashMap<>();

        public Fake on(String method, Function<Object[], Object> answer) {
            answers.put(method, answer);
            return this;
        }

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        /** The arguments of the calls made to this method. */
        public List<List<Object>> calls(String method) {
            List<List<Object>> made = new ArrayList<>();
            for (List<Object> call : calls) {
                if (call.get(0).equals(method)) {
                    made.add(call.subList(1, call.size()));
                }
            }
            return made;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Fake";
            }
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            call.addAll(args == null ? Collections.emptyList() : Arrays.asList(args));
            calls.add(call);
            Function<Object[], Object> answer = answers.get(method.getName());
            Object result = answer == null ? null : answer.apply(args);
            Class<?> type = method.getReturnType();
            if (result == null && type.isPrimitive() && type != void.class) {
                return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : (Object) 0L;
            }
            return type == void.class ? null : result;
        }
    }
    //endregion

    //region session objects
    public final class Organization implements IPEOrganization, IPETheme {
        @Override public String getIdentifier() { return "QUALETRA"; }
        @Override public String getWebsiteName() { return "OneChart"; }
        @Override public String getMyChartBrandName() { return "OneChart"; }
        @Override public IPETheme getTheme() { return this; }
        @Override public boolean isFeatureAvailable(SupportedFeature feature) { return features.contains(feature); }
        @Override public String getCustomString(Context context, OrganizationCustomString key) { return key.name(); }
        @Override public String getCustomString(Context context, OrganizationCustomString key, Map<String, String> options) { return key.name(); }
        @Override public boolean shouldSuppressHomepageOnboarding(Context context) { return false; }
        @Override public int getBrandedColor(Context context, BrandedColor color) { return color == BrandedColor.BACKGROUND_COLOR ? Color.WHITE : 0xFF00529B; }
    }

    public static final class User implements IPEUser {
        private final String id;
        private final String token;

        User(String id, String token) {
            this.id = id;
            this.token = token;
        }

        @Override public String getIdentifier() { return id; }
        @Override public String getUsername() { return "alex"; }
        @Override public String getNickname(Context context, boolean formal) { return "Alex"; }
        @Override public String getLocaleString() { return "en-US"; }
        @Override public String getDeviceID() { return "device-1"; }
        @Override public boolean hasSecurityPoint(String securityPoint) { return true; }
        @Override public boolean isTimeout() { return false; }
        @Override public String getWebServiceUrl(UrlType urlType) { return null; }
        @Override public String getToken(TokenType tokenType) { return token; }
    }

    public final class Patient implements IPEPatient, IPEPatientIndex {
        private final String id;
        private final String name;
        private final int index;
        private String nowContextId;
        /** The patient's own web service URL; null uses the organization's. */
        public String url;

        Patient(String id, String name, int index) {
            this.id = id;
            this.name = name;
            this.index = index;
        }

        @Override public String getIdentifier() { return id; }
        @Override public String getWPRID() { return id; }
        @Override public String getNickname() { return name.split(" ")[0]; }
        @Override public boolean hasSecurityPoint(String securityPoint) { return !missingSecurityPoints.contains(securityPoint); }
        @Override public String getWebServiceUrl(UrlType urlType) { return url; }
        @Override public int getColor(Context context) { return 0xFF2E7D32; }
        @Override public int getTextColor(Context context) { return Color.BLACK; }
        @Override public String getNowContextId() { return nowContextId; }
        @Override public void setNowContextId(String contextId) { nowContextId = contextId; }
        @Override public int getPatientIndex() { return index; }
    }
    //endregion
}
