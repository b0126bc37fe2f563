/*
 * Builds the account settings screen as a vertical list of inflated header and row views, and
 * rebuilds the whole list from scratch on each refreshSettings call. The host activity implements
 * DevicesDisplayListener. It supplies the devices, two-factor info, preferences and persons, and
 * it receives each row tap. The fragment keeps only the prelogin COVID flag and references to two
 * switches it can update in place. The list is first built once the view is inflated. It is
 * rebuilt after a device removal or a default-person choice.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.DeviceStateUtil;

import java.util.List;

/**
 * The account settings list: this device (push, passcode, biometric), the user's devices with
 * removal, and the entries that open the other settings.
 */
public class DevicesDisplayFragment extends Fragment {

    /**
     * The getters are read again on every refresh. The on… methods are called from row taps, and
     * the fragment itself changes no setting.
     */
    public interface DevicesDisplayListener {
        List<Device> getDevices();

        Device getCurrentDevice();

        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo();

        GetPatientPreferencesResponse getPatientPreferences();

        IPEPerson getDefaultPerson();

        /**
         * Called with the chosen person's identifier just before the list is rebuilt, so
         * getDefaultPerson should already return that person on the refresh.
         */
        void setDefaultPerson(String identifier);

        void onEnableDeviceClicked();

        void onPasscodeToggled();

        void onUpdatePasscodeClicked();

        void onBiometricToggled();

        void onRemoveDeviceClicked(Device device);

        void onRemoveAllDevicesClicked();

        void onResetPasswordClicked();

        void onPersonalInformationClicked();

        void onTwoFactorOptInClicked();

        void onTwoFactorOnboardingClicked();

        void onFamilyAccessClicked();

        void onPersonalizeClicked();

        void onManageMyAccountsClicked();

        void onAppointmentArrivalToggled();

        void onPreloginCovidToggled();
    }

    /**
     * Set from the host context in onAttach, so it is non-null for every later call.
     */
    private DevicesDisplayListener listener;
    private LinearLayout list;
    /**
     * Holds the arrival row's switch so updateAppointmentArrivalSwitch can change it without a
     * full rebuild.
     */
    private Switch arrivalSwitch;
    private Switch preloginCovidSwitch;
    /**
     * Last value given to setPreloginCovidEnabled, and false until then. Each rebuild uses it for
     * the switch state, so the value survives refreshes.
     */
    private boolean preloginCovidEnabled;

    public static DevicesDisplayFragment newInstance() {
        return new DevicesDisplayFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // DevicesDisplayListener.
        listener = (DevicesDisplayListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_devices_display, container, false);
        list = view.findViewById(R.id.wp_devices_list);
        // The list was assigned just above, so this first build passes the null guard.
        refreshSettings();
        return view;
    }

