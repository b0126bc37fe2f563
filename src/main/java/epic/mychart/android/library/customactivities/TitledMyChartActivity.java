package epic.mychart.android.library.customactivities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.BinaryUtil;

/**
 * A library screen with a collapsing toolbar. Its subclasses fill it through hooks: the layout,
 * the views, and whether their data is loaded (or how to load it). State survives recreation
 * through saveState/restoreState and the retained state.
 */
public abstract class TitledMyChartActivity extends MyChartActivity implements AppBarLayout.OnOffsetChangedListener {
    /** The result code of a screen that ended the session. */
    public static final int RESULT_LOGGED_OUT = 10001;

    protected Toolbar toolbar;
    protected ActionBar actionBar;
    protected AppBarLayout appBarLayout;
    protected boolean toolBarExpanded = true;
    protected boolean toolBarExpansionRequested;
    protected boolean sessionActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is set, so no view exists yet.
        onBeforeLayout(savedInstanceState);
        super.onCreate(savedInstanceState);
        // getLayout must give a real layout id; a subclass overrides one of the three layout
        // hooks.
        setContentView(getLayout());
        toolbar = findViewById(R.id.wp_toolbar);
        // The toolbar is optional. Layouts without wp_toolbar get no action bar set up here, and
        // actionBar stays null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(shouldShowBackButton());
        }
        appBarLayout = findViewById(R.id.wp_app_bar);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
        // The saved bundle is restored first and the retained object after it, so the retained
        // state wins where both set the same field.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        @SuppressWarnings("deprecation")
        Object retained = getLastCustomNonConfigurationInstance();
        // isValidState lets a subclass turn down a retained object it cannot use.
        if (retained != null && isValidState(retained)) {
            restoreRetainedState(retained);
        }
        // The bundle is null on a first start.
        initFragments(savedInstanceState);
    }

    /**
     * The views are built once the screen's own onCreate has read its launch extras.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views are built before loading starts.
        initializeViews();
        onAfterCreate(savedInstanceState);
        // the views show what is loaded, or what loads later
        if (!isDataLoaded() && !hasCachedData()) {
            // Loads only when the data is neither loaded nor cached. With the default hooks
            // (loaded is true) nothing is loaded.
            loadData();
        }
        setUpViews();
        // With the default hooks both checks are true, so onDataReady is called.
        if (hasLoadedContent() && isDataReady()) {
            onDataReady();
        } else {
            onDataUnavailable();
        }
        // With the default hooks loading is off, so the display fragment is shown.
        if (isLoadingEnabled() && !isDisplayFragmentAdded()) {
            showLoadingFragment();
        } else {
            showDisplayFragment();
        }
    }

    /**
     * The first non-zero of getLayoutResId, getLayoutId and getLayoutResourceId wins. For example,
     * 0, then 5, then 7 gives 5.
     */
    private int getLayout() {
        int layout = getLayoutResId();
        if (layout == 0) {
            layout = getLayoutId();
        }
        return layout == 0 ? getLayoutResourceId() : layout;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after super, so subclass entries go into the same bundle the framework saves.
        saveState(outState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // The next instance gets this object back from getLastCustomNonConfigurationInstance in
        // onCreate across a configuration change.
        return getRetainedState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A logout is checked before the request code, so a screen that ended the session closes
        // this one whatever it was started for.
        if (resultCode == RESULT_LOGGED_OUT) {
            onLogoutResult();
        } else if (FileChooserType.fromValue(requestCode) != null) {
            onFileChooserResult(requestCode, resultCode, data);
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
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means fully expanded; any scroll at all counts as collapsed.
        toolBarExpanded = verticalOffset == 0;
    }

    public void setToolBarExpanded(boolean expanded) {
        // The request is remembered even when the layout has no app bar.
        toolBarExpansionRequested = expanded;
        if (appBarLayout != null) {
            appBarLayout.setExpanded(expanded, true);
        }
    }

    public void setToolBarVisibility(boolean visible) {
        if (appBarLayout != null) {
            appBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    //region layout hooks (one of the three names gives the layout)

    protected int getLayoutResId() {
        return 0;
    }

    protected int getLayoutId() {
        return 0;
    }

    protected int getLayoutResourceId() {
        return 0;
    }

    protected void onBeforeLayout(Bundle savedInstanceState) {
    }

    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    protected boolean shouldShowBackButton() {
        return true;
    }

    protected Object getToolbarContent() {
        return null;
    }

    /** Builds the views; a web screen sets up its web view here. */
    protected void initializeViews() {
        setupWebView();
    }

    protected void setupWebView() {
    }

    protected void initFragments(Bundle savedInstanceState) {
    }

    /** Sets the toolbar title from the screen's state. */
    protected void updateTitle() {
    }

    //endregion

    //region state hooks

    protected void saveState(Bundle outState) {
    }

    protected void restoreState(Bundle savedState) {
    }

    protected Object getRetainedState() {
        return null;
    }

    protected boolean isValidState(Object state) {
        return true;
    }

    protected boolean restoreRetainedState(Object retainedState) {
        return false;
    }

    //endregion

    //region data hooks

    protected boolean isDataLoaded() {
        return true;
    }

    protected boolean hasCachedData() {
        return false;
    }

    protected void loadData() {
    }

    /**
     * The public way to reload, through the same loadData hook.
     */
    public void refreshData() {
        loadData();
    }

    protected void setUpViews() {
    }

    protected boolean hasLoadedContent() {
        return true;
    }

    protected boolean isDataReady() {
        return true;
    }

    protected void onDataReady() {
    }

    protected void onDataUnavailable() {
    }

    protected boolean isRetryable(Object exception) {
        return false;
    }

    protected boolean isHomePageUnavailable() {
        return false;
    }

    protected boolean isLoadingEnabled() {
        return false;
    }

    protected boolean isDisplayFragmentAdded() {
        return true;
    }

    protected boolean isLoadingFragmentReady() {
        return false;
    }

    protected void showLoadingFragment() {
    }

    protected void showDisplayFragment() {
    }

    protected void onFileChooserResult(int requestCode, int resultCode, Intent data) {
    }

    /** A screen returned after ending the session: this one closes too. */
    protected void onLogoutResult() {
        // Passing RESULT_LOGGED_OUT on makes the screen below close too, so a logout unwinds the
        // whole chain.
        setResult(RESULT_LOGGED_OUT);
        finish();
    }

    //endregion

    //region messages

    /**
     * Asks a yes/no question; the title (or message) text is formatted with the two arguments.
     * The answer arrives at onPositiveClicked, onNegativeClicked or onCancelled.
     */
    protected void showConfirmDialog(int title, int message, int yes, int no, String arg1, String arg2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(yes, (dialog, which) -> onPositiveClicked())
                .setNegativeButton(no, (dialog, which) -> onNegativeClicked())
                .setOnCancelListener(dialog -> onCancelled());
        // 0 leaves out the title or the message. Both are formatted with the same two arguments.
        if (title != 0) {
            builder.setTitle(getString(title, arg1, arg2));
        }
        if (message != 0) {
            builder.setMessage(getString(message, arg1, arg2));
        }
        builder.show();
    }

    public void onPositiveClicked() {
    }

    public void onNegativeClicked() {
    }

    protected void onCancelled() {
    }

    protected void showErrorMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** An alert; the screen closes when it is dismissed if finish is set. */
    protected void showErrorAlert(int message, int title, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != 0) {
            builder.setTitle(title);
        }
        if (finish) {
            // Dismissal follows OK, back and touches outside alike, so any of them closes the
            // screen.
            builder.setOnDismissListener(dialog -> finish());
        }
        builder.show();
    }

    /** A failed server call: an alert, or the session's end when it expired. */
    protected void handleServerError(HttpResponse response, boolean finish) {
        // A 401 ends the session instead of showing an alert. The finish flag is not used then.
        if (response != null && response.getStatusCode() == 401) {
            BinaryUtil.logout(this, true, false);
            return;
        }
        showErrorAlert(R.string.wp_generic_servererror, 0, finish);
    }

    protected void showLoadFailure(boolean finish, HttpResponse response, boolean retryable) {
        handleServerError(response, finish);
    }

    //endregion
}
