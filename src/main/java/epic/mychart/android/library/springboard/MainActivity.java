package epic.mychart.android.library.springboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The springboard: the features the current person may open, each opened by its deep link.
 */
public class MainActivity extends MyChartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_springboard);
        setSupportActionBar(findViewById(R.id.wp_toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, not only on create, so coming back after a logout
        // closes the springboard instead of listing features.
        if (!BinaryUtil.isLoggedIn()) {
            finish();
            return;
        }
        final List<BaseFeatureType> features = getFeatures();
        List<String> names = new ArrayList<>();
        for (BaseFeatureType feature : features) {
            names.add(feature.getName(this));
        }
        ListView list = findViewById(R.id.wp_springboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // A position in names is a position in features, because names was built from features in
        // the same order.
        list.setOnItemClickListener((parent, view, position, id) ->
                DeepLinkManager.openDeepLink(this, "epichttp://" + features.get(position).getWebMode()));
    }

    /** The features with a page that the current person has access to. */
    private List<BaseFeatureType> getFeatures() {
        // Access checks run only when nothing is cached. SpringboardBroadcastReceiver clears the
        // cache so the list is built again.
        List<BaseFeatureType> features = SpringboardCache.getFeatures();
        if (features == null) {
            features = new ArrayList<>();
            for (BaseFeatureType feature : BaseFeatureType.values()) {
                // A feature without a web mode has no link to check or open, so it is left out.
                if (feature.getWebMode() != null && DeepLinkManager.checkDeepLinkAccess("epichttp://" + feature.getWebMode(),
                        AppSession.getCurrentPerson()) == WPAccessResult.ACCESS_ALLOWED) {
                    features.add(feature);
                }
            }
            // An empty result is cached too, so a person with no access is not checked again until
            // the cache is cleared.
            SpringboardCache.setFeatures(features);
        }
        return features;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_springboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_springboard_logout) {
            BinaryUtil.logout(this, false, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
