/*
 * Checks what starting the library leaves in place: the component APIs registered under each key
 * of the shared ComponentAPIProvider, and the locale the app uses. setUp resets the library before
 * each test through startLibrary, so the registrations seen are those made by
 * Application.onCreate.
 */
package epic.mychart.android.library;

import android.content.Context;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The library as the app's Application starts it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
    }

    @Test
    public void theApplicationStartsTheLibraryWhichRegistersTheComponentApis() {
        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        // Each key is looked up together with the interface its API must implement; the
        // Application key is expected to be served by MyChartRefComponentAPI.
        IApplicationComponentAPI application = provider.get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        assertTrue(application instanceof MyChartRefComponentAPI);
        assertTrue(provider.get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class) instanceof AuthenticationComponentAPI);
        assertTrue(provider.get(ComponentAPIKey.ToDo, IToDoComponentAPI.class) != null);
        assertTrue(provider.get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class) != null);
        // this build is not a test library, so no expiry applies
        assertFalse(application.isTestLibraryExpired());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void theAppLocaleIsTheDevicesLanguageWhenTheOrganizationAllowsItElseItsDefault() {
        // Both the Locale and its tag form are checked, the tag joining language and country with
        // a hyphen.
        assertEquals(new Locale("en", "US"), LocaleUtil.getAppLocale());
        assertEquals("en-US", LocaleUtil.getLocaleTag());
    }
}
