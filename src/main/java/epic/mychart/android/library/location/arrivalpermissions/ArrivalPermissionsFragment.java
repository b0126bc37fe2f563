/*
 * Shows a screen where the user turns on Bluetooth and location before enabling appointment
 * arrival, then finishes the host activity with the user's choice. Two flags, bluetoothOn and
 * locationEnabled, hold the state; the broadcast receiver, permission callbacks, settings
 * callback, activity results and onStart each set a flag and then call refreshState, which redraws
 * both cards and the enable button. On Android 11 and above the location path opens the
 * background-location settings screen; below that it requests runtime permissions; both then check
 * device location settings, possibly showing a resolution dialog. onAttach must set the host
 * before onCreateView sets the title, and onCreateView must bind every view before onStart calls
 * refreshState.
 */
package epic.mychart.android.library.location.arrivalpermissions;

import static android.graphics.Typeface.BOLD;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.location.interfaces.ArrivalFlowListener;
import epic.mychart.android.library.location.interfaces.LocationSettingsCallback;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * A fragment used to provide an interface for the user to enable location and bluetooth services.
 *
 */
public class ArrivalPermissionsFragment extends Fragment {

   /**
    * Set in onAttach only when the context implements the interface; while null, the title is not
    * set and learn-more dialogs are built but never shown.
    */
   private IComponentHost componentHost;
   /**
    * Told the final choice in finishWithResult; stays null when the attached context does not
    * implement the listener.
    */
   private ArrivalFlowListener arrivalFlowListener;

   /**
    * Created and registered in onCreate only when Bluetooth is supported; onDestroy uses null here
    * to skip unregistering.
    */
   private BroadcastReceiver bluetoothStateReceiver;

   /**
    * Read from AppointmentModeUtil on each onStart and updated from ACTION_STATE_CHANGED
    * broadcasts while the fragment exists.
    */
   private boolean bluetoothOn;

   /**
    * Hidden in onCreateView when the device has no Bluetooth support; the enable rule then ignores
    * Bluetooth too.
    */
   private View bluetoothCard;
   private TextView bluetoothTitleText;
   private BottomButton turnOnBluetoothButton;
   /**
    * Shown instead of turnOnBluetoothButton when bluetoothOn; updateBluetoothViews keeps exactly
    * one of the two visible.
    */
   private View bluetoothConfirmationView;
   private TextView bluetoothConfirmationText;
   private Button bluetoothLearnMoreButton;

   /**
    * True only after the settings check reports location enabled or the resolution dialog returns
    * RESULT_OK; every denial, cancellation or failure path sets it false.
    */
   private boolean locationEnabled;

   private  ImageView bluetoothImage;
   private ImageView locationImage;
   private TextView locationTitleText;
   private BottomButton turnOnLocationButton;
   /**
    * Paired with turnOnLocationButton the same way as the Bluetooth confirmation: exactly one of
    * them is visible after updateLocationViews.
    */
   private View locationConfirmationView;
   private TextView locationConfirmationText;
   private Button locationLearnMoreButton;

   /**
    * Enabled only when location is ready and Bluetooth is on or unsupported; its content
    * description also carries the reason when disabled.
    */
   private BottomButton enableButton;

   private TextView instructionsText;
   private android.widget.Button declineButton;

   /**
    * Views of the warning shown on Android 10 and above when fine location is granted
    * but location is not yet enabled for arrival.
    */
   private android.widget.LinearLayout alwaysPermissionWarningContainer;
   private android.widget.ImageView alwaysPermissionWarningIcon;
   private android.widget.TextView alwaysPermissionWarningMessage;

   /**
    * Opens system settings with startActivity, so no result comes back here; the new Bluetooth
    * state arrives through the broadcast receiver or the next onStart.
    */
   private void onTurnOnBluetoothClicked(View view) {
      openBluetoothSettings();
   }

   /**
    * Starts the location flow; the outcome arrives later through the permission callback or
    * onActivityResult, each ending in refreshState.
    */
   private void onTurnOnLocationClicked(View view) {
      requestLocationPermission();
   }

   private void onBluetoothLearnMoreClicked(View view) {
      showBluetoothLearnMore();
   }

