/*
 * Loads the organization directory from the StubServer and checks what it yields: the
 * organizations with their addresses, and the settings the load writes to PreferenceStore. The
 * loader answers through a Listener on another thread. The answer is therefore kept in a one-slot
 * array, and the test polls the main looper until that slot is filled.
 */
package epic.mychart.android.library;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;

import static org.junit.Assert.assertEquals;

/** The organization directory (phonebook) and the server settings it carries. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDirectoryListsTheOrganizationsAndKeepsTheReportSettings() throws Exception {
        // This test starts the library itself because it needs the returned base address to build
        // the expected URLs.
        String base = LibraryTestSupport.startLibrary();
        // Writes the same directory address startLibrary stores, so the loader reads it from the
        // base just returned.
        PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, base + "/directory/orginfo.xml");
        // A one-element array lets the anonymous listener store its answer from a lambda-free
        // callback: the item list on success, the HttpResponse on failure.
        Object[] answer = new Object[1];
        PhonebookLoader.loadPhonebook(context, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(ServiceResponse<WebServer> response) {
                answer[0] = response.getItems();
            }

            @Override
            public void onFailure(HttpResponse response) {
                answer[0] = response;
            }
        });
        // On failure the slot holds an HttpResponse, so the cast below throws a ClassCastException
        // instead of the wait timing out.
        LibraryTestSupport.await(() -> answer[0] != null);

        @SuppressWarnings("unchecked")
        List<WebServer> organizations = (List<WebServer>) answer[0];
        assertEquals(2, organizations.size());
        assertEquals("Northside Clinic", organizations.get(1).getOrganizationName());
        // Directory addresses come back as absolute URLs under the same base, for example base +
        // "/MyChart/" for the first organization.
        assertEquals(base + "/MyChart/", organizations.get(0).getUrl());
        assertEquals(base + "/MyChart/passwordrecovery", organizations.get(0).getPasswordRecoveryUrl());
        // The report address and a connection test timeout of 800 come from the directory; the
        // timeout is read with a default of 0, so a missing key would fail the assert.
        assertEquals(base + "/directory/report", PreferenceStore.getString("Preference_Report_Address"));
        assertEquals(800, PreferenceStore.getInt("ConnectionTestTimeout", 0));
    }
}
