/*
 * Loads the directory and lists its organization names. On a tap it makes that organization
 * current and opens LoginActivity, whose onCreate reads MyChartManager.getOrganization() to know
 * where to sign in. A failed load shows a toast and leaves the list empty.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The organization picker: the organizations of the directory (phonebook); the one chosen is
 * the one the login screen signs in to.
 */
public class PreferredProvidersActivity extends MyChartActivity {

    /** A branded app signs in to its own organization only. */
    public static boolean shouldHideOrgSelection() {
        return MyChartManager.isBrandedApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_preferred_providers);
        setTitle(R.string.wp_orgs_title);
        PhonebookLoader.loadPhonebook(this, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(ServiceResponse<WebServer> response) {
                show(response.getItems());
            }

            @Override
            public void onFailure(HttpResponse response) {
                Toast.makeText(PreferredProvidersActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void show(final List<WebServer> servers) {
        // names is built in the same order as servers, so a tapped row position indexes both
        // lists; for example, tapping row 2 picks servers.get(2).
        List<String> names = new ArrayList<>();
        for (WebServer server : servers) {
            names.add(server.getOrganizationName());
        }
        ListView list = findViewById(R.id.wp_providers_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            WebServer server = servers.get(position);
            // The organization is set before LoginActivity starts, since its onCreate reads the
            // organization when the screen is created.
            MyChartManager.setOrganization(server);
            MyChartManager.setServerUrl(server.getUrl());
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing removes the picker from the back stack, so Back from the login screen does
            // not return here.
            finish();
        });
    }
}