   /**
    * A method to show a dialog with learn more information about bluetooth.
    */
   private void showBluetoothLearnMore() {
      // Returns without showing anything when detached, because the strings and the dialog both
      // need a context.
      Context context = getContext();
      if (context == null) {
         return;
      }

      // The app name is inserted into the first paragraph only.
      String appName = getString(R.string.app_name);
      String bluetoothLearnMorePart1 = getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p1, appName);
      String bluetoothLearnMorePart2 = getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p2);
      // The two paragraphs are joined with a blank line between them into one dialog message.
      String bluetoothAlertMessage = TextUtils.join("\n\n", new String[]{bluetoothLearnMorePart1, bluetoothLearnMorePart2});
      AlertUtil.AlertDialogFragment alertDialogFragment =
              AlertUtil.makeAlertFragment(context,
                                          getUserContext(),
                                          null,
                                          bluetoothAlertMessage,
                                          Boolean.TRUE);
      alertDialogFragment.addOKButton(context, null);
      // The dialog is shown only through the host; without one it is created and dropped.
      if (componentHost != null) {
         componentHost.launchComponentFragment(alertDialogFragment, NavigationType.ALERT);
      }
   }

   private void onLocationLearnMoreClicked(View view) {
      showLocationLearnMore();
   }

   /**
    * A method to show a dialog with learn more information about the location permissions.
    */
   private void showLocationLearnMore() {
      Context ctx = getContext();
      if (ctx == null) {
         return;
      }

      // The app name goes into both paragraphs, whichever first paragraph is chosen.
      String myChartNameString = getString(R.string.app_name);
      String locationLearnMorePart1;
      String locationLearnMorePart2 = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_p2, myChartNameString);
      // From Android 10 the first paragraph is built around the "always" permission label, since
      // background location is a separate grant from that version on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         String alwaysPermissionString = getString(R.string.wp_permissions_location_Android_always);
         locationLearnMorePart1 = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_always, alwaysPermissionString, myChartNameString);
      }
      else {
         locationLearnMorePart1 = getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1, myChartNameString);
      }
      String locationAlertMessage = TextUtils.join("\n\n", new String[]{locationLearnMorePart1, locationLearnMorePart2});
      AlertUtil.AlertDialogFragment alertDialogFragment =
              AlertUtil.makeAlertFragment(ctx,
                                          getUserContext(),
                                          null,
                                          locationAlertMessage,
                                          Boolean.TRUE);
      alertDialogFragment.addOKButton(ctx, null);
      if (componentHost != null) {
         componentHost.launchComponentFragment(alertDialogFragment, NavigationType.ALERT);
      }
   }

   private void onEnableClicked(View view) {
      enableArrival();
   }

   private  void onDeclineClicked(View view) {
      declineArrival();
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////////
   /////                                                                                           /////
   /////                                     Location stuff                                        /////
   /////                                                                                           /////
   //////////////////////////////////////////////////////////////////////////////////////////////////////

   private static final int BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 1;
   /**
    * Matched in onActivityResult for the location settings resolution dialog; the
    * background-location screen uses request code 1.
    */
   private static final int LOCATION_SETTINGS_REQUEST_CODE = 999;

   private void requestLocationPermission() {
      // On Android 11 and above, background location is granted from a separate screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A context is needed to build the settings intent; when detached the flow stops and
            // the flags and views stay as they were.
            Context context = getContext();
            if (context == null) {
               return;
            }
         Intent backgroundLocationSettingsIntent = PermissionUtil.getBackgroundLocationSettingsIntent(context);
         // The answer comes back in onActivityResult, which ignores resultCode for this request
         // and re-reads the background permission instead.
         startActivityForResult(backgroundLocationSettingsIntent, BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE);
      }
      else {
         requestLegacyLocationPermissions();
      }
   }

   /**
    * Start the old fashion way to ask for location permissions.
    */
   private void requestLegacyLocationPermissions() {
      // The permission helper needs a MyChartActivity; with any other activity this is a no-op and
      // the location state is left unchanged.
      if (!(getActivity() instanceof MyChartActivity)) {
         return;
      }
      String[] locationPermissions;
      // This method only runs below Android 11, so this branch means exactly Android 10, where
      // fine and background location are requested together; older versions request fine location
      // only.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
      }
      else {
         locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
      }
      // Each of the three non-grant outcomes clears locationEnabled and redraws; a grant goes on
      // to the settings check with prompt true, so the user may be asked to turn location on.
      PermissionUtil.requestPermissions((MyChartActivity)getActivity(), locationPermissions, 0, 0,
                              PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                              R.string.wp_permissions_location_error_title, R.string.wp_appointment_arrival_permissions_activity_location_error_android,
                              new PermissionUtil.PermissionCallback() {
                                 @Override
                                 public void onDenied() {
                                    locationEnabled = false;
                                    refreshState();
                                 }

                                 @Override
                                 public void onDeniedNeverAskAgain() {
                                    locationEnabled = false;
                                    refreshState();
                                 }

                                 @Override
                                 public void onCancelled() {
                                    locationEnabled = false;
                                    refreshState();
                                 }

                                 @Override
                                 public void onGranted() {
                                    requestLocationSettings(true);
                                 }
                              });

   }

   /**
    * If location access is allowed, check the location settings. When {@code prompt} is set the user
    * is asked to resolve disabled settings; otherwise just update the state.
    */
   private void requestLocationSettings(boolean prompt) {
      // When access is missing the method returns without touching locationEnabled, so the flag
      // and views keep their previous values.
      if (!LocationSettingsChecker.hasLocationAccess(getContext(), prompt)) {
            return;
      }

      // Each callback branch ends by setting locationEnabled and calling refreshState, so the
      // views follow whatever the settings check reports.
      LocationConfigProvider.getInstance(getContext()).checkLocationSettings(new LocationSettingsCallback() {
         @Override
         public void onResolutionRequired(LocationSettingsResult locationSettingsResult) {
            // Only user-started flows show the system resolution dialog; the passive check from
            // onStart treats a required resolution as location being off.
            if (prompt) {
               Status status = locationSettingsResult.getStatus();
               try {
                  // The call to `startIntentSenderForResult` on this Fragment will callback in `onActivityResult` on this class
                  startIntentSenderForResult(status.getResolution().getIntentSender(), LOCATION_SETTINGS_REQUEST_CODE, null, 0, 0, 0, null);
               }
               catch (IntentSender.SendIntentException ex) {
                  // If the resolution intent cannot be sent, location is treated as off rather
                  // than left in its earlier state.
                  onLocationSettingsDisabled();
               }
            }
            else {
               onLocationSettingsDisabled();
            }
         }

         @Override
         public void onLocationSettingsEnabled() {
            // Location setting is on
            locationEnabled = true;
            refreshState();
         }

         @Override
         public void onLocationSettingsDisabled() {
            locationEnabled = false;
            refreshState();
         }
      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
         // RESULT_OK means the user accepted turning location on; any other code, such as
         // RESULT_CANCELED, makes the flag false.
         locationEnabled = resultCode == Activity.RESULT_OK;
         refreshState();
      } else if (requestCode == BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         // resultCode is not used here; the permission is read again, and only a granted
         // background permission moves on to the prompting settings check.
         if (PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // The background location is granted, start requesting location settings
            requestLocationSettings(true);
         }
         else {
            locationEnabled = false;
            refreshState();
         }
      }
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////////
   /////                                                                                           /////
   /////                                      Bluetooth stuff                                      /////
   /////                                                                                           /////
   //////////////////////////////////////////////////////////////////////////////////////////////////////

   private void openBluetoothSettings() {
      // A plain settings intent is started in a new task, and no result is requested from it.
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
   }

   private void onBluetoothStateChanged(Intent intent) {
      // A null intent is ignored so that bluetoothOn keeps its last value.
      if (intent == null) {
         return;
      }
      // ERROR is the default when the extra is missing, and any state but STATE_ON counts as off;
      // for example, STATE_TURNING_ON leaves the flag false until the later STATE_ON broadcast
      // sets it true.
      final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      bluetoothOn = bluetoothState == BluetoothAdapter.STATE_ON;
      refreshState();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////
   /////                                                                                           /////
   /////                                      Shared logic                                         /////
   /////                                                                                           /////
   //////////////////////////////////////////////////////////////////////////////////////////////////////

   private void declineArrival() {
      // Declining finishes with RESULT_CANCELED and leaves the stored arrival setting untouched.
      finishWithResult(false);
   }

   private void enableArrival() {
      // Order: store the setting, announce the change with a local broadcast to in-process
      // receivers, notify the location provider, then finish; when detached the broadcast alone is
      // skipped.
      AppointmentModeUtil.setAppointmentArrivalEnabled(true);
      Intent intent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
      if (getContext() != null) {
         LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
      LocationConfigProvider.getInstance(getContext()).onAppointmentArrivalEnabled();
      finishWithResult(true);
   }

   private void refreshState() {
      if (getContext() == null) {
         // The fragment appears to be in some invalid state, don't refresh views.
         return;
      }

      // Each update reads only the two flags and the device state, so the three calls are
      // independent of each other.
      updateBluetoothViews();
      updateLocationViews();
      updateEnableButton();
   }

   private void updateBluetoothViews() {
      // The confirmation and the turn-on button swap places, so exactly one of them is visible.
      if (bluetoothOn) {
         bluetoothConfirmationView.setVisibility(View.VISIBLE);
         turnOnBluetoothButton.setVisibility(View.GONE);
      }
      else {
         turnOnBluetoothButton.setVisibility(View.VISIBLE);
         bluetoothConfirmationView.setVisibility(View.GONE);
      }
   }

   private void updateLocationViews() {
      if (locationEnabled) {
         locationConfirmationView.setVisibility(View.VISIBLE);
         turnOnLocationButton.setVisibility(View.GONE);
         // The warning about the always permission is only relevant while location is not yet
         // ready.
         alwaysPermissionWarningContainer.setVisibility(View.GONE);
      }
      else {
         turnOnLocationButton.setVisibility(View.VISIBLE);
         locationConfirmationView.setVisibility(View.GONE);
         // On Android 10 and above, show the warning when fine location is already granted
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                 PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // For example, on Android 10 with fine location granted but locationEnabled false,
            // because background access is missing or device location is off, the warning appears.
            alwaysPermissionWarningContainer.setVisibility(View.VISIBLE);
         }
         else {
            alwaysPermissionWarningContainer.setVisibility(View.GONE);
         }
      }
   }

   private void updateEnableButton() {
      // The button label doubles as its content description; when disabled, a reason is appended
      // so screen readers announce what is missing.
      String enableButtonText = getString(R.string.wp_appointment_arrival_enable_button);
      // Example: location ready with Bluetooth on, or with Bluetooth unsupported, enables the
      // button; location ready with supported Bluetooth off disables it and adds the
      // Bluetooth-missing text.
      if (locationEnabled && (bluetoothOn || !AppSession.isBluetoothSupported())) {
         //Allow pressing the enable button if Location is enabled and Bluetooth is on or not needed.
         enableButton.setEnabled(true);
         enableButton.setContentDescription(enableButtonText);
      }
      else {
         enableButton.setEnabled(false);
         // Reaching this else with locationEnabled true means Bluetooth is supported but off.
         if (locationEnabled) {
            //Only Bluetooth is missing.
            enableButtonText += ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing);
         }
         else if (!bluetoothOn && AppSession.isBluetoothSupported()) {
            //Both Bluetooth and Location are missing.
            enableButtonText += ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing);
         }
         else {
            //Only Location is missing.
            enableButtonText += ". " + getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_missing);
         }
         enableButton.setContentDescription(enableButtonText);
      }
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////
   /////                                                                                           /////
   /////                                        Fragment stuff                                     /////
   /////                                                                                           /////
   //////////////////////////////////////////////////////////////////////////////////////////////////////

   public static ArrivalPermissionsFragment newInstance(UserContext userContext) {
      // The user context is kept in the fragment arguments, which survive fragment recreation, and
      // is read back by getUserContext.
      ArrivalPermissionsFragment fragment = new ArrivalPermissionsFragment();
      Bundle args = new Bundle();

      args.putParcelable("userContext", userContext);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Each interface is checked on its own, so a host may provide one, both or neither, leaving
      // the missing fields null.
      if (context instanceof IComponentHost) {
         componentHost = (IComponentHost) context;
      }
      if (context instanceof ArrivalFlowListener) {
         arrivalFlowListener = (ArrivalFlowListener) context;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Every view is bound before setupTexts, setupClickListeners and applyTheme run, since all
      // three dereference these fields.
      View view = inflater.inflate(R.layout.wp_apt_arrival_permissions_fragment, container, false);

      instructionsText = view.findViewById(R.id.wp_instructions_text_view);
      bluetoothCard = view.findViewById(R.id.wp_bluetooth_card);
      bluetoothImage = view.findViewById(R.id.wp_bluetooth_image_view);
      bluetoothTitleText = view.findViewById(R.id.wp_bluetooth_text_view);
      turnOnBluetoothButton = view.findViewById(R.id.wp_turn_on_bluetooth_button);
      bluetoothConfirmationView =  view.findViewById(R.id.wp_bluetooth_confirmation_view);
      bluetoothConfirmationText = view.findViewById(R.id.wp_bluetooth_confirmation_text_view);
      bluetoothLearnMoreButton = view.findViewById(R.id.wp_bluetooth_learn_more_button);

      locationImage = view.findViewById(R.id.wp_location_image_view);
      locationTitleText = view.findViewById(R.id.wp_location_text_view);
      turnOnLocationButton = view.findViewById(R.id.wp_turn_on_location_button);
      locationConfirmationView = view.findViewById(R.id.wp_location_confirmation_view);
      locationConfirmationText = view.findViewById(R.id.wp_location_confirmation_text_view);
      locationLearnMoreButton = view.findViewById(R.id.wp_location_learn_more_button);

      enableButton = view.findViewById(R.id.wp_enable_button);
      declineButton = view.findViewById(R.id.wp_decline_button);
      this.alwaysPermissionWarningContainer = view.findViewById(R.id.wp_location_always_permission_warning_container);
      this.alwaysPermissionWarningIcon = view.findViewById(R.id.wp_location_always_permission_warning_icon);
      this.alwaysPermissionWarningMessage = view.findViewById(R.id.wp_location_always_permission_warning_message);
      // setupTexts uses componentHost for the title, which onAttach has already set because attach
      // comes before view creation.
      setupTexts();
      setupClickListeners();

      applyTheme(view);

      // Only the card is hidden here; updateEnableButton separately treats unsupported Bluetooth
      // as satisfied.
      if (!AppSession.isBluetoothSupported()) {
         bluetoothCard.setVisibility(View.GONE);
      }
      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The receiver stays registered with the context from onCreate until onDestroy, so state
      // changes are caught for the fragment's whole lifetime, not only while it is visible.
      if (AppSession.isBluetoothSupported()) {
         IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
         bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Delegating to onBluetoothStateChanged makes each adapter state change update the
               // flag and redraw.
               onBluetoothStateChanged(intent);
            }
         };
         getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
      }
   }

   @Override
   public void onDestroy() {
      // Null when Bluetooth is unsupported; any exception from unregistering is swallowed, so
      // super.onDestroy always runs.
      if (bluetoothStateReceiver != null) {
         try {
            getContext().unregisterReceiver(bluetoothStateReceiver);
         }
         catch (Exception e) {
            // no-op
         }
      }
      super.onDestroy();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Re-reading on every start picks up changes made while the screen was stopped, such as in
      // the Bluetooth settings opened by openBluetoothSettings.
      bluetoothOn = AppointmentModeUtil.isBluetoothEnabled();
      // On Android 10 and above the background permission is the gate; below that, fine location
      // is enough. Both run the settings check with prompt false, so no dialog appears on start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         if (PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            requestLocationSettings(false);
         }
         else {
            locationEnabled = false;
         }
      }
      else {
         if (PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationSettings(false);
         }
         else {
            locationEnabled = false;
         }
      }
      // The views are redrawn at once with the current flags; the settings check may redraw again
      // when it answers.
      refreshState();
   }

   private void setupClickListeners() {
      turnOnBluetoothButton.setOnClickListener(this::onTurnOnBluetoothClicked);
      bluetoothLearnMoreButton.setOnClickListener(this::onBluetoothLearnMoreClicked);
      turnOnLocationButton.setOnClickListener(this::onTurnOnLocationClicked);
      locationLearnMoreButton.setOnClickListener(this::onLocationLearnMoreClicked);
      enableButton.setOnClickListener(this::onEnableClicked);
      declineButton.setOnClickListener(this::onDeclineClicked);
   }

   /**
    * Sets up the text of the views.
    */
   private void setupTexts() {
      // The title is set only when a host is attached.
      if (componentHost != null) {
         componentHost.setComponentTitle(getString(R.string.wp_appointment_arrival_permissions_activity_title));
      }

      instructionsText.setText(R.string.wp_appointment_arrival_permissions_activity_instructions);

      bluetoothTitleText.setText(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title);
      bluetoothTitleText.setTypeface(null, BOLD);
      bluetoothTitleText.setContentDescription(getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title_accessibility));
      turnOnBluetoothButton.setText(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android);
      bluetoothConfirmationText.setText(R.string.wp_appointment_arrival_permissions_activity_bluetooth_confirmation_android);
      bluetoothLearnMoreButton.setText(R.string.wp_appointment_arrival_permissions_activity_learnmore_button);

      locationTitleText.setText(getString(R.string.wp_appointment_arrival_permissions_activity_location_title_android));
      locationTitleText.setTypeface(null, BOLD);
      // Despite its name, this variable first holds the "while using" label, used in the warning
      // message; it is reassigned to the "always" label further down.
      String alwaysPermissionString = getString(R.string.wp_permissions_location_Android_while_using);
      this.alwaysPermissionWarningMessage.setText(getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android, alwaysPermissionString));
      // From Android 10 the turn-on button text names the "always" permission; older versions use
      // a plain label.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         alwaysPermissionString = getString(R.string.wp_permissions_location_Android_always);
         turnOnLocationButton.setText(getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, alwaysPermissionString));
      } else {
         turnOnLocationButton.setText(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android);
      }

      // Reassigned on every version but read only in the Android 10 and above branch of the
      // ternary below.
      alwaysPermissionString = getString(R.string.wp_permissions_location_Android_always);
      String locationConfirmationtext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                        getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_always, alwaysPermissionString) :
                                        getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android);
      locationConfirmationText.setText(locationConfirmationtext);
      locationLearnMoreButton.setText(R.string.wp_appointment_arrival_permissions_activity_learnmore_button);

      enableButton.setText(R.string.wp_appointment_arrival_enable_button);
      declineButton.setText(R.string.wp_appointment_arrival_decline_button);
   }

   private void applyTheme(View rootView) {
      UserContext userContext = getUserContext();
      // Theming is skipped when there is no user context, organization or theme, leaving the
      // layout's default colors.
      if (userContext == null || userContext.getOrganization() == null) {
         return;
      }
      IPETheme theme = userContext.getOrganization().getTheme();
      if (theme == null) {
         return;
      }

      rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
      // The tint color is applied to both card icons and to the learn-more and decline button
      // text.
      UiUtil.colorifyDrawable(bluetoothImage.getDrawable(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
      bluetoothLearnMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
      UiUtil.colorifyDrawable(locationImage.getDrawable(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
      locationLearnMoreButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

      declineButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
      //Make the alert icon black.
      this.alwaysPermissionWarningIcon.setColorFilter(0xFF000000);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////
   /////                                                                                           /////
   /////                                        Helpers                                            /////
   /////                                                                                           /////
   //////////////////////////////////////////////////////////////////////////////////////////////////////

   private void finishWithResult(boolean success) {
      // Without an activity nothing happens at all, and the listener is not told the result
      // either.
      Activity activity = getActivity();
      if (activity == null) {
         return;
      }

      // The listener hears the result before the activity's result is set and it finishes.
      if (arrivalFlowListener != null) {
         arrivalFlowListener.onArrivalPermissionsResult(success);
      }

      // true maps to RESULT_OK (-1) and false to RESULT_CANCELED (0).
      int resultCode = success ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
      activity.setResult(resultCode);
      activity.finish();
   }

   private UserContext getUserContext() {
      // Returns null when the arguments lack the key, for example when the fragment was not made
      // by newInstance; applyTheme then skips theming and the dialogs receive null.
      if (getArguments() == null || !getArguments().containsKey("userContext")) {
         return null;
      }
      return getArguments().getParcelable("userContext");
   }
}
