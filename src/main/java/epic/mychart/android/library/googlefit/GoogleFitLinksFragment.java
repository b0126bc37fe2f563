/*
 * Drives the screen where the user links the app to Google Fit, chooses which data rows sync, and
 * unlinks other devices. Sign-in starts in startSignIn and reaches handleSignedInAccount, either
 * from the cached account or through onActivityResult. There it may exchange a server auth code
 * for tokens before updateConnectionState links or unlinks the account on the server. Row choices
 * live in the enabledRows and disabledRows sets. Row toggles, the data switch and link changes
 * call applySyncSettings, which reschedules background sync with the bundle from buildSyncParams.
 * The shared resultIntent collects connection status and remaining devices for the calling
 * activity.
 */
package epic.mychart.android.library.googlefit;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fragment showing the Google Fit link status, devices, and which categories the user can sync from Google Fit.
 */
public class GoogleFitLinksFragment extends MyChartFragment {

    /**
     * Refresh the sync timestamps shown for rows and for the last sync
     */
    final void refreshSyncLabels() {
        // Both labels read sync times keyed on linkedId, so callers set linkedId before calling
        // this.
        updateRowSyncLabels();
        updateLastSyncLabel();
    }

    /**
     * One intent is reused for every setResult call, so its extras accumulate.
     * KEY_CONNECTION_STATUS is 1 after a server link and -1 after a server unlink.
     * KEY_OTHER_CONNECTIONS holds the devices left after each unlink.
     */
    final Intent resultIntent = new Intent();
    /**
     * Set by startSync. While it is true, later startSync calls return at once and the link
     * container's accessibility text says a sync is in progress.
     */
    boolean syncing;
    View syncingView;

    /**
     * onViewCreated shows this only when no sign-in is started. Otherwise it stays as laid out
     * until sign-in fails, a revoke fails or updateConnectionState runs.
     */
    View linksRoot;

    private View linkContainer;
    private View switchContainer;
    private Switch fitSwitch;
    private TextView helpText;
    private ImageView profileImage;
    private ImageView connectingImage;
    private TextView mailText;
    private TextView patientNameText;
    private View dataSwitchRoot;
    private View dataSwitchContainer;
    private Switch dataSwitch;
    private LinearLayout linkedRowsRoot;
    private TextView linkedRowsHeader;
    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;
    private TextView loadingMessage;
    private TextView lastSyncText;

    /**
     * Update the "last sync" text label.
     */
    final void updateLastSyncLabel() {
        // The timestamp belongs to one link, so nothing meaningful shows until linkedId is set. A
        // value of zero or less hides the label.
        long lastSync = GoogleFitSyncTask.getLastSyncTime(linkedId);
        if (lastSync > 0) {
            String lastSyncing = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
            String lastSyncString = getString(R.string.wp_google_fit_last_sync_date_time, lastSyncing);
            lastSyncText.setText(lastSyncString);
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Only rows with a positive sync time are rewritten. A row with no recorded time keeps
     * whatever subtitle buildRowViews gave it.
     */
    private void updateRowSyncLabels() {
        for (int row : fitInfo.getRowIds()) {
            TextView rowSubtitle = rowSubtitles.get(row);
            long lastSync = GoogleFitSyncTask.getLastRowSyncTime(linkedId, row);
            // Rows without a cell (such as diastolic) have no subtitle to update
            if (rowSubtitle != null && lastSync > 0) {
                String lastSyncing = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
                rowSubtitle.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, lastSyncing));
            }
        }
    }

    /**
     * Server-side link id. It stays empty until it is taken from the session or returned by
     * linkAccount, and becomes null after a successful server unlink. Sync times, the sync bundle
     * and the sync task are all keyed on it.
     */
    String linkedId;

    /**
     * Temporary account and token state from sign-in. saveTokens stores the access token and
     * expiry once the server link succeeds, and clearLinkState resets all four after a revoke.
     */
    private String accountEmail = "";
    private String refreshToken = "";
    private String accessToken = "";
    private long tokenExpiry = 0L;

    /**
     * OAuth client credentials read in onCreate. They are used for the auth-code exchange, the
     * sign-in options, the sync task and the scheduled sync bundle.
     */
    private String clientId = "";
    private String clientSecret = "";

    /**
     * Maps a row id to its subtitle view. buildRowViews fills it only for rows that get a cell, so
     * lookups for skipped rows return null.
     */
    private final Map<Integer, TextView> rowSubtitles = new HashMap<>();
    /**
     * The two sets are kept disjoint: loadRowSelection splits the row ids between them, and each
     * toggle moves a row out of one set and into the other.
     */
    private final Set<Integer> enabledRows = new HashSet<>();
    private final Set<Integer> disabledRows = new HashSet<>();
    /**
     * Decimal places and weight unit per row id, taken from the arguments. getDecimalsArray and
     * getWeightUnitString flatten them into the sync bundle.
     */
    HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, String> weightUnits;

    private GoogleFitSession fitSession;
    private GoogleFitInfo fitInfo;

    /**
     * Wi-Fi-only sync flag, loaded from the session and passed to scheduleSync on every
     * reschedule.
     */
    boolean wifiOnly;

