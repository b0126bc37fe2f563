/*
 * Checks the care-team provider list shown in the library's component host. Each test builds a
 * fresh session, enables the scheduling and co-browsing features in the shared feature set, and
 * registers the care-team API and the API behind the patient switcher. Lists are read from the
 * RecyclerView's attached children once the adapter has loaded. The tests cover sorting and
 * filtering, the load-error path, the hospital-stay treatment team and its drill-down, the
 * provider pop-up's hide action, and a late photo result that must not overwrite a reused image
 * view. tearDown removes the features again, including the photo feature that one test adds, so
 * none leak between tests.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ProviderListFragmentTest {
    private TestSession session;
    private CareTeamComponentAPI api;

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        // FEATURES is static and shared, so whatever is added here must be removed in tearDown.
        TestSession.FEATURES.addAll(Arrays.asList(SupportedFeature.CARETEAM_SCHEDULING, SupportedFeature.HAPPY_TOGETHER));
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
        // The second API supplies the patient switcher that the hospital-stay test uses to move
        // back to the care team.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
        api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, CareTeamComponentAPI.class);
    }

    @After
    public void tearDown() {
        TestSession.FEATURES.removeAll(Arrays.asList(SupportedFeature.CARETEAM_SCHEDULING, SupportedFeature.HAPPY_TOGETHER, SupportedFeature.PROVIDER_PHOTOS));
    }

    private static RecyclerView list(ComponentActivity host) {
        RecyclerView list = ComponentHosts.fragmentOf(host).getView().findViewById(R.id.wp_careteam_providerlist_recyclerview);
        // Loading is asynchronous; the test waits until the adapter has items and at least one row
        // is attached.
        TestSession.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        // The looper idles first so pending layout or sort work is applied; names follow the
        // attached rows' layout order.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.wp_careteam_providerlist_item_name)).getText().toString());
        }
        return names;
    }

    private static View card(RecyclerView list, String name) {
        // Finds a row by its shown name, using the same child order that names reads.
        return list.getChildAt(names(list).indexOf(name));
    }

    @Test
    public void careTeamListsTheProvidersSortedAndFilteredWithTutorialAndRetrievalBanner() {
        ComponentActivity host = ComponentHosts.start(api.getCareTeamFragment(session.patientContext));
        RecyclerView list = list(host);

        assertEquals("Care Team", host.getTitle().toString());
        // The default order on first load.
        assertEquals(Arrays.asList("Maya Chen, MD", "Omar Haddad, MD", "Sam Price, DO"), names(list));
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_careteam_h2g_banner).getVisibility());
        // The tutorial appears as a dialog over the list on first load.
        assertEquals("Here are the providers who care for you. Tap one to message them, schedule with them or hide them.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Spinner sort = host.findViewById(R.id.wp_careteam_filter_spinner);
        // Choosing the third sort option reorders the rows.
        sort.setSelection(2); // role
        assertEquals(Arrays.asList("Omar Haddad, MD", "Sam Price, DO", "Maya Chen, MD"), names(list));
        // Ticking the hidden-providers box brings back the hidden provider, whose row shows the
        // hidden icon.
        host.findViewById(R.id.wp_careteam_hidden_providers_checkbox).performClick();
        assertEquals(Arrays.asList("Omar Haddad, MD", "Lena Ortiz, MD", "Sam Price, DO", "Maya Chen, MD"), names(list));
        assertEquals(View.VISIBLE, card(list, "Lena Ortiz, MD").findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon).getVisibility());
    }

    @Test
    public void careTeamThatCannotBeLoadedShowsTheEmptyListAndTheServerError() {
        // The session's second patient has a care team that cannot be loaded.
        ComponentActivity host = ComponentHosts.start(api.getCareTeamFragment(
                ContextProvider.get().getContext(session.organization, session.user, session.patients.get(1))));
        View empty = host.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        TestSession.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.findViewById(R.id.wp_careteam_providerlist_loadingview).getVisibility());
        // On the error path the empty-list text shows, the loading view hides and the generic
        // server-error toast appears.
        assertEquals(host.getString(R.string.wp_generic_servererror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hospitalStayListsTheTreatmentTeamSwitchesToTheCareTeamAndDrillsDown() {
        // The encounter comes from the hospital stay that ComponentHosts registers, and the title
        // is passed in by the caller.
        EncounterContext encounter = ComponentHosts.hospitalStay(session);
        ComponentActivity host = ComponentHosts.start(api.getEncounterProvidersFragment(encounter, "Hospital Stay"));
        RecyclerView list = list(host);

        assertEquals("Hospital Stay", host.getTitle().toString());
        assertEquals(Arrays.asList("Kim Lee, RN", "Ravi Patel, MD"), names(list));
        CheckBox pastMembers = host.findViewById(R.id.wp_careteam_inactive_members_checkbox);
        pastMembers.performClick();
        // Ticking the inactive-members box appends the past member after the current ones.
        assertEquals(Arrays.asList("Kim Lee, RN", "Ravi Patel, MD", "Ann Wu, MD"), names(list));

        card(list, "Ravi Patel, MD").performClick();
        // next returns the same host when no new activity starts, so the drill-down is a fragment
        // inside it, titled with the provider's name.
        ComponentActivity drilldown = ComponentHosts.next(host);
        assertTrue(ComponentHosts.fragmentOf(drilldown) instanceof ProviderDrilldownFragment);
        assertEquals("Ravi Patel, MD", drilldown.getTitle().toString());

        // After popping the drill-down, choosing the patient on the switcher swaps the list to the
        // care team and changes the title.
        host.getSupportFragmentManager().popBackStackImmediate();
        ((RadioButton) host.findViewById(com.brivitra.patientengagement.mychartnow.R.id.mychart_now_switcher_patient)).performClick();
        TestSession.await(() -> names(list(host)).contains("Maya Chen, MD"));
        assertEquals("Care Team", host.getTitle().toString());
    }

    @Test
    public void providerPopupOffersMessageScheduleAndHidesTheProvider() throws Exception {
        ComponentActivity host = ComponentHosts.start(api.getCareTeamFragment(session.patientContext));
        RecyclerView list = list(host);
        card(list, "Omar Haddad, MD").performClick();
        // Pending transactions run first, so the pop-up's dialog fragment is attached before it is
        // looked up by its tag.
        host.getSupportFragmentManager().executePendingTransactions();
        Dialog popup = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(
                "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment")).getDialog();

        assertEquals(View.VISIBLE, popup.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton).getVisibility());
        assertEquals("Request an appointment", ((Button) popup.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton)).getText().toString());
        Button hide = popup.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton);
        assertEquals("Hide from my care team", hide.getText().toString());
        // Hiding sends an update; the confirming toast means it finished, and the hidden provider
        // is then gone from the list.
        hide.performClick();
        TestSession.await(() -> "Your care team was updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Maya Chen, MD", "Sam Price, DO"), names(list));

        // A new care-team fragment also leaves the provider out, so the hide lasts beyond the
        // fragment that made it.
        ComponentActivity again = ComponentHosts.start(api.getCareTeamFragment(session.patientContext));
        assertEquals(Arrays.asList("Maya Chen, MD", "Sam Price, DO"), names(list(again)));
    }

    @Test
    public void photoArrivingForTheProviderARowShowedBeforeLeavesTheRowsNewProvider() throws Exception {
        TestSession.FEATURES.add(SupportedFeature.PROVIDER_PHOTOS);
        Context context = RuntimeEnvironment.getApplication();
        // The first provider's photo URL points at a drawable bundled in the app, while the second
        // provider has no photo.
        CareTeamProvider ann = GsonUtil.getGson().fromJson("{\"Name\": \"Ann\", \"PhotoURL\": \"android.resource://"
                + context.getPackageName() + "/" + R.drawable.ic_care_team_placeholder + "\"}", CareTeamProvider.class);
        CareTeamProvider bob = GsonUtil.getGson().fromJson("{\"Name\": \"Bob\"}", CareTeamProvider.class);
        ProviderImageView photo = new ProviderImageView(context);
        photo.setProviderImage(ann, "Ann", session.patientContext);
        // The same view is reused for the second provider before the first provider's photo has
        // arrived; its drawable at this point is kept for comparison.
        photo.setProviderImage(bob, "Bob", session.patientContext);
        Drawable bobs = photo.getDrawable();

        // Once Ann's photo has loaded again, her first load's callback has run too
        boolean[] annLoaded = {false};
        ImageLoader.loadImage(context, ann, (image, source) -> annLoaded[0] = true);
        TestSession.await(() -> annLoaded[0]);
        // The short sleep lets the earlier background load finish, and idling runs its posted
        // callback.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The late result for the first provider must not replace the image now shown for the
        // second.
        assertSame(bobs, photo.getDrawable());
    }
}
