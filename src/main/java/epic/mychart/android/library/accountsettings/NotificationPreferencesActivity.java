/*
 * Shows notification preferences and contacts from the starting intent as one flat text list; no
 * server call is made. Start it with makeIntent. Preferences travel as a serializable map extra
 * and contacts as a string-list extra.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The patient's notification preferences and the contacts notifications are sent to.
 */
public class NotificationPreferencesActivity extends MyChartActivity {
    private static final String EXTRA_PREFERENCES = "epic.mychart.android.library.accountsettings.NotificationPreferencesActivity#preferences";
    private static final String EXTRA_CONTACTS = "epic.mychart.android.library.accountsettings.NotificationPreferencesActivity#contacts";

    /**
     * A LinkedHashMap, such as the one from GetPatientPreferencesResponse, is a HashMap and can be
     * passed here.
     */
    public static Intent makeIntent(Context context, HashMap<String, String> preferences, ArrayList<String> contacts) {
        return new Intent(context, NotificationPreferencesActivity.class).putExtra(EXTRA_PREFERENCES, preferences)
                .putStringArrayListExtra(EXTRA_CONTACTS, contacts);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_devices_personal_information);
        ArrayList<String> rows = new ArrayList<>();
        // The cast is unchecked. A missing extra gives null, which is handled below.
        HashMap<String, String> preferences = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_PREFERENCES);
        if (preferences != null) {
            for (Map.Entry<String, String> preference : preferences.entrySet()) {
                // For example, key "Email" with value "On" becomes the row "Email: On".
                rows.add(preference.getKey() + ": " + preference.getValue());
            }
        }
        ArrayList<String> contacts = getIntent().getStringArrayListExtra(EXTRA_CONTACTS);
        if (contacts != null) {
            // Contacts come after all preference rows, as plain rows.
            rows.addAll(contacts);
        }
        // The ListView is built in code, so this screen uses no layout file.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