    /**
     * Built once in onCreate. The client supplies the sign-in intent and performs revokeAccess.
     */
    private GoogleSignInOptions signInOptions;
    private GoogleSignInClient signInClient;
    /**
     * True only after linkAccount succeeds in this fragment. isGoogleFitLinked reports it.
     */
    boolean linked;
    /**
     * Set by confirmReconnect, so the next signed-in account is revoked first and sign-in starts
     * over. It is cleared once the revoke succeeds.
     */
    private boolean disconnectPending;
    /**
     * Comes from the arguments. It makes onViewCreated start sign-in even without a stored link,
     * and is then cleared so it acts only once.
     */
    private boolean trySignIn;


    /**
     * Argument and result-extra keys. The public ones are shared with callers that build the
     * arguments or read the result intent.
     */
    public static final String KEY_GOOGLE_FIT_INFO = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_INFO";
    public static final String KEY_GOOGLE_FIT_ROW_NAME = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_ROW_NAME";
    public static final String KEY_GOOGLE_FIT_TRY_SIGN_IN = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_TRY_SIGN_IN";
    public static final String KEY_CONNECTION_STATUS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS";
    public static final String KEY_OTHER_CONNECTIONS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS";

    private static final String KEY_GOOGLE_FIT_DECIMALS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_DECIMALS";
    private static final String KEY_GOOGLE_FIT_WEIGHT_UNIT = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_WEIGHT_UNIT";
    /**
     * Combined with the PreferenceStore key prefix to remember whether the first-time sync prompt
     * has been shown.
     */
    private static final String ARG_FIRST_TIME_PROMPT = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";