    /** Shows the settings again from the listener's data. */
    public void refreshSettings() {
        // A call before onCreateView has set the list is ignored. The list is built once the view
        // exists.
        if (list == null) {
            return;
        }
        // Clearing first means rows whose conditions changed appear or vanish, rather than being
        // added twice.
        list.removeAllViews();
        Device current = listener.getCurrentDevice();
        addHeader(R.string.wp_devices_this_device);
        // The push row shows only when neither source reports push on. For example, if the server
        // list does not mark this device enabled and the current device is null, the row is shown.
        // It is hidden if either check reports push on.
        if (!AccountSettingsActivity.isCurrentDeviceEnabled(listener.getDevices())
                && (current == null || current.getPnStatus() != Device.PnStatus.ON)) {
            addRow(getString(R.string.wp_devices_enable_push), null, v -> listener.onEnableDeviceClicked());
        }
        if (LocationSettingsChecker.isPasscodeSupported()) {
            addRow(getString(R.string.wp_devices_passcode), DeviceStateUtil.isPasscodeEnabled(), v -> listener.onPasscodeToggled());
            if (DeviceStateUtil.isPasscodeEnabled()) {
                addRow(getString(R.string.wp_passcode_update_title), null, v -> listener.onUpdatePasscodeClicked());
            }
        }
        if (BiometricUtils.isBiometricAvailable(requireContext())) {
            addRow(getString(R.string.wp_devices_biometric), DeviceStateUtil.isBiometricEnabled(), v -> listener.onBiometricToggled());
        }
        if (AppointmentModeUtil.isArrivalSupported(AppSession.getCurrentPatient())) {
            // addRow returns the whole row, so its switch is looked up here and kept for in-place
            // updates.
            arrivalSwitch = addRow(getString(R.string.wp_devices_arrival), AppointmentModeUtil.isArrivalEnabled(requireContext()),
                    v -> listener.onAppointmentArrivalToggled()).findViewById(R.id.wp_devices_row_switch);
        }
        // The web server is null-checked before asking about the feature. Without a server, the
        // COVID row is skipped.
        if (AppSession.getWebServer() != null && AppSession.getWebServer().isFeatureAvailable(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            preloginCovidSwitch = addRow(getString(R.string.wp_devices_prelogin_covid), preloginCovidEnabled,
                    v -> listener.onPreloginCovidToggled()).findViewById(R.id.wp_devices_row_switch);
        }

        addHeader(R.string.wp_devices_my_devices);
        for (final Device device : listener.getDevices()) {
            // The current device is matched with Device.equals and shown through the format string
            // with its name. Tapping any device row, this one included, asks the host to remove
            // that device.
            addRow(device.equals(current) ? getString(R.string.wp_devices_current, device.getName()) : device.getName(), null,
                    v -> listener.onRemoveDeviceClicked(device));
        }
        // The remove-all row appears only when there is at least one device.
        if (!listener.getDevices().isEmpty()) {
            addRow(getString(R.string.wp_device_removealltitle), null, v -> listener.onRemoveAllDevicesClicked());
        }

        addHeader(R.string.wp_devices_account);
        addRow(getString(R.string.wp_devices_reset_password), null, v -> listener.onResetPasswordClicked());
        // Personal information is offered when preferences were loaded or the server supports the
        // feature; either one is enough.
        if (listener.getPatientPreferences() != null || AppSession.getWebServer().isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            addRow(getString(R.string.wp_devices_personal_information), null, v -> listener.onPersonalInformationClicked());
        }
        // Both two-factor rows depend on the same two-factor info, so they are shown or hidden
        // together.
        if (listener.getTwoFactorInfo() != null) {
            addRow(getString(R.string.wp_devices_two_factor), null, v -> listener.onTwoFactorOptInClicked());
            addRow(getString(R.string.wp_devices_two_factor_contacts), null, v -> listener.onTwoFactorOnboardingClicked());
        }
        if (BaseFeatureType.FAMILY_ACCESS.isSecurityEnabled()) {
            addRow(BaseFeatureType.FAMILY_ACCESS.getName(requireContext()), null, v -> listener.onFamilyAccessClicked());
        }
        addRow(getString(R.string.wp_devices_personalize), null, v -> listener.onPersonalizeClicked());
        if (AppSession.areH2GActionsAvailable()) {
            addRow(getString(R.string.wp_community_link_my_accounts_title), null, v -> listener.onManageMyAccountsClicked());
        }
        UserContext user = AppSession.getUserContext();
        // The default-person row needs more than one person. With no default set, the name
        // argument is left empty.
        if (user != null && user.getPersonList() != null && user.getPersonList().size() > 1) {
            IPEPerson person = listener.getDefaultPerson();
            addRow(getString(R.string.wp_devices_default_person, person == null ? "" : nameOf(person)), null, v -> chooseDefaultPerson(user));
        }
    }

    /**
     * The dialog lists names in person-list order, so the tapped index maps back to the same list
     * entry. The list is captured when the dialog opens.
     */
    private void chooseDefaultPerson(UserContext user) {
        final List<IPEPerson> persons = user.getPersonList();
        String[] names = new String[persons.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = nameOf(persons.get(i));
        }
        new AlertDialog.Builder(requireContext()).setItems(names, (dialog, which) -> {
            listener.setDefaultPerson(persons.get(which).getIdentifier());
            refreshSettings();
        }).show();
    }

    private static String nameOf(IPEPerson person) {
        // Patients are shown by nickname; any other person falls back to their identifier.
        return person instanceof IPEPatient ? ((IPEPatient) person).getNickname() : person.getIdentifier();
    }

    private void addHeader(int title) {
        // Inflated with the list as parent so its layout params apply, but not attached; it is
        // added explicitly below.
        TextView header = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.wp_devices_header, list, false);
        header.setText(title);
        list.addView(header);
    }

    /** A row; with a switch when checked is given. */
    private View addRow(String title, Boolean checked, View.OnClickListener onClick) {
        // A null checked hides the switch, while Boolean.FALSE shows it switched off. The row is
        // returned so callers can find its switch.
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.wp_devices_row, list, false);
        ((TextView) row.findViewById(R.id.wp_devices_row_title)).setText(title);
        Switch toggle = row.findViewById(R.id.wp_devices_row_switch);
        toggle.setVisibility(checked == null ? View.GONE : View.VISIBLE);
        // A null checked counts as unchecked, which avoids unboxing a null Boolean.
        toggle.setChecked(checked != null && checked);
        row.setOnClickListener(onClick);
        list.addView(row);
        return row;
    }

    /**
     * Does nothing if the arrival row has never been shown.
     */
    public void updateAppointmentArrivalSwitch(boolean enabled) {
        if (arrivalSwitch != null) {
            arrivalSwitch.setChecked(enabled);
        }
    }

    /**
     * The value is stored first so the next rebuild uses it, then any visible switch is updated
     * now.
     */
    public void setPreloginCovidEnabled(boolean enabled) {
        preloginCovidEnabled = enabled;
        if (preloginCovidSwitch != null) {
            preloginCovidSwitch.setChecked(enabled);
        }
    }

    public void onAllDevicesRemoved() {
        refreshSettings();
    }

    /**
     * The list is rebuilt from listener.getDevices(), so the device disappears only once the
     * host's list no longer holds it.
     */
    public void removeDevice(String deviceId) {
        refreshSettings();
    }
}
