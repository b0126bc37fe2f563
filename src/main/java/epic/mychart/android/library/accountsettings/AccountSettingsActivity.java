/*
 * Runs the account settings screen. A headless data fragment loads the devices, patient
 * preferences and two-factor information, and each load callback rebuilds a display fragment,
 * which calls back into this activity through the listener interfaces for every user action.
 * Passcode, biometric sign-in and prelogin COVID token changes start with a dialog, then an
 * optional password check, then a passcode-setting or add-device step; request codes chain these
 * steps together in onActivityResult. Two atomic flags keep server work from overlapping:
 * operationInProgress covers device enable and removal, and preloginInProgress marks a pending
 * push registration whose outcome arrives as a local broadcast. The receiver built in
 * initFragments is registered in onStart and unregistered in onStop.
 */
package epic.mychart.android.library.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.arrivalpermissions.ArrivalPermissionsFragment;
import epic.mychart.android.library.location.arrivalpermissions.LocationSettingsFragmentFactory;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AccountIdHasher;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.EncryptionHelper;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.DeviceStateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountSettingsActivity extends TitledMyChartActivity implements DeviceDataFragment.DeviceDataListener, DevicesDisplayFragment.DevicesDisplayListener {
    /**
     * initFragments looks up fragments that the FragmentManager restored after recreation under
     * these tags: it reuses the data fragment and removes the display fragment.
     */
    private static final String MAIN_FRAGMENT_TAG = ".device.AccountSettingsActivity#_displayFragment";
    private static final String DATA_FRAGMENT_TAG = ".device.AccountSettingsActivity#_loadingFragment";
    /**
     * Extra key for the verified password in a password-check result; createPasswordResultIntent
     * writes it and onActivityResult reads it.
     */
    private static final String PASSWORD_RESULT = ".device.AccountSettingsActivity#PASSWORD";
    /**
     * Boolean extra set by createImmediatePasscodeIntent and read only when onCreate runs without
     * saved state.
     */
    private static final String PASSCODE_IMMEDIATELY = ".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY";
    /**
     * onActivityResult dispatches on these request codes, so each value must be distinct: 100 to
     * 103 are modal feature screens and 1 to 5 form the password and passcode chain.
     */
    private static final int RC_PERSONAL_NOTIFICATIONS = 100;
    private static final int RC_TWO_FACTOR_OPT_IN = 101;
    private static final int RC_APPOINTMENT_LOCATION = 102;
    private static final int RC_COVID_ONBOARDING = 103;
    /**
     * The passcode-setting screen started after RC_SET_PASSCODE_UPDATE_DEVICE also uses this code,
     * so its OK result refreshes the device settings in both fragments.
     */
    private static final int RC_CONFIRM_PASSWORD = 1;
    /**
     * After the password check, adds this device for biometric sign-in using the verified
     * password.
     */
    private static final int RC_SET_PASSCODE_ADD_DEVICE = 3;
    /**
     * startPasscodeSetting maps this code, and only this code, to the UPDATE setting type.
     */
    private static final int RC_CHANGE_PASSCODE = 2;
    /**
     * After the password check, opens passcode setting in NEW mode under RC_CONFIRM_PASSWORD.
     */
    private static final int RC_SET_PASSCODE_UPDATE_DEVICE = 4;
    /**
     * After the password check, opens passcode setting in UPDATE mode under RC_CHANGE_PASSCODE.
     */
    private static final int RC_SET_NEW_PASSCODE_UPDATE_DEVICE = 5;
    /**
     * Local broadcast action that makes the receiver show the spinner and reload the data
     * fragment.
     */
    private static final String ACTION_CONTACT_PREFERENCES_UPDATED = "epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated";

    /**
     * Set from the session in initFragments. It is compared with the stored secondary-login user
     * and the token owner to detect another user on the device, and it is sent with add-device and
     * token requests.
     */
    private String username;
    private View devicesFrame;
    private View loadingContainer;
    /**
     * Read from the intent in onCreate and consumed once by showDisplayFragment, which then runs
     * the passcode toggle flow.
     */
    private boolean passcodeImmediately;
    private BroadcastReceiver accountChangeReceiver;
    /**
     * Claimed with getAndSet(true) before device enable or removal starts. Every completion and
     * failure path sets it back to false, so a second tap during a request shows the in-progress
     * message instead of sending a duplicate request.
     */
    private final AtomicBoolean operationInProgress = new AtomicBoolean();
    /**
     * True while a device push registration is pending. The broadcast handler clears it with
     * compareAndSet so a registration result is handled at most once.
     */
    private final AtomicBoolean preloginInProgress = new AtomicBoolean();
    /**
     * Set when the personal information web page is opened; onResume consumes it to reload data
     * that may have changed there.
     */
    private boolean pendingPersonalInfoRefresh;

    /**
     * Holds the loaded data across display rebuilds; the listener getters read from it and return
     * fallbacks while it is null.
     */
    private DeviceDataFragment loadingFragment;
    /**
     * A new instance replaces this one each time showDisplayFragment runs.
     */
    private DevicesDisplayFragment displayFragment;

    @Override
    protected Object getToolbarContent() {
        return null;
    }

    @Override
    protected boolean isValidState(Object state) {
        // Every restored state is accepted as valid.
        return true;
    }

    @Override
    protected boolean isLoadingEnabled() {
        return true;
    }

    /**
     * Looks up the two containers that showDevicesFrame and showLoadingContainer swap between, and
     * leaves the spinner visible until data arrives. These fields must be set before any swap
     * call.
     */
    @Override
    protected void initializeViews() {
        // Set title
        setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));

        // Sets the background color
        View devicesRoot = findViewById(R.id.wp_devices_root);
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        // If either the root view or the organization theme is missing, the layout's own
        // background stays.
        if (devicesRoot != null && theme != null) {
            devicesRoot.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        devicesFrame = findViewById(R.id.wp_devices_frame);
        loadingContainer = findViewById(R.id.Loading_Container);
        showLoadingContainer();
    }

    @Override
    protected void onBeforeLayout(Bundle savedInstanceState) {
        // Nothing to do
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.wp_act_devices;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return false;
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Nothing to do
    }

    @Override
    protected void initFragments(Bundle savedInstanceState) {
        super.initFragments(savedInstanceState);
        // One receiver handles both the contact-preferences action and the push-registration
        // action that onStart registers.
        accountChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The extra defaults to false, so any broadcast without it takes this branch,
                    // but the branch acts only while a registration is pending.
                    if (!intent.getBooleanExtra("WPRegistrationCompleteResult",
                            false))
                     {
                        // compareAndSet lets only one result clear the pending registration. The
                        // spinner is stopped, the display rebuilt and the operation flag released
                        // so the user can try again.
                        if (preloginInProgress.compareAndSet(true, false)) {
                            // Registration did not complete
                            AccountIdHasher.showRegistrationFailedMessage(AccountSettingsActivity.this);
                            hideLoadingIndicator();
                            showDisplayFragment();
                            operationInProgress.set(false);
                        }
                    } else if (preloginInProgress.compareAndSet(true, false)) {
                        operationInProgress.set(false);
                    }

                    // Contact Preferences have been updated, refresh
                    if (intent.getAction() != null && intent.getAction().equals(ACTION_CONTACT_PREFERENCES_UPDATED) && loadingFragment != null) {
                        showLoadingContainer();
                        loadingFragment.reload();
                    }
                }
            }
        };

        // Retrieve fragments (if any).
        FragmentManager fragmentMgr = getSupportFragmentManager();
        // A restored data fragment is reused so already loaded data survives recreation; otherwise
        // a new one is created and is added later by showLoadingFragment.
        loadingFragment = (DeviceDataFragment) fragmentMgr.findFragmentByTag(DATA_FRAGMENT_TAG);
        if (loadingFragment == null) {
            loadingFragment = DeviceDataFragment.newInstance();
        }
        displayFragment = (DevicesDisplayFragment) fragmentMgr.findFragmentByTag(MAIN_FRAGMENT_TAG);

        // Remove a restored display fragment; a new one is added once the data is loaded
        // (see showDisplayFragment()).
        if (displayFragment != null) {
            // commitNow removes the stale display fragment synchronously, before any load callback
            // can add a new one.
            FragmentTransaction transaction = fragmentMgr.beginTransaction();
            transaction.remove(displayFragment);
            transaction.commitNow();
        }

        // Set up
        username = AppSession.getUsername();
    }

    /**
     * Delegates to the data fragment, so it needs initFragments to have set loadingFragment.
     */
    private void hideLoadingIndicator() {
        loadingFragment.stopLoading();
    }

    @Override
    protected void showLoadingFragment() {
        // The data fragment is added without a container view, and only when it is not already
        // attached.
        if (loadingFragment != null && !loadingFragment.isAdded()) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(loadingFragment, DATA_FRAGMENT_TAG)
                .commit();
        }
    }

    /**
     * Called from every load callback and from registration failure. It returns until the data
     * fragment reports ready, then swaps in a fresh display fragment that reads the current data
     * through the listener getters. commitAllowingStateLoss lets the commit run even after the
     * activity state has been saved.
     */
    @Override
    protected void showDisplayFragment() {
        if (!isLoadingFragmentReady()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old display fragment is removed in the same transaction that adds the new one, so at
        // most one stays attached under MAIN_FRAGMENT_TAG.
        if (isDisplayFragmentAdded()) {
            transaction.remove(displayFragment);
        }

        showDevicesFrame();

        displayFragment = DevicesDisplayFragment.newInstance();
        transaction.add(R.id.wp_devices_frame, displayFragment, MAIN_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();

        // The flag is cleared before onPasscodeToggled runs, so later rebuilds after reloads do
        // not open the passcode flow again.
        if (passcodeImmediately) {
            passcodeImmediately = false;
            onPasscodeToggled();
        }
    }

    @Override
    protected boolean isDisplayFragmentAdded() {
        return displayFragment != null && displayFragment.isAdded();
    }

    @Override
    protected boolean isLoadingFragmentReady() {
        return loadingFragment != null && loadingFragment.isReady();
    }

////////////////////////
//  DevicesDisplayFragmentListener
////////////////////////

    @Override
    public void onTwoFactorOptInClicked() {
        // Does nothing when the authentication component is not registered. The result comes back
        // under RC_TWO_FACTOR_OPT_IN and may launch a verification screen or reload the data.
        IAuthenticationComponentAPI authComponentAPI = ComponentAPIProvider.getComponentAPIProvider().
                get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authComponentAPI == null) {
            return;
        }

        UserContext contextParam = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        Fragment fragment = authComponentAPI.getFragmentForTwoFactorOptIn(contextParam, getTwoFactorInfo());
        Intent intent = ComponentActivity.createIntent(this, fragment);
        startActivityForResult(intent, RC_TWO_FACTOR_OPT_IN);
    }

    @Override
    public void onRemoveAllDevicesClicked() {
        // The removal starts only on the positive button. Cancel and dismiss leave
        // operationInProgress untouched.
        AlertDialogHelper.showAlert(this, R.string.wp_device_removealltitle,
                R.string.wp_device_removeallbody, R.string.wp_device_removeallyes,
                R.string.wp_generic_goback,
                new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int which) {
                        // getAndSet claims the flag atomically: only the tap that finds it false
                        // starts removeAllDevices, whose listener releases it.
                        if (!operationInProgress.getAndSet(true)) {
                            removeAllDevices();
                        } else {
                            AccountIdHasher.showOperationInProgressMessage(AccountSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int which) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
    }

    @Override
    public void onManageMyAccountsClicked() {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(this);
        startActivity(intent);
    }

    @Override
    public IPEPerson getDefaultPerson() {
        // Reads the stored default id for the signed-in user and scans the person list for a
        // matching identifier. For example, with a stored id B and people A, B and C, person B is
        // returned. The result is null when the component is missing, there is no user, or nothing
        // matches.
        IMyChartRefComponentAPI refFactory =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef,
                        IMyChartRefComponentAPI.class);
        if (refFactory == null) {
            return null;
        }

        // Get current default person, match against user's person list to get the person object
        UserContext session = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        if (session != null && session.getUser() != null) {
            String defaultIdentifier = refFactory.getDefaultPersonWprId(session.getUser().getIdentifier());

            if (session.getPersonList() != null) {
                for(IPEPerson person : session.getPersonList()) {
                    // equals with a null default id returns false, so a user with no stored
                    // default yields null.
                    if (person.getIdentifier().equals(defaultIdentifier)) {
                        return person;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void setDefaultPerson(String identifier) {
        // Does nothing without the component or a signed-in user; otherwise the identifier is
        // stored against that user's identifier.
        IMyChartRefComponentAPI refFactory =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef,
                        IMyChartRefComponentAPI.class);
        if (refFactory == null) {
            return;
        }

        UserContext session = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        if (session != null && session.getUser() != null) {
            refFactory.setDefaultPersonWprId(session.getUser().getIdentifier(), identifier);
        }
    }

    @Override
    public void onPersonalInformationClicked() {
        // When the server supports the personal information feature, a web deep link opens with
        // the user shown in the title bar. Otherwise the native notification preferences screen
        // opens with the loaded preferences and contacts.
        if (AppSession.getWebServer().isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("showUserInfoInTitleBar", "1");
            DeepLinkManager.launchDeepLink(this, DeepLinkManager.buildEpicHttpUrl("personalinformation", paramsMap), null);

            // Forcing a refresh when returning to activity to capture any potential preference changes
            pendingPersonalInfoRefresh = true;
            return;
        }

        GetPatientPreferencesResponse patientPreferencesResponse = getPatientPreferences();
        // A null response means no preferences are available yet, and the click does nothing.
        if (patientPreferencesResponse != null) {
            final int requestCode = RC_PERSONAL_NOTIFICATIONS;
            Intent intent = NotificationPreferencesActivity.makeIntent(this,
                    patientPreferencesResponse.getPreferences(), patientPreferencesResponse.getContacts());
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public GetPatientPreferencesResponse getPatientPreferences() {
        return loadingFragment != null ? loadingFragment.getPatientPreferences() : null;
    }

    /**
     * The flag is claimed first. If system notifications are off for the app, it is released and a
     * dialog links to the app's settings, because enabling push delivery needs them.
     */
    @Override
    public void onEnableDeviceClicked() {
        // Attempt to enable device
        if (!operationInProgress.getAndSet(true)) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                resolveDeviceState();
            } else {
                operationInProgress.set(false);
                showPushNotificationDialog(this);
            }

        } else {
            AccountIdHasher.showOperationInProgressMessage(this);
        }
    }

    /**
     * Branches on the stored device credentials. If the token or the key is missing, the device is
     * registered and the result arrives later by broadcast. If both are present, the enabled state
     * is saved to the server directly.
     */
    private void resolveDeviceState() {
        hideLoadingIndicator();

        String deviceToken = DeviceStateUtil.getCurrentDevice().getDeviceToken();
        String deviceKey = DeviceStateUtil.getCurrentDevice().getDeviceKey();
        if (StringHelper.isNullOrEmpty((CharSequence) deviceToken) || StringHelper.isNullOrEmpty((CharSequence) deviceKey)) {
            // getAndSet starts at most one registration. If one is already pending, this call
            // starts nothing new; it stops the spinner and clears both flags.
            if (!preloginInProgress.getAndSet(true)) {
                LocationSettingsChecker.registerDevice(
                        this, true, new LocationSettingsChecker.PlayServicesListener() {
                            // Without Play services registration cannot go on, so both flags are
                            // released and the user can retry.
                            @Override
                            public void onPlayServicesNotFound() {
                                hideLoadingIndicator();
                                preloginInProgress.set(false);
                                operationInProgress.set(false);
                            }
                        });

                // The phonebook reloads only when the device's push status is already ON.
                if (DeviceStateUtil.getCurrentDevice().getPnStatus() == Device.PnStatus.ON) {
                    PhonebookLoader.load();
                }
            } else {
                hideLoadingIndicator();
                preloginInProgress.set(false);
                operationInProgress.set(false);
            }
        } else {
            saveDeviceEnabled();
            if (DeviceStateUtil.getCurrentDevice().getPnStatus() == Device.PnStatus.ON) {
                PhonebookLoader.load();
            }
        }
    }

    /**
     * Saves the current device with push enabled. Both failure paths show the registration-failed
     * message and release the flag. Success marks push enabled locally and refreshes both
     * fragments. Each path resets operationInProgress.
     */
    private void saveDeviceEnabled() {
        LocationSettingsChecker.saveDevice(loadingFragment.getCurrentDevice(), false, new LocationSettingsChecker.DeviceSaveListener() {
            @Override
            public void OnServerError(HttpResponse err) {
                AccountIdHasher.showRegistrationFailedMessage(AccountSettingsActivity.this);
                hideLoadingIndicator();
                operationInProgress.set(false);
            }

            @Override
            public void onFailSave() {
                AccountIdHasher.showRegistrationFailedMessage(AccountSettingsActivity.this);
                hideLoadingIndicator();
                operationInProgress.set(false);
            }

            @Override
            public void onSave() {
                Device.setPnEnabled(true);
                loadingFragment.refreshDeviceSettings();
                displayFragment.refreshSettings();
                operationInProgress.set(false);
            }
        });
    }

    /**
     * If another user owns the secondary login or holds the prelogin COVID token, the in-use
     * dialog offers to take over. Otherwise the dialog offers to remove biometric sign-in when it
     * is on, or to add it when it is off.
     */
    @Override
    public void onBiometricToggled() {
        final boolean hasCovidToken = hasCovidTokenForOtherUser();
        if (hasOtherUserOnDevice() || hasCovidToken) {
            showInUseDialog(false, hasCovidToken);
            return;
        }
        if (DeviceStateUtil.isBiometricEnabled()) {
            String title = getString(R.string.wp_biometric_remove_title);
            String message = getString(R.string.wp_biometric_remove_message);

            AlertUtil.AlertDialogFragment dlg = AlertUtil.makeAlertFragment(this, ContextProvider.getThemeForCurrentOrganization(), title, message, Boolean.TRUE);
            dlg.addPositiveButton(getString(R.string.wp_biometric_remove_messageposbutton), (dialog, which) -> onBiometricRemoveConfirmed(dialog, which));
            dlg.addNegativeButton(getString(R.string.wp_biometric_remove_messagenegbutton), null);
            dlg.show(getSupportFragmentManager(), null);
        } else {
            String title = getString(R.string.wp_biometric_add_title);
            String message = getString(R.string.wp_biometric_add_message);

            AlertUtil.AlertDialogFragment dlg = AlertUtil.makeAlertFragment(this, ContextProvider.getThemeForCurrentOrganization(), title, message, Boolean.TRUE);
            dlg.addPositiveButton(getString(R.string.wp_biometric_new_title), (dialog, which) ->  onBiometricAddConfirmed(dialog, which));
            dlg.addNegativeButton(getString(R.string.wp_biometric_add_messagenegbutton), null);
            dlg.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Runs the password check, then addDevice under RC_SET_PASSCODE_ADD_DEVICE.
     */
    private void onBiometricAddConfirmed(DialogInterface dialog, int which) {
        verifyPasswordThenRun(RC_SET_PASSCODE_ADD_DEVICE, getString(R.string.wp_biometric_new_title));
    }

    /**
     * Disables biometric sign-in on the device only; no server call is made here. Both fragments
     * are then refreshed to redraw the switch.
     */
    private void onBiometricRemoveConfirmed(DialogInterface dialog, int which) {
        DeviceStateUtil.disableBiometric(this);
        loadingFragment.refreshDeviceSettings();
        displayFragment.refreshSettings();
    }

    @Override
    public void onUpdatePasscodeClicked() {
        // Only an existing passcode can be updated, so the click does nothing when none is set.
        if (!DeviceStateUtil.isPasscodeEnabled()) {
            return;
        }
        final boolean hasCovidToken = hasCovidTokenForOtherUser();
        if (hasOtherUserOnDevice() || hasCovidToken) {
            showInUseDialog(true, hasCovidToken);
        } else {
            // Chain: password check under RC_SET_NEW_PASSCODE_UPDATE_DEVICE, then passcode setting
            // in UPDATE mode.
            verifyPasswordThenRun(RC_SET_NEW_PASSCODE_UPDATE_DEVICE, getString(R.string.wp_passcode_update_title));
        }
    }

    /**
     * Disables the passcode locally and refreshes both fragments; the display fragment must be
     * attached.
     */
    private void onRemovePasscodeConfirmed(DialogInterface dialog, int which) {
        DeviceStateUtil.disablePasscode(this);
        loadingFragment.refreshDeviceSettings();
        displayFragment.refreshSettings();
    }

    /**
     * Turning arrival off is immediate and local. Turning it on opens a modal prompt, and
     * onActivityResult flips the switch only after an OK result.
     */
    @Override
    public void onAppointmentArrivalToggled() {
        if (AppointmentModeUtil.isArrivalEnabled(this)) {
            // If enabled, turn it off
            displayFragment.updateAppointmentArrivalSwitch(false);
            AppointmentModeUtil.setAppointmentArrivalEnabled(false);
            AppointmentArrivalMonitoringManager.stopMonitoring(this);

            // Broadcast a message that the Appointment Location Mode setting has changed.
            Intent intent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());

            Fragment promptFragment;
            // The permissions explanation screen comes first when required; otherwise the location
            // settings prompt opens directly.
            if (AppointmentModeUtil.shouldShowArrivalPermissions()) {
                promptFragment = ArrivalPermissionsFragment.newInstance(userContext);
            } else {
                promptFragment = LocationSettingsFragmentFactory.create(userContext);
            }

            Intent modalActivityIntent = ComponentActivity.createIntent(this, promptFragment);
            startActivityForResult(modalActivityIntent, RC_APPOINTMENT_LOCATION);
        }
    }

    @Override
    public void onFamilyAccessClicked() {
        // The intent stays null unless family access is enabled, so the click does nothing when
        // the feature is off.
        Intent familyAccessIntent = null;
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()) {
            familyAccessIntent = WebFamilyAccessActivity.makeIntent(this);
        }

        if (familyAccessIntent != null) {
            startActivity(familyAccessIntent);
        }
    }

    @Override
    public void onPersonalizeClicked() {
        // The cast gives the null parameter map the HashMap type used by the other URL-building
        // call.
        DeepLinkManager.launchDeepLink(this,
                DeepLinkManager.buildEpicHttpUrl(DeepLinkManager.DeepLinkType.MOBILE_PERSONALIZE.getMode(),
                        (HashMap<String, String>) null), null);
    }

    /**
     * Started without a request code, so no result from onboarding reaches onActivityResult.
     */
    @Override
    public void onTwoFactorOnboardingClicked() {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getComponentAPIProvider().
                get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI == null) {
            return;
        }

        UserContext contextParam = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        Fragment verificationFragment = authAPI.getFragmentForTwoFactorOnboarding(contextParam);
        Intent modalActivityIntent = ComponentActivity.createIntent(this, verificationFragment);
        startActivity(modalActivityIntent);
    }

    @Override
    public List<Device> getDevices() {
        // Returns an empty list rather than null, so callers can iterate before the data fragment
        // exists.
        return loadingFragment != null ? loadingFragment.getDevices() : new ArrayList<>();
    }

    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        return loadingFragment != null ? loadingFragment.getTwoFactorInformation() : null;
    }

    @Override
    public Device getCurrentDevice() {
        return loadingFragment != null ? loadingFragment.getCurrentDevice() : null;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * Opens this screen and runs the passcode toggle flow as soon as the display is first built.
     */
    public static Intent createImmediatePasscodeIntent(Context context) {
        Intent intent = new Intent(context, AccountSettingsActivity.class);
        intent.putExtra(PASSCODE_IMMEDIATELY, true);
        return intent;
    }

    /**
     * Three outcomes. With no token and no other user, onboarding starts directly. A token
     * matching this org and username offers to turn it off. Any other token, or a secondary login
     * owned by someone else, offers to replace it.
     */
    @Override
    public void onPreloginCovidToggled() {
        IAuthenticationComponentAPI authComponentAPI = ComponentAPIProvider.getComponentAPIProvider().
                get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer currentServer = AppSession.getWebServer();
        if (authComponentAPI == null || currentServer == null) {
            return;
        }

        String authOrgId = currentServer.getOrgId();
        IAuthenticationComponentAPI.IRestrictedAccessToken token = authComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // A token object without values counts as no token.
        boolean hasToken = token != null && token.hasValues();
        boolean otherUserOnDevice = hasOtherUserOnDevice();

        if (!hasToken && !otherUserOnDevice) {
            startCovidOnboarding();
            return;
        }

        String message;
        String title;
        String positiveButtonTitle;
        String negativeButtonTitle;
        DialogInterface.OnClickListener onPositiveClick;

        // Both org id and username must match: a token for the same user at another org takes the
        // overwrite path.
        if (hasToken && StringUtils.isEqual(token.getOrgId(), authOrgId)
                && StringUtils.isEqual(token.getUsername(), AppSession.getUsername())) {
            title = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
            message = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
            positiveButtonTitle = getString(R.string.wp_generic_yes);
            negativeButtonTitle = getString(R.string.wp_generic_no);
            onPositiveClick = (dialog, which) -> onCovidRemoveConfirmed(dialog, which);
        } else {
            title = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
            // The message names the other user's sign-in method (biometrics or passcode) when that
            // caused the conflict; otherwise it only warns about replacing the token.
            if (otherUserOnDevice) {
                if (BiometricUtils.isBiometricAvailable(this)) {
                    message = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, getString(R.string.wp_core_biometrics_label), AppSession.getOrganizationName());
                } else {
                    message = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, AppSession.getOrganizationName());
                }
            } else {
                message = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
            }

            positiveButtonTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
            negativeButtonTitle = getString(R.string.wp_generic_button_title_cancel);
            onPositiveClick = (dialog, which) -> onCovidOverwriteConfirmed(dialog, which);
        }

        // This dialog is themed from the current server instead of the organization theme used by
        // the other dialogs.
        AlertUtil.AlertDialogFragment dlg = AlertUtil.makeAlertFragment(this, currentServer, title, message, Boolean.TRUE);
        dlg.addPositiveButton(positiveButtonTitle, onPositiveClick);
        dlg.addNegativeButton(negativeButtonTitle, null);
        dlg.show(getSupportFragmentManager(), null);
    }

    private void onCovidRemoveConfirmed(DialogInterface dialog, int which) {
        // Passes true for removeAllTokens, then turns the display switch off.
        removeCovidAccessToken(true);
        displayFragment.setPreloginCovidEnabled(false);
    }

    private void onCovidOverwriteConfirmed(DialogInterface dialog, int which) {
        // Removes the token with removeAllTokens false. It also disables passcode and biometric
        // sign-in through refreshAfterSecurityChange before onboarding starts.
        removeCovidAccessToken(false);
        refreshAfterSecurityChange();
        startCovidOnboarding();
    }

    /**
     * Every listener path releases operationInProgress. On success the push status is set OFF
     * locally and both fragments drop their device lists.
     */
    private void removeAllDevices() {
        LocationSettingsChecker.removeAllDevices(new LocationSettingsChecker.DeviceRemovalListener() {
            @Override
            public void onRemovalFailed() {
                showErrorMessage(R.string.wp_device_allloginsfailedremoving);
                operationInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                Device.setPnStatus(Device.PnStatus.OFF);
                loadingFragment.onAllDevicesRemoved();
                displayFragment.onAllDevicesRemoved();
                operationInProgress.set(false);
            }

            @Override
            public void onRemovalError(HttpResponse err) {
                // On a server error, operationInProgress is cleared here.
                handleServerError(err, true);
                operationInProgress.set(false);
            }
        });
    }

    private void removeDeviceOnServer(final Device device) {
        // The server identifies the device by its device id and application id. On success it is
        // removed from both the data fragment's list and the display by id.
        LocationSettingsChecker.removeDevice(device.getDeviceId(), device.getApplicationId(), new LocationSettingsChecker.DeviceRemovalListener() {
            @Override
            public void onRemovalFailed() {
                showErrorMessage(R.string.wp_device_removedevicefailed);
                operationInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                loadingFragment.removeDevice(device);
                displayFragment.removeDevice(device.getDeviceId());
                operationInProgress.set(false);
            }

            @Override
            public void onRemovalError(HttpResponse err) {
                handleServerError(err, true);
                operationInProgress.set(false);
            }
        });
    }

    /**
     * Each of the three load callbacks calls showDisplayFragment. Early calls return while the
     * data fragment is not ready, and every call after that rebuilds the display with the latest
     * data.
     */
    @Override
    public void onDevicesLoaded(Device device, List<Device> devices) {
        showDisplayFragment();
    }

    @Override
    public void onPatientPreferencesLoaded(GetPatientPreferencesResponse patientPreferencesResponse) {
        showDisplayFragment();
    }

    @Override
    public void onRemoveDeviceClicked(Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The device's name is formatted into the confirmation message.
        builder.setTitle(R.string.wp_device_removetitle)
            .setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()))
            .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same atomic claim as remove-all: a second confirmation during a request only
                    // shows the in-progress message.
                    if (!operationInProgress.getAndSet(true)) {
                        removeDeviceOnServer(device);
                    } else {
                        AccountIdHasher.showOperationInProgressMessage(AccountSettingsActivity.this);
                    }
                }
            })
            .setNegativeButton(R.string.wp_generic_no, null);

        builder.create().show();
    }

    @Override
    public void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        showDisplayFragment();
    }

    /**
     * Receives both real activity results and synchronous calls from verifyPasswordThenRun. Blocks
     * for the feature screens run first, then the password-based chain runs through the switch
     * below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The logout result is handled first; only RESULT_OK results go past the next check.
        if (resultCode == RESULT_LOGGED_OUT) {
            onLogoutResult();
        }

         if (resultCode != RESULT_OK) {
             return;
         }

        // Extras are checked in order: contact, then email, then mobile verification, and the
        // first true one wins. If none is set, the data is reloaded to show the changes.
        if (requestCode == RC_PERSONAL_NOTIFICATIONS || requestCode == RC_TWO_FACTOR_OPT_IN) {
            if (data != null && data.getBooleanExtra("launch_contact_verification", false)) {
                PatientContext patientContext = WebSessionManager.getSessionPatientContext();
                Intent startIntent = BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(this, patientContext);
                startActivity(startIntent);
            } else if (data != null && data.getBooleanExtra("launch_email_verification", false)) {
                PatientContext patientContext = WebSessionManager.getSessionPatientContext();
                Intent startIntent = BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(this, patientContext);
                startActivity(startIntent);
            } else if (data != null && data.getBooleanExtra("launch_mobile_verification", false)) {
                PatientContext patientContext = WebSessionManager.getSessionPatientContext();
                Intent startIntent = BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(this, patientContext);
                startActivity(startIntent);
            } else if (loadingFragment != null) {
                showLoadingContainer();
                loadingFragment.reload();
            }
        }
        if (requestCode == RC_APPOINTMENT_LOCATION) {
            if (displayFragment != null) {
                // Any OK result from the arrival prompt turns the switch on, and monitoring is
                // refreshed to match.
                displayFragment.updateAppointmentArrivalSwitch(true);
            }
            if (resultCode == RESULT_OK) {
                AppointmentLocationManager.refreshMonitoring(this);
            }
        }
        if (requestCode == RC_COVID_ONBOARDING) {
            // The token is requested only when onboarding reports completion; the request listener
            // hides the spinner shown here.
            if ((resultCode == RESULT_OK) && (data.getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false))) {
                showLoadingContainer();
                requestCovidAccessToken();
            }
        }
        // The new-passcode screen opened after RC_SET_PASSCODE_UPDATE_DEVICE finished, so both
        // fragments redraw the passcode state.
        if (requestCode == RC_CONFIRM_PASSWORD) {
            if (loadingFragment != null) { loadingFragment.refreshDeviceSettings(); }
            if (displayFragment != null) { displayFragment.refreshSettings(); }
        }
        // The password chain needs result data; verifyPasswordThenRun always supplies an Intent,
        // even when the check is skipped.
        if (data == null) {
            return;
        }

        // The remaining requests continue with the verified password
        String password = data.getStringExtra(PASSWORD_RESULT);
        // A missing or empty password becomes "", so the next steps always get a non-null string.
        if (StringHelper.isNullOrEmpty((CharSequence) password)) {
            password = "";
        }

        // Trace: turning on a passcode calls verifyPasswordThenRun(4), and result 4 calls
        // startPasscodeSetting(pw, 1) in NEW mode. Updating calls it with 5, which leads to code 2
        // and UPDATE mode. Adding biometrics uses 3, which leads to addDevice(pw).
        switch (requestCode) {
            case RC_SET_NEW_PASSCODE_UPDATE_DEVICE:
                startPasscodeSetting(password, RC_CHANGE_PASSCODE);
                break;
            case RC_SET_PASSCODE_UPDATE_DEVICE:
                startPasscodeSetting(password, RC_CONFIRM_PASSWORD);
                break;
            case RC_SET_PASSCODE_ADD_DEVICE:
                addDevice(password);
                break;
            default:
                break;
        }
    }

    /**
     * When the check can be skipped, onActivityResult is called at once with RESULT_OK and an
     * empty Intent, so the next step runs synchronously with "". Otherwise the verify screen is
     * started under the same request code.
     */
    private void verifyPasswordThenRun(int requestCode, String message) {
        if (LocationSettingsChecker.canSkipPasswordVerification()) {
            onActivityResult(requestCode, RESULT_OK, new Intent());
        } else {
            startActivityForResult(VerifyPasswordActivity.makeIntent(this, message), requestCode);
        }
    }

    /**
     * Shows the spinner and sends the add-device request with the verified password. On success
     * the keys are created first, then the secondary-login user and device id are stored and
     * biometric sign-in is enabled. A key failure returns before anything is stored.
     */
    private void addDevice(final String passcode) {
       showLoadingContainer();
       LocationSettingsChecker.addDevice(username, passcode, DeviceStateUtil.getCurrentDevice(), new LocationSettingsChecker.AddDeviceListener() {
            @Override
            public void onAddDeviceResponse(String result) {
                // An empty response stores nothing and only shows the frame again.
                if (!StringHelper.isNullOrEmpty((CharSequence) result)) {
                    AddDeviceResponse response = XmlParserUtil.parse(result, "AddDeviceResponse", AddDeviceResponse.class);

                    if (response.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                        try {
                            // Both the token key and the per-org key must be created; any
                            // Throwable, checked or not, aborts before login data is saved.
                            EncryptionHelper.createKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                            EncryptionHelper.createOrgKey(EncryptionHelper.getOrgKeyAlias(AppSession.getWebServer().getOrgId()), true);
                        } catch (Throwable e) {
                            // Key setup failed; report the security error
                            showErrorAlert(R.string.wp_generic_badbiometricsecurityerror_report,
                                    R.string.wp_generic_badsecurityerrortitle, false);
                            // The early return skips the shared showDevicesFrame call below, so
                            // the frame is shown here.
                            showDevicesFrame();
                            return;
                        }
                        DeviceStateUtil.setSecondaryLoginUsername(username);
                        DeviceStateUtil.setSecondaryLoginDeviceId(response.getDeviceId());
                        DeviceStateUtil.enableBiometric(AccountSettingsActivity.this, username, passcode);

                        loadingFragment.refreshDeviceSettings();
                        displayFragment.refreshSettings();
                    } else {
                        showErrorMessage(R.string.wp_add_biometric_failed);
                    }
                }
                // Reached on success, on a failed status and on an empty response, so the spinner
                // never stays up after a response.
                showDevicesFrame();
            }

            @Override
            public void onAddDeviceError(HttpResponse err) {
                // The frame comes back before the server error is handled.
                showDevicesFrame();
                handleServerError(err, true);
            }
        });
    }

    private void showDevicesFrame() {
        // The frame and the spinner are never visible at the same time; each swap hides one and
        // shows the other.
        loadingContainer.setVisibility(View.GONE);
        devicesFrame.setVisibility(View.VISIBLE);
    }

    private void showLoadingContainer() {
        devicesFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated from saved state, the extra is not read again, so passcodeImmediately
        // stays false and the passcode flow does not start a second time.
        if (savedInstanceState != null) {
            return;
        }

        // Save down arguments from the intent, if any
        Intent intent = getIntent();
        passcodeImmediately = intent.getBooleanExtra(PASSCODE_IMMEDIATELY, false);
    }

    @Override
    protected void onResume() {

        // Runs before super.onResume; the flag is cleared so only one reload happens per web
        // visit.
        if (pendingPersonalInfoRefresh && loadingFragment != null) {
            showLoadingContainer();
            loadingFragment.reload();
            pendingPersonalInfoRefresh = false;
        }


        super.onResume();
    }

    @Override
    protected void onStart() {

        IntentFilter accountChangeFilter = new IntentFilter();
        accountChangeFilter.addAction(ACTION_CONTACT_PREFERENCES_UPDATED);
        // The registration action is added only when push registration is supported; otherwise
        // only contact-preference broadcasts reach the receiver.
        if (LocationSettingsChecker.isPushRegistrationSupported()) {
            accountChangeFilter.addAction("WPRegistrationComplete");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(accountChangeReceiver, accountChangeFilter);

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with onStart: broadcasts sent while the activity is stopped are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountChangeReceiver);
        super.onStop();
    }

    /**
     * Three cases: another user or another user's token shows the in-use dialog, an existing
     * passcode offers removal, and otherwise the password check leads to a new passcode under
     * RC_SET_PASSCODE_UPDATE_DEVICE.
     */
    @Override
    public void onPasscodeToggled() {
        final boolean hasCovidToken = hasCovidTokenForOtherUser();
        if (hasOtherUserOnDevice() || hasCovidToken) {
            showInUseDialog(true, hasCovidToken);
        } else if (DeviceStateUtil.isPasscodeEnabled()) {
            String title = getString(R.string.wp_passcode_remove_title);
            String message = getString(R.string.wp_passcode_remove_message);

            AlertUtil.AlertDialogFragment dlg = AlertUtil.makeAlertFragment(this, ContextProvider.getThemeForCurrentOrganization(),
                    title, message, Boolean.TRUE);
            dlg.addPositiveButton(getString(R.string.wp_passcode_remove_messageposbutton), (dialog, which) -> onRemovePasscodeConfirmed(dialog, which));
            dlg.addNegativeButton(getString(R.string.wp_passcode_remove_messagenegbutton), null);
            dlg.show(getSupportFragmentManager(), null);
        } else {
            verifyPasswordThenRun(
                    RC_SET_PASSCODE_UPDATE_DEVICE, getString(R.string.wp_passcode_new_title));
        }
    }

    /**
     * RC_CHANGE_PASSCODE (2) selects UPDATE; any other code selects NEW. For example, code 1 opens
     * NEW mode, and its result arrives as RC_CONFIRM_PASSWORD.
     */
    public void startPasscodeSetting(String oldPassword, int requestCode) {
        PasscodeSettingActivity.PasscodeSettingType settingType =
                requestCode == RC_CHANGE_PASSCODE ?
                        PasscodeSettingActivity.PasscodeSettingType.UPDATE : PasscodeSettingActivity.PasscodeSettingType.NEW;
        startActivityForResult(PasscodeSettingActivity.makeIntent(this,
                settingType, oldPassword), requestCode);
    }

    @Override
    public void onResetPasswordClicked() {
        startActivity(PasswordChangeActivity.makeIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset));
    }

    /**
     * Finds the first listed device equal to the current device and returns whether its push
     * status is ON. For example, a match with status OFF gives false. An empty list or no match
     * also gives false.
     */
    public static boolean isCurrentDeviceEnabled(List<Device> devices) {
        Device currentDevice = DeviceStateUtil.getCurrentDevice();
        for (Device device : devices) {
            if (device.equals(currentDevice)) {
                return (device.getPnStatus() == Device.PnStatus.ON);
            }
        }

        return false;
    }

    /**
     * The positive button opens the system app details screen; the "package:" URI points that
     * screen at this app. The negative button and dismiss do nothing.
     */
    public void showPushNotificationDialog(Context context) {
        AlertDialogHelper.showDialog(context, "",
                getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name)),
                getString(R.string.wp_pn_go_to_settings_button),
                getString(R.string.wp_pn_nevermind_button),
                new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int i) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
    }

    /**
     * The message depends on two inputs, biometric availability and the token flag, which give
     * four strings. forPasscode picks the button text and whether confirming leads to the passcode
     * or the biometric takeover.
     */
    private void showInUseDialog(boolean forPasscode, boolean hasCovidRatToken) {
        final String title;
        final String message;
        final String positiveButton;
        final DialogInterface.OnClickListener onPositiveClick;

        if (BiometricUtils.isBiometricAvailable(this)) {
            if (hasCovidRatToken) {
                message = getString(R.string.wp_secondarylogin_inuse_message_and_covid_rat, getString(R.string.wp_core_biometrics_label), AppSession.getOrganizationName());
            } else {
                message = getString(R.string.wp_secondarylogin_inuse_message, AppSession.getOrganizationName());
            }
        } else {
            if (hasCovidRatToken) {
                message = getString(R.string.wp_passcode_login_inuse_message_and_covid_rat, AppSession.getOrganizationName());
            } else {
                message = getString(R.string.wp_passcode_login_inuse_message, AppSession.getOrganizationName());
            }
        }

        if (forPasscode) {
            positiveButton = getString(R.string.wp_secondarylogin_inuse_setnew_passcode);
            onPositiveClick = (dialog, which) -> onPasscodeOverwriteConfirmed(hasCovidRatToken, dialog, which);
        } else {
            positiveButton = getString(R.string.wp_secondarylogin_inuse_setnew_biometric);
            onPositiveClick = (dialog, which) -> onBiometricOverwriteConfirmed(hasCovidRatToken, dialog, which);
        }

        title = getString(R.string.wp_secondarylogin_inuse_title);

        AlertUtil.AlertDialogFragment dlg = AlertUtil.makeAlertFragment(this, ContextProvider.getThemeForCurrentOrganization(), title, message, Boolean.TRUE);
        dlg.addPositiveButton(positiveButton, onPositiveClick);
        dlg.addNegativeButton(getString(R.string.wp_secondarylogin_inuse_cancel), null);
        dlg.show(getSupportFragmentManager(), null);
    }

    /**
     * True only when a secondary-login user is stored and differs from the current user. For
     * example, a stored other user while the current user is signed in gives true; an empty stored
     * name gives false.
     */
    private boolean hasOtherUserOnDevice() {
        return !StringHelper.isNullOrEmpty((CharSequence) DeviceStateUtil.getSecondaryLoginUsername())
                && !StringHelper.areEqual(username, DeviceStateUtil.getSecondaryLoginUsername());
    }

    /**
     * Clears local passcode and biometric sign-in, removes the token with removeAllTokens false if
     * another user held it, then runs the password check followed by addDevice.
     */
    private void onBiometricOverwriteConfirmed(boolean hasCovidRatToken, DialogInterface dialogInterface, int i) {
        refreshAfterSecurityChange();
        if (hasCovidRatToken) {
            removeCovidAccessToken(false);
        }
        verifyPasswordThenRun(RC_SET_PASSCODE_ADD_DEVICE, getString(R.string.wp_biometric_new_title));
    }

    /**
     * Same takeover as the biometric path, but it continues to a new passcode under
     * RC_SET_PASSCODE_UPDATE_DEVICE.
     */
    private void onPasscodeOverwriteConfirmed(boolean hasCovidRatToken, DialogInterface dialogInterface, int i) {
        refreshAfterSecurityChange();
        if (hasCovidRatToken) {
            removeCovidAccessToken(false);
        }
        verifyPasswordThenRun(RC_SET_PASSCODE_UPDATE_DEVICE, getString(R.string.wp_passcode_new_title));
    }

    /**
     * Disables both sign-in methods locally and redraws; it needs both fragments to be non-null.
     */
    private void refreshAfterSecurityChange() {
        DeviceStateUtil.disablePasscode(this);
        DeviceStateUtil.disableBiometric(this);
        loadingFragment.refreshDeviceSettings();
        displayFragment.refreshSettings();
    }

    /**
     * True only when this org has a prelogin COVID token and its username differs from the current
     * user. For example, a token owned by another user gives true; no component or no server gives
     * false.
     */
    private boolean hasCovidTokenForOtherUser() {
        boolean tokenForOtherUser = false;
        IAuthenticationComponentAPI authComponentAPI = ComponentAPIProvider.getComponentAPIProvider().
                get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer currentServer = AppSession.getWebServer();
        if (authComponentAPI != null && currentServer != null) {
            if (authComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, currentServer.getOrgId())) {
                IAuthenticationComponentAPI.IRestrictedAccessToken token = authComponentAPI.getRestrictedAccessToken(
                        IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
                tokenForOtherUser = !StringHelper.areEqual(username, token.getUsername());
            }
        }
        return tokenForOtherUser;
    }

    /**
     * Does nothing if the infection control component or its fragment is unavailable; the result
     * returns under RC_COVID_ONBOARDING.
     */
    private void startCovidOnboarding() {
        IInfectionControlComponentAPI component = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (component != null) {
            Fragment fragment = component.makeCovidPreloginOnboardingFragment(AppSession.getPatientContext());
            if (fragment != null) {
               startActivityForResult(ComponentActivity.createIntent(this, fragment), RC_COVID_ONBOARDING);
            }
        }
    }

    private void requestCovidAccessToken() {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        // Without the component the spinner shown by onActivityResult is hidden and nothing is
        // requested.
        if (api == null) {
            showDevicesFrame();
            return;
        }

        // Both callbacks hide the spinner first. Success also sets the switch on and refreshes
        // both fragments; an error only shows a toast.
        IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener = new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
            @Override
            public void onError(String errorMessage) {
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogincovid_toggle_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
                displayFragment.setPreloginCovidEnabled(true);
                loadingFragment.refreshDeviceSettings();
                displayFragment.refreshSettings();
            }
        };

        api.createRestrictedAccessToken(this, ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser()),
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, username, listener);
    }

    private void removeCovidAccessToken(boolean removeAllTokens) {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api == null) {
            return;
        }
        // The removeAllTokens flag is passed through as given. The display switch is then turned
        // off whatever the flag holds.
        api.removeRestrictedAccessToken(ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser()),
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, removeAllTokens);
        displayFragment.setPreloginCovidEnabled(false);
    }

    /**
     * Builds the result Intent whose password onActivityResult reads under PASSWORD_RESULT.
     */
    public static Intent createPasswordResultIntent(String password) {
        Intent intent = new Intent();
        intent.putExtra(PASSWORD_RESULT, password);
        return intent;
    }
}
