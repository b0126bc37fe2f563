/*
 * Shows one screen of fixed text about linking accounts at other organizations. Its title is a
 * string resource passed in the launch intent.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * What linking the user's accounts at other organizations does.
 */
public class CommunityOnboardingActivity extends MyChartActivity {
    private static final String EXTRA_TITLE = "epic.mychart.android.library.community.CommunityOnboardingActivity#title";

    public static Intent makeIntent(Context context, int titleRes, int page) {
        // Stores the title string resource id under EXTRA_TITLE.
        return new Intent(context, CommunityOnboardingActivity.class).putExtra(EXTRA_TITLE, titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is a single padded TextView built in code rather than an inflated layout.
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.wp_community_onboarding_text);
        setContentView(text);
        // Falls back to the generic title when the intent has no title extra.
        setTitle(getIntent().getIntExtra(EXTRA_TITLE, R.string.wp_community_onboarding_title_generic));
    }
}