    /**
     * Request code that routes the sign-in activity result to onSignInResult.
     */
    private static final int REQUEST_TOKEN = 1979;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TOKEN) {
            // This runs even on a cancelled result. The failure then shows up as an ApiException
            // inside onSignInResult, which turns the switch off and shows the links.
            onSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Credentials, session and Wi-Fi setting must be ready before loadRowSelection and
        // buildSignInOptions, which read the session and clientId.
        this.clientId = GoogleFitService.getClientId(getContext());
        this.clientSecret = GoogleFitService.getClientSecret(getContext());
        this.fitSession = new GoogleFitSession(getContext());
        this.wifiOnly = fitSession.isWifiOnly();

        // Arguments exist only when newInstance received a non-null fitInfo. loadRowSelection
        // below reads fitInfo, so it has to be present.
        Bundle args = getArguments();
        if (args != null) {
            this.fitInfo = args.getParcelable(KEY_GOOGLE_FIT_INFO);
            this.rowNames = (HashMap<Integer, String>) args.getSerializable(KEY_GOOGLE_FIT_ROW_NAME);
            this.decimals = (HashMap<Integer, Integer>) args.getSerializable(KEY_GOOGLE_FIT_DECIMALS);
            this.weightUnits = (HashMap<Integer, String>) args.getSerializable(KEY_GOOGLE_FIT_WEIGHT_UNIT);
            this.trySignIn = args.getBoolean(KEY_GOOGLE_FIT_TRY_SIGN_IN, false);
        }

        loadRowSelection();
        buildSignInOptions();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sync-now item appears only while the Fit switch is on, and the findItem check stops
        // a repeated call from adding it twice. updateConnectionState calls invalidateOptionsMenu,
        // so this reruns after the switch changes.
        if (fitSwitch != null && fitSwitch.isChecked() && menu.findItem(R.id.wp_gft_sync_now) == null) {
            inflater.inflate(R.menu.wp_gft_sync, menu);
        }
        // Apply the organization theme to the menu items
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        UiUtil.applyThemeToMenuItems(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_gft_google_fit_links, container, false);

        // The syncing view uses a shared loading layout, so its message is replaced with the
        // Google Fit syncing text.
        syncingView = view.findViewById(R.id.wp_google_fit_syncing);
        loadingMessage = syncingView.findViewById(R.id.wp_loading_message);
        loadingMessage.setText(R.string.wp_google_fit_syncing);

        linksRoot = view.findViewById(R.id.wp_google_fit_links_root);

        switchContainer = view.findViewById(R.id.wp_google_fit_switch_container);
        fitSwitch = (Switch)view.findViewById(R.id.wp_google_fit_switch);
        helpText = (TextView)view.findViewById(R.id.wp_google_fit_help_text_view);

        // The screen starts with the disconnected text. updateConnectionState switches it once a
        // link is applied.
        helpText.setText(getDisconnectedHelpText());
        // Tapping the row does not flip the switch itself. The current state picks the disconnect
        // or connect flow, and the switch changes only when that flow reports back through
        // updateConnectionState or onSignInResult.
        switchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fitSwitch.isChecked()) {
                    disconnectGoogleFit();
                } else {
                    connectGoogleFit();
                }
            }
        });

        profileImage = (ImageView) view.findViewById(R.id.wp_google_profile_image);
        connectingImage = (ImageView) view.findViewById(R.id.wp_google_mychart_connecting);

        // Under a right-to-left locale the connecting image is flipped on both axes with negative
        // scale.
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }

        mailText = (TextView) view.findViewById(R.id.wp_google_mail);
        patientNameText = (TextView) view.findViewById(R.id.wp_patient_full_name);
        patientNameText.setText(AppSession.getPatientFullName());

        dataSwitchRoot = view.findViewById(R.id.wp_data_switch_root);

        dataSwitchContainer = view.findViewById(R.id.wp_data_switch_container);
        dataSwitch = (Switch)view.findViewById(R.id.wp_data_switch);

        dataSwitch.setChecked(wifiOnly);
        // Inverts the Wi-Fi-only flag from the switch's current state, then reschedules sync so
        // the job uses the new network rule at once.
        dataSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiOnly = !dataSwitch.isChecked();
                dataSwitch.setChecked(wifiOnly);
                applySyncSettings();
            }
        });

        linkedRowsRoot = (LinearLayout)view.findViewById(R.id.wp_google_fit_linked_rows_root);
        linkedRowsHeader = (TextView)view.findViewById(R.id.wp_google_fit_linked_rows_header);
        lastSyncText = (TextView)view.findViewById(R.id.wp_google_fit_last_sync);

        linkedDevicesRoot = (LinearLayout)view.findViewById(R.id.wp_google_fit_linked_devices_root);
        linkedDevicesHeader = (TextView)view.findViewById(R.id.wp_google_fit_linked_devices_header);

        linkContainer = view.findViewById(R.id.wp_google_fit_link_container);
        // The container is read as one accessibility node. Its description is built whenever the
        // node info is requested, so it follows the syncing flag at that moment.
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(linkContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (syncing) {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_is_syncing, MyChartManager.getApplicationName(getContext())));
                } else {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_sync, MyChartManager.getApplicationName(getContext())));
                }
            }
        });

        // Apply organization-specific theme colors
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        // Without a theme the layout's own colors are kept.
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            linkedRowsHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_gft_sync_now) {
            startSync(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Row cells are built before any sign-in starts, so they exist even if sign-in later
        // fails.
        buildRowViews();
        // With a stored link or a sign-in request, the switch is checked right away and sign-in
        // starts. Otherwise the links show at once so the user can connect by hand.
        if (fitSession.isLinked() || trySignIn) {

            if (fitSwitch != null) {
                // Quick toggle and show feedback to the user
                fitSwitch.setChecked(true);
            }

            // When both hold, the stored refresh token and link id are restored and sync is
            // rescheduled before sign-in finishes. The schedule therefore carries the stored link
            // id and token.
            if (fitSession.isLinked() && trySignIn) {
                this.refreshToken = fitSession.getRefreshToken();
                this.linkedId = fitSession.getLinkedId();

                applySyncSettings();
            }

            // Cleared before startSignIn so the request is acted on only once.
            trySignIn = false;
            startSignIn();
        } else {
            linksRoot.setVisibility(View.VISIBLE);
        }
        // Linked devices are listed whether or not sign-in was started.
        populateLinkedDevices();
    }

    /**
     * Apply the current settings so the job scheduler starts with the new configurations.
     */
    private void applySyncSettings() {
        // The whole parameter bundle is rebuilt each time. The schedule therefore reflects the
        // current rows, token, link id and Wi-Fi flag.
        fitSession.scheduleSync(wifiOnly, buildSyncParams());
    }

    private void connectGoogleFit() {
        // When the session is not linked but reports an existing link, a confirmation appears
        // first. Confirming goes through confirmReconnect, while cancel or dismiss leaves
        // everything unchanged.
        if (!fitSession.isLinked() && fitSession.hasExistingLink()) {
            String title = getString(R.string.wp_google_fit_existing_title);
            String message = getString(R.string.wp_google_fit_existing_message, AppSession.getPatientDisplayName(), AppSession.getAccountDisplayName());
            String connect = getString(R.string.wp_google_fit_existing_positive_button);
            String cancel = getString(R.string.wp_google_fit_existing_negative_button);
            AlertDialogHelper.showConfirmation(getContext(), title, message, connect, cancel, new AlertDialogHelper.DialogActionListener() {
                @Override
                public void onPositiveButtonClicked(DialogInterface dialog, int which) {
                    confirmReconnect();
                }

                @Override
                public void onNegativeButtonClicked(DialogInterface dialog, int which) {}

                @Override
                public void onDismiss(DialogInterface dialog) {}
            });
        } else {
            startSignIn();
        }
    }

    private void disconnectGoogleFit() {
        String title = getString(R.string.wp_google_fit_disconnect_title);
        String message = getString(R.string.wp_google_fit_disconnect_message, AppSession.getAccountDisplayName(), AppSession.getPatientFullName());
        String disconnect = getString(R.string.wp_google_fit_disconnect_positive_button);
        String cancel = getString(R.string.wp_google_fit_disconnect_negative_button);
        // Only the positive button acts. revokeGoogleAccess then clears the session and updates
        // the screen once Google answers.
        AlertDialogHelper.showConfirmation(getContext(), title, message, disconnect, cancel, new AlertDialogHelper.DialogActionListener() {
            @Override
            public void onPositiveButtonClicked(DialogInterface dialog, int which) {
                revokeGoogleAccess();
            }

            @Override
            public void onNegativeButtonClicked(DialogInterface dialog, int which) {}

            @Override
            public void onDismiss(DialogInterface dialog) {}
        });
    }

    private void buildSignInOptions() {

        // The first enabled scope becomes the required one and the rest go into otherScopes, so
        // the array is one shorter than the list and at least one scope must be enabled. For
        // example, three scopes give one default and a two-element array.
        List<GoogleFitScope> scopeList = GoogleFitScope.getEnabledScopes();
        Scope defaultScope = null;
        Scope[] otherScopes = new Scope[scopeList.size() - 1];

        int count = 0;
        for (GoogleFitScope scope : scopeList) {
            if (defaultScope == null) {
                defaultScope = new Scope(scope.getScope());
            } else {
                otherScopes[count] = new Scope(scope.getScope());
                count++;
            }
        }

        // requestServerAuthCode with true forces a code that can be exchanged for a refresh token,
        // which handleSignedInAccount passes to requestTokens. requestEmail supplies the address
        // shown in mailText.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(defaultScope, otherScopes)
                                .requestEmail()
                                .requestServerAuthCode(clientId, true)
                                .build();

        signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
    }

    /**
     * Clear the temporarily saved user information
     */
    private void clearLinkState() {
        accountEmail = "";
        refreshToken = "";
        accessToken = "";
        tokenExpiry = 0L;
    }

    /**
     * Clear the saved disabled rows
     */
    public static void clearDisabledRows() {
        PreferenceStore.remove(disabledRowsKey());
    }

    private int[] getDisabledRowsArray() {
       // Returns null when the set is empty; see toIntArray.
       return toIntArray(disabledRows);
    }

    /**
     * Reads the comma-separated list written by saveDisabledRows. Entries that fail to parse are
     * skipped, so "4,x,7" yields {4, 7}. A blank or missing value yields an empty set.
     */
    public static Set<Integer> loadDisabledRows() {
        Set<Integer> disabled = new HashSet<>();
        String disabledRows = PreferenceStore.getString(disabledRowsKey(), "");
        if (StringUtils.isNullOrWhiteSpace(disabledRows)) {
            // Early exit
            return disabled;
        }

        String[] rows = disabledRows.split(",");
        for (String row : rows) {
            try {
                int value = Integer.parseInt(row);
                disabled.add(value);
            } catch (NumberFormatException e) {
                // Not an int
            }
        }
        return disabled;
    }

    /**
     * @return The name of the preference used for storing disabled rows.
     */
    private static String disabledRowsKey() {
        // The key is scoped by PreferenceStore's key prefix, so each prefix keeps its own list.
        return PreferenceStore.getKeyPrefix() + "disabledrows";
    }

    private int[] getEnabledRowsArray() {
        return toIntArray(enabledRows);
    }

    /**
     * Gets the names of the enabled rows
     * @return The enabled row type names, separated by commas
     */
    final String getEnabledRowNames() {
        // Names are joined in the set's iteration order, which a HashSet does not fix: the
        // systolic and diastolic ids may come out as "DIASTOLIC, SYSTOLIC". An empty set gives an
        // empty string.
        if (enabledRows.isEmpty()) {
            return "";
        }

        StringBuilder rowNameBuilder = new StringBuilder();
        boolean first = true;
        for (int row : enabledRows) {
            if (first) {
                first = false;
            } else {
                rowNameBuilder.append(", ");
            }
            FlowsheetDataType rowType = FlowsheetDataType.toDataType(row);
            rowNameBuilder.append(rowType.name());
        }

        return rowNameBuilder.toString();
    }

    private PersistableBundle buildSyncParams() {
        PersistableBundle extras = new PersistableBundle();

        // Values are copied when the bundle is built, so any later change needs another
        // applySyncSettings call to reach the job.
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", getMultiRowFlag());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", fitInfo.getMaxSyncDays());

        // Row arrays are added only when non-empty, because toIntArray returns null for an empty
        // set. In that case the key is simply absent from the bundle.
        int[] rows = getEnabledRowsArray();
        if ((rows != null) && (rows.length > 0)) {
            extras.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", rows);
        }

        rows = getDisabledRowsArray();
        if ((rows != null) && (rows.length > 0)) {
            extras.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", rows);
        }
        // The flag is stored as an int: 1 for Wi-Fi only and 0 otherwise.
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        extras.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals", getDecimalsArray());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", getWeightUnitString());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", CustomStrings.getOrganizationId());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", AppSession.getWprId());

        return extras;
    }

    private String getDisconnectedHelpText() {
        String appName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_off, appName);
    }

    private String getConnectedHelpText() {
        String appName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_on, appName);
    }

    private int[] getDecimalsArray() {
        // Flattens the map into key/value pairs in map iteration order, so {5 to 1, 8 to 0}
        // becomes [5, 1, 8, 0]. A null or empty map gives an empty array, not null, unlike
        // toIntArray.
        if (decimals == null || decimals.isEmpty()) {
            return new int[0];
        }
        int[] ret = new int[decimals.size() * 2];
        int count = 0;
        for (Integer key : decimals.keySet()) {
            ret[count] = key;
            count++;
            ret[count] = decimals.get(key);
            count++;
        }
        return ret;
    }

    private int getMultiRowFlag() {
        return GoogleFitService.isMultiRowEnabled() ? 1 : 0;
    }

    private String getWeightUnitString() {
        // Encodes id:unit pairs joined by colons, so {6 to lb, 9 to kg} gives "6:lb:9:kg".
        // weightUnits must be non-null, and an empty map gives an empty string.
        StringBuilder weightUnitBuilder = new StringBuilder();
        boolean first = true;
        for (int key : weightUnits.keySet()) {
            if (first) {
                first = false;
            } else {
                weightUnitBuilder.append(":");
            }
            weightUnitBuilder.append(key);
            weightUnitBuilder.append(":");
            weightUnitBuilder.append(weightUnits.get(key));
        }
        return weightUnitBuilder.toString();
    }

    private void confirmReconnect() {
        // Clears the stored link and marks a pending disconnect. handleSignedInAccount then
        // revokes whichever account sign-in returns, and revokeGoogleAccess starts a fresh sign-in
        // afterwards.
        fitSession.clear();
        disconnectPending = true;
        startSignIn();
    }

    /**
     * Revoke access to data from Google fit by signing out.
     */
    final void revokeGoogleAccess() {
        // The session is cleared before Google is asked to revoke, so it stays cleared even if the
        // revoke fails. The listener is bound to the activity, so it is dropped if the activity
        // stops first.
        fitSession.clear();
        signInClient.revokeAccess().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // updateConnectionState reads linkedId to decide whether to unlink on the
                    // server. clearLinkState resets only the email and tokens, not linkedId.
                    updateConnectionState(false, false);
                    clearLinkState();

                    // In the reconnect flow the flag is cleared before startSignIn, so the next
                    // signed-in account is kept instead of being revoked again.
                    if (disconnectPending) {
                        disconnectPending = false;
                        startSignIn();
                    }

                } else {
                    // Access was not revoked, show the links again
                    linksRoot.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void buildRowViews() {
        rowSubtitles.clear();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int type : fitInfo.getRowIds()) {
            final int rowType = type;
            FlowsheetDataType row = FlowsheetDataType.toDataType(type);
            // Diastolic gets no cell because it is toggled together with systolic. Rows whose type
            // has no image resource are skipped too.
            if (row == FlowsheetDataType.DIASTOLIC || row.getImageResourceId() == 0) {
                // no need to show diastolic rows or rows without an image
                continue;
            }

            LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.wp_gft_linked_row_cell, linkedRowsRoot, false);

            ImageView image = (ImageView)rowView.findViewById(R.id.wp_google_fit_connected_row_image);
            image.setImageResource(row.getImageResourceId());

            TextView title = (TextView)rowView.findViewById(R.id.wp_google_fit_linked_row_title);
            title.setText(rowNames.get(type));

            final TextView syncSubtitle = (TextView)rowView.findViewById(R.id.wp_google_fit_linked_row_subtitle);
            rowSubtitles.put(rowType, syncSubtitle);

            final Switch rowSwitch = (Switch)rowView.findViewById(R.id.wp_google_fit_row_switch);
            // The switch starts from enabledRows, which loadRowSelection filled in onCreate.
            rowSwitch.setChecked(enabledRows.contains(rowType));

            long lastSync = GoogleFitSyncTask.getLastRowSyncTime(linkedId, rowType);
            if (lastSync > 0) {
                String lastSyncing = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
                syncSubtitle.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, lastSyncing));
            }


            // A tap flips the switch and moves the row between the sets. Systolic and diastolic
            // move together: turning systolic off puts both ids in disabledRows, and turning it on
            // puts both in enabledRows. Every tap reschedules sync.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean newRowState = !rowSwitch.isChecked();
                    rowSwitch.setChecked(newRowState);
                    if (newRowState) {
                        enabledRows.add(rowType);
                        disabledRows.remove(rowType);
                        FlowsheetDataType rowType2 = FlowsheetDataType.toDataType(rowType);
                        if (rowType2 == FlowsheetDataType.SYSTOLIC) {
                            enabledRows.add(FlowsheetDataType.DIASTOLIC.getValue());
                            disabledRows.remove(FlowsheetDataType.DIASTOLIC.getValue());
                        } else if (rowType2 == FlowsheetDataType.DIASTOLIC) {
                            enabledRows.add(FlowsheetDataType.SYSTOLIC.getValue());
                            disabledRows.remove(FlowsheetDataType.SYSTOLIC.getValue());
                        }
                    } else {
                        enabledRows.remove(rowType);
                        disabledRows.add(rowType);
                        FlowsheetDataType rowType2 = FlowsheetDataType.toDataType(rowType);
                        if (rowType2 == FlowsheetDataType.SYSTOLIC) {
                            enabledRows.remove(FlowsheetDataType.DIASTOLIC.getValue());
                            disabledRows.add(FlowsheetDataType.DIASTOLIC.getValue());
                        } else if (rowType2 == FlowsheetDataType.DIASTOLIC) {
                            enabledRows.remove(FlowsheetDataType.SYSTOLIC.getValue());
                            disabledRows.add(FlowsheetDataType.SYSTOLIC.getValue());
                        }
                    }

                    applySyncSettings();
                }
            });


            linkedRowsRoot.addView(rowView);
        }
    }

    private void loadRowSelection() {
        // Runs only when fitInfo lists rows. If the session is linked, a row is disabled when it
        // is in the saved list or in the session's disabled rows; otherwise every row starts
        // enabled. For example, rows {1, 2, 3}, saved "2" and session [3] give enabled {1} and
        // disabled {2, 3}.
        int[] rows = fitInfo.getRowIds();
        if (rows != null && rows.length != 0) {
            enabledRows.clear();
            disabledRows.clear();
            Set<Integer> disRows = loadDisabledRows();
            boolean rowsEnabled = false;
            if (fitSession.isLinked()) { // Let the sync tell us which rows we should show & sync
                rowsEnabled = true;
                int[] dataRows = fitSession.getDisabledRows();
                for (int row : rows) {
                    if (disRows.contains(row) || containsRow(row, dataRows)) {
                        disabledRows.add(row);
                    } else {
                        enabledRows.add(row);
                    }
                }
            }
            if (!rowsEnabled) {
                for (int row : rows) {
                    enabledRows.add(row);
                }
            }

            // The saved list is used once: it is erased after being read, whether or not it was
            // applied.
            clearDisabledRows();
        }
    }

    private boolean containsRow(int row, int[] rows) {
        // A null or empty array contains nothing.
        if (rows == null || rows.length == 0) {
            return false;
        }
        for (int row2 : rows) {
            if (row2 == row) {
                return true;
            }
        }
        return false;
    }

    private void populateLinkedDevices() {
        if (fitInfo == null) {
            return;
        }
        final List<LinkedDevice> otherConnections = fitInfo.getLinkedDevices();

        if (otherConnections.isEmpty()) {
            // Nothing extra to show
            return;
        }

        // The device section is shown only when at least one other device exists.
        linkedDevicesRoot.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Walks the list backwards, so the last device is added first and appears at the top.
        for (int i = otherConnections.size() - 1; i >= 0; i--) {
            final LinkedDevice otherConnection = otherConnections.get(i);
            final LinearLayout linkedRowView = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_device_cell, linkedDevicesRoot, false);

            ImageView image = (ImageView) linkedRowView.findViewById(R.id.wp_google_fit_linked_device_image);
            // Non-Android devices get the iOS image and, when present, their last-sync text.
            // Android devices keep the cell's default image and no subtitle.
            if (!otherConnection.isAndroidDevice()) {
                image.setImageResource(R.drawable.wp_gft_linked_device_ios);
            }

            TextView title = (TextView) linkedRowView.findViewById(R.id.wp_google_fit_linked_device_title);
            title.setText(otherConnection.getName());

            String lastSync = otherConnection.getLastSyncText();
            if (!otherConnection.isAndroidDevice() && !StringUtils.isNullOrWhiteSpace(lastSync)) {
                TextView subtitle = (TextView) linkedRowView.findViewById(R.id.wp_google_fit_linked_device_subtitle);
                subtitle.setText(lastSync);
                subtitle.setVisibility(View.VISIBLE);
            }

            ImageButton unlinkButton = (ImageButton) linkedRowView.findViewById(R.id.wp_google_fit_unlink);
            // UnlinkClickListener holds this fragment, the device and its row view, which
            // UnlinkConfirmListener reads to call requestUnlink.
            unlinkButton.setOnClickListener(new UnlinkClickListener(this, otherConnection, linkedRowView));

            linkedDevicesRoot.addView(linkedRowView);
        }

    }

    /**
     * Show an alert the first time the user connects with Google Fit so they are aware of what is being synced
     */
    private void showFirstTimePrompt() {
        // The flag defaults to true, so the prompt shows the first time for each key prefix. It
        // never shows again once the flag is stored as false.
        String key = PreferenceStore.getKeyPrefix() + ARG_FIRST_TIME_PROMPT;
        boolean shouldShowAlert = PreferenceStore.getBoolean(key, true);
        if (shouldShowAlert) {
            String dash = getString(R.string.wp_google_fit_data_switch_text);
            String message = getString(R.string.wp_google_fit_sync_enabled, dash);
            AlertDialogHelper.showMessage(getContext(), message);
            PreferenceStore.putBoolean(key, false);
        }
    }

    private void startSignIn() {
        // getLastSignedInAccount returns null when no account has signed in to this app.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());

        boolean isFitLinked = fitSession.isLinked();
        boolean hasToken = !StringUtils.isNullOrWhiteSpace(fitSession.getRefreshToken());

        // A cached account is reused only together with a stored link and refresh token, and then
        // no auth code is exchanged. Otherwise the sign-in activity runs, and its result arrives
        // in onActivityResult.
        if (signInAccount != null && isFitLinked && hasToken) {
            // No need to start sign in again
            handleSignedInAccount(signInAccount, false);
        } else {
            startActivityForResult(signInClient.getSignInIntent(), REQUEST_TOKEN);
        }
    }

    /**
     * @return True if Google Fit was linked from this screen.
     */
    public boolean isGoogleFitLinked() {
        return linked;
    }

    private void startSyncTask(boolean showSyncResult) {
        View view = getView();
        // The task receives the link id, token and enabled rows as they are now.
        // OnFinishedListener gets this fragment, the result flag and the root view taken before
        // the task starts.
        GoogleFitSyncTask syncTask = new GoogleFitSyncTask(getContext(), linkedId,
                refreshToken, clientId, clientSecret, fitInfo.getMaxSyncDays(), getEnabledRowsArray(),
                weightUnits, new OnFinishedListener(this, showSyncResult, view));
        syncTask.execute();
    }

    /**
     * Static entry point for other classes in the package, because unlinkDevice is private.
     */
    static void requestUnlink(GoogleFitLinksFragment fragment, LinkedDevice device, LinearLayout layout) {
        fragment.unlinkDevice(device, layout);
    }

    /**
     * Creates a new instance of GoogleFitLinksFragment
     * @param fitInfo The fit info.
     * @param rowNames The row names
     * @param decimals The row decimal places
     * @param weightUnits The weight unit information
     * @param trySignIn True to try sign in.
     * @return A new instance of GoogleFitLinksFragment.
     */
    public static GoogleFitLinksFragment newInstance(GoogleFitInfo fitInfo, HashMap<Integer, String> rowNames,
                                                     HashMap<Integer, Integer> decimals,
                                                     HashMap<Integer, String> weightUnits,
                                                     boolean trySignIn) {
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        // Without fitInfo no arguments are set at all, and onCreate then has no fitInfo for
        // loadRowSelection.
        if (fitInfo != null) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_GOOGLE_FIT_INFO, fitInfo);
            args.putSerializable(KEY_GOOGLE_FIT_ROW_NAME, rowNames);
            args.putSerializable(KEY_GOOGLE_FIT_DECIMALS, decimals);
            args.putSerializable(KEY_GOOGLE_FIT_WEIGHT_UNIT, weightUnits);
            args.putBoolean(KEY_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Start a sync unless one is already running.
     * @param showSyncResult True to show the result of the sync to the user via alert
     */
    public void startSync(boolean showSyncResult) {
        if (syncing) {
            return;
        }

        syncing = true;

        // A manual sync clears the skip-initial-sync flag that a successful linkAccount sets.
        PreferenceStore.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
        syncingView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the links' layout space while the progress view shows.
        linksRoot.setVisibility(View.INVISIBLE);
        // Falls back to the session's stored refresh token when sign-in did not supply one.
        if (StringUtils.isNullOrWhiteSpace(refreshToken)) {
            refreshToken = fitSession.getRefreshToken();
        }
        startSyncTask(showSyncResult);
    }

    private void onSignInResult(Task<GoogleSignInAccount> task) {

        GoogleSignInAccount account = null;

        try {
            // getResult throws ApiException for a failed or cancelled sign-in, in which case
            // account stays null.
            account = task.getResult(ApiException.class);
        } catch (ApiException e) {
            // Sign in did not complete
        }

        if (account != null) {
            handleSignedInAccount(account, true);
        } else {
            fitSwitch.setChecked(false);
            linksRoot.setVisibility(View.VISIBLE);
        }
    }

    private void handleSignedInAccount(GoogleSignInAccount account, boolean downloadRefreshToken) {

        // An account without an Account object is handled like a failed sign-in.
        if (account.getAccount() == null) {
            fitSwitch.setChecked(false);
            linksRoot.setVisibility(View.VISIBLE);
            return;
        }

        // In the reconnect flow this account is revoked instead of linked.
        if (disconnectPending) {
            revokeGoogleAccess();
            return;
        }

        accountEmail = account.getEmail();

        String code = account.getServerAuthCode();
        // Tokens are exchanged only after a fresh sign-in that returned a server auth code. The
        // cached-account path and a missing code go straight to updateConnectionState without
        // rescheduling sync.
        if (downloadRefreshToken && !StringUtils.isNullOrWhiteSpace(code)) {
            GoogleFitService.requestTokens(clientId, clientSecret, code, new GoogleFitService.GoogleTokenCallback() {
                @Override
                public void onTokensReceived(GoogleFitTokens tokens) {

                    refreshToken = tokens.getRefreshToken();
                    accessToken = tokens.getAccessToken();
                    tokenExpiry = tokens.getExpiry();

                    // updateSyncSettings is true here, so the new refresh token reaches the
                    // scheduled sync.
                    updateConnectionState(true, true);
                }

                @Override
                public void onFailed() {
                    // Show a server error and close the screen

                    AlertDialogHelper.showAlert(getContext(), 0, R.string.wp_generic_servererror, 0, new AlertDialogHelper.AlertActionListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the error dialog ends the activity, so a failed token
                            // exchange leaves the screen.
                            getActivity().finish();
                        }

                        @Override
                        public void onPositiveButtonClicked(DialogInterface dialog, int which) {

                        }
                    });

                }
            });
        } else {
            updateConnectionState(true, false);
        }

    }

    private int[] toIntArray(Set<Integer> in) {
        // Returns null, not an empty array, for an empty set, which is why callers check for null.
        if (in.isEmpty()) {
            return null;
        }
        int[] out = new int[in.size()];
        int count = 0;
        for (int i : in) {
            out[count] = i;
            count++;
        }
        return out;
    }

    public static void saveDisabledRows(Set<Integer> rows) {
        // A null or empty set leaves any earlier saved value untouched. {4, 7} is stored as "4,7",
        // in set order.
        if (rows == null || rows.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int row : rows) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append(row);
        }

        PreferenceStore.putString(disabledRowsKey(), builder.toString());
    }

    private void updateConnectionState(boolean connected, boolean updateSyncSettings) {
        if (fitSwitch != null) {
            fitSwitch.setChecked(connected);
        }
        linksRoot.setVisibility(View.VISIBLE);
        if (connected) {

            helpText.setText(getConnectedHelpText());

            connectingImage.setImageResource(R.drawable.wp_gft_arrow);
            mailText.setText(accountEmail);
            dataSwitchRoot.setVisibility(View.VISIBLE);

            // An active server link lets the session's link id be reused. Otherwise linkedId keeps
            // any earlier value, such as the one restored in onViewCreated.
            if (fitInfo.getLinkStatus().isConnected() && fitInfo.getLinkStatus().isActive()) {
                linkedId = fitSession.getLinkedId();
                if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                    refreshSyncLabels();
                    // Records who owns the link as the organization id followed by
                    // AppSession.getWprId().
                    PreferenceStore.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrganizationId() + AppSession.getWprId());
                    if (updateSyncSettings) {
                        applySyncSettings();
                    }
                    linkedRowsRoot.setVisibility(View.VISIBLE);
                    showFirstTimePrompt();
                }
            }

            // Only a linkedId that is still empty creates a new server link, and the rows stay
            // hidden until the server answers. Success stores the id, marks the link connected and
            // active, reports status 1, saves the tokens and reschedules sync.
            if (StringUtils.isNullOrWhiteSpace(linkedId)) {
                linkedRowsRoot.setVisibility(View.INVISIBLE);
                GoogleFitService.linkAccount(new GoogleFitService.WebServiceCallback() {
                    @Override
                    public void onWebServiceFailed(HttpResponse response) {
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(response, true);
                    }

                    @Override
                    public void onSucceeded(String result) {
                        linkedId = result;
                        refreshSyncLabels();
                        PreferenceStore.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        PreferenceStore.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrganizationId() + AppSession.getWprId());
                        fitInfo.getLinkStatus().setConnected(true);
                        fitInfo.getLinkStatus().setActive(true);
                        resultIntent.putExtra(KEY_CONNECTION_STATUS, 1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        linked = true;
                        GoogleFitService.saveTokens(getContext(), linkedId, accessToken, tokenExpiry);
                        applySyncSettings();
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        showFirstTimePrompt();
                    }
                });
            }

        } else {
            // Disconnecting clears the session first, then resets the header to its unlinked look.
            fitSession.clear();
            helpText.setText(getDisconnectedHelpText());

            connectingImage.setImageResource(R.drawable.wp_gft_arrow_dotted);
            mailText.setText(R.string.wp_google_fit_name);
            dataSwitchRoot.setVisibility(View.GONE);
            profileImage.setImageResource(R.drawable.wp_gft_device);

            // The server unlink for this device is sent only when a link id exists. Success
            // forgets the id, removes the owner record and reports status -1.
            if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                GoogleFitService.unlink(DeviceStateUtil.getDeviceId(), new GoogleFitService.WebServiceCallback() {
                    @Override
                    public void onWebServiceFailed(HttpResponse response) {
                        onWebServiceTaskFailed(response, true);
                    }

                    @Override
                    public void onSucceeded(String result) {
                        linkedId = null;
                        PreferenceStore.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                        fitInfo.getLinkStatus().setConnected(false);
                        fitInfo.getLinkStatus().setActive(false);
                        resultIntent.putExtra(KEY_CONNECTION_STATUS, -1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    }
                });
            }
            linkedRowsRoot.setVisibility(View.GONE);
        }
        // Rebuilding the menu adds or removes the sync-now item to match the switch. The result is
        // set again even when no server call has finished yet.
        getActivity().invalidateOptionsMenu();
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    private void unlinkDevice(final LinkedDevice device, final LinearLayout layout) {
        final List<LinkedDevice> otherConnections = fitInfo.getLinkedDevices();
        // The unlink request and the animation below start together, so the row is removed
        // whatever the server answers.
        GoogleFitService.unlink(device.getId(), new GoogleFitService.WebServiceCallback() {
            @Override
            public void onSucceeded(String result) {
                // The result carries a new list of the remaining devices. When none remain, only
                // the header is hidden.
                otherConnections.remove(device);
                resultIntent.putParcelableArrayListExtra(KEY_OTHER_CONNECTIONS, new ArrayList<>(otherConnections));
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                if (otherConnections.isEmpty()) {
                    // Hide the header
                    linkedDevicesHeader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onWebServiceFailed(HttpResponse response) {
                onWebServiceTaskFailed(response, true);
            }
        });
        // The row slides off to the left and is removed after 500 ms; a failed server unlink shows
        // the server error and closes the screen.
        layout.animate().translationXBy(-layout.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                linkedDevicesRoot.removeView(layout);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

}
