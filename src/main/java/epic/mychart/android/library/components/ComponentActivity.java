/*
 * Hosts one component fragment that is rebuilt from the class name and arguments createIntent puts
 * in the intent. onCreate creates the fragment with the fragment factory and places it in the
 * container only on first creation. The fragment then calls back through the host methods: a
 * drill-down replaces the shown fragment on the back stack, an alert shows as a dialog, and any
 * other navigation starts a fresh ComponentActivity. Back and the up button first let the shown
 * fragment handle back navigation. closeComponentFragment pops the back stack, and only when the
 * stack is empty does it set a result and finish.
 */
package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * The screen a component's fragment runs in. The fragment travels in the intent as its class and
 * arguments and is made again here; the fragment reaches its host through {@link IComponentHost}:
 * a drill-down replaces it on a back stack, an alert shows as a dialog, a new workflow is a new screen.
 */
public class ComponentActivity extends MyChartActivity implements IComponentHost {
    /**
     * The fragment object itself never travels in the intent, only these two extras, and onCreate
     * rebuilds a new instance from them.
     */
    private static final String EXTRA_FRAGMENT = "epic.mychart.android.library.components.ComponentActivity#fragment";
    private static final String EXTRA_ARGUMENTS = "epic.mychart.android.library.components.ComponentActivity#arguments";

    /**
     * It is only stored and read back through the IComponentHost methods, and nothing in this
     * class acts on it.
     */
    private boolean allowPopUpInterruptions = true;

    /** An intent showing the fragment; null when there is no fragment. */
    public static Intent createIntent(Context context, Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        Intent intent = new Intent(context, ComponentActivity.class);
        // The name must be one the fragment factory can instantiate; the default factory needs a
        // public no-argument constructor.
        intent.putExtra(EXTRA_FRAGMENT, fragment.getClass().getName());
        intent.putExtra(EXTRA_ARGUMENTS, fragment.getArguments());
        return intent;
    }

    /** Adds a text the hosted fragment reads from its activity's intent. */
    public static Intent addStringExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_component_activity);
        Toolbar toolbar = findViewById(R.id.wp_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, and replacing it here
        // would swap in a new instance without its state.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
            // An intent not built by createIntent has no class name, so the screen closes instead
            // of failing in instantiate.
            if (name == null) {
                finish();
                return;
            }
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.wp_component_container);
        // A fragment that is not an IComponentFragment, or that returns false, gets the default
        // behaviour: a drill-down is popped, otherwise the screen closes.
        if (!(shown instanceof IComponentFragment) || !((IComponentFragment) shown).handleBackNavigation()) {
            super.onBackPressed();
        }
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        // ALERT with a fragment that is not a DialogFragment is not DRILLDOWN either, so it falls
        // through to a new screen.
        if (navigationType == NavigationType.ALERT && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), fragment.getClass().getName());
        } else if (navigationType == NavigationType.DRILLDOWN) {
            // Adding to the back stack lets back or closeComponentFragment return to the fragment
            // shown before.
            getSupportFragmentManager().beginTransaction().replace(R.id.wp_component_container, fragment).addToBackStack(null).commit();
        } else {
            // Only the class and arguments reach the new screen, so state set on the instance
            // outside its arguments is lost.
            Intent intent = createIntent(this, fragment);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        // The shared elements are ignored, so this launches exactly as the two-argument version
        // does.
        launchComponentFragment(fragment, navigationType);
    }

    @Override
    public void closeComponentFragment(int resultCode) {
        closeComponentFragment(resultCode, null);
    }

    @Override
    public void closeComponentFragment(int resultCode, Intent data) {
        // For example, after two drill-downs the count is 2: two closes return to the first
        // fragment, and a third sets the result and finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean handleWebServiceTaskFailed(WebServiceFailedException exception) {
        // The exception is not inspected, so every failure shows the same generic server error
        // text. Returning true reports the failure as handled.
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException exception) {
        handleWebServiceTaskFailed(exception);
        finish();
        return true;
    }

    @Override
    public void setAllowPopUpInterruptions(boolean allow) {
        allowPopUpInterruptions = allow;
    }

    @Override
    public boolean allowPopUpInterruptions() {
        return allowPopUpInterruptions;
    }

    @Override
    public void setToolBarVisibility(boolean visible) {
        // GONE takes the app bar out of the layout, not just out of sight.
        findViewById(R.id.wp_app_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
