/*
 * Starts three independent loads when created: the device list, the patient's notification
 * preferences and the two-factor information. Each answer is stored, marks its part done and is
 * passed to the host activity if that activity implements DeviceDataListener. A generation counter
 * ties every answer to the load that asked for it, so reload and stopLoading can make earlier
 * answers harmless. Failures still count as done, with an empty list or null, so isReady turns
 * true once all three have answered either way.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads what the account settings show, without a view of its own: the user's devices, the
 * patient's notification preferences and the two-factor settings. It is kept across recreation,
 * so what was loaded stays.
 */
public class DeviceDataFragment extends Fragment {

    public interface DeviceDataListener {
        void onDevicesLoaded(Device currentDevice, List<Device> devices);

        void onPatientPreferencesLoaded(GetPatientPreferencesResponse response);

        void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation information);
    }

    private DeviceDataListener listener;
    private final List<Device> devices = new ArrayList<>();
    private Device currentDevice;
    private GetPatientPreferencesResponse patientPreferences;
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation;
    private boolean devicesLoaded;
    private boolean preferencesLoaded;
    private boolean twoFactorLoaded;
    /**
     * Number of the current load. Each answer carries the number it was started with and is
     * dropped when the two differ.
     */
    private int generation;

    public static DeviceDataFragment newInstance() {
        return new DeviceDataFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener gets no callbacks, but answers are still
        // stored for the getters.
        listener = context instanceof DeviceDataListener ? (DeviceDataListener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment outlives activity recreation, so onCreate and its first reload run
        // once, while onAttach hands each new activity in as listener.
        setRetainInstance(true);
        reload();
    }

    /** Loads everything again; what arrives for an earlier load is dropped. */
    public void reload() {
        // For example, a second reload moves generation from 1 to 2, so devices arriving for load
        // 1 fail the check in onDevices and are ignored.
        final int load = ++generation;
        // Clearing the flags makes isReady false until all three parts of this load answer.
        devicesLoaded = false;
        preferencesLoaded = false;
        twoFactorLoaded = false;
        new CustomAsyncTask<String>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                onDevices(load, XmlParserUtil.parseList(xml, "Device", Device.class).getItems());
            }

            @Override
            public void onError(HttpResponse response) {
                // A failed device load is treated as an empty list.
                onDevices(load, new ArrayList<Device>());
            }
        }).executeForString("devices", -1);
        new CustomAsyncTask<GetPatientPreferencesResponse>(new TaskCallback<GetPatientPreferencesResponse>() {
            @Override
            public void onSuccess(GetPatientPreferencesResponse result) {
                onPreferences(load, result);
            }

            @Override
            public void onError(HttpResponse response) {
                onPreferences(load, null);
            }
        }).executeForObject("preferences", null, GetPatientPreferencesResponse.class, "GetPatientPreferencesResponse", 0);
        IAuthenticationComponentAPI authentication = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authentication == null) {
            // Without the authentication component, two-factor is marked done with null straight
            // away, inside this call.
            onTwoFactor(load, null);
        } else {
            authentication.loadTwoFactorInformation(AppSession.getUserContext(), information -> onTwoFactor(load, information),
                    error -> onTwoFactor(load, null));
        }
    }

    private void onDevices(int load, List<Device> loaded) {
        if (load != generation) {
            return;
        }
        devices.clear();
        devices.addAll(loaded);
        // The current device is read before the flag and the callback, so the listener sees it up
        // to date.
        refreshDeviceSettings();
        devicesLoaded = true;
        if (listener != null) {
            listener.onDevicesLoaded(currentDevice, devices);
        }
    }

    private void onPreferences(int load, GetPatientPreferencesResponse response) {
        if (load != generation) {
            return;
        }
        patientPreferences = response;
        preferencesLoaded = true;
        if (listener != null) {
            listener.onPatientPreferencesLoaded(response);
        }
    }

    private void onTwoFactor(int load, IAuthenticationComponentAPI.ITwoFactorInformation information) {
        if (load != generation) {
            return;
        }
        twoFactorInformation = information;
        twoFactorLoaded = true;
        if (listener != null) {
            listener.onTwoFactorInformationLoaded(information);
        }
    }

    /** Drops the answers of the load under way. */
    public void stopLoading() {
        // Only an unfinished load is cancelled. The flags stay false, so isReady stays false until
        // the next reload.
        if (!isReady()) {
            generation++;
        }
    }

    /** Everything has been loaded. */
    public boolean isReady() {
        return devicesLoaded && preferencesLoaded && twoFactorLoaded;
    }

    /** Reads this device's settings again (push, passcode and biometric) after a change. */
    public void refreshDeviceSettings() {
        currentDevice = DeviceStateUtil.getCurrentDevice();
    }

    public GetPatientPreferencesResponse getPatientPreferences() {
        return patientPreferences;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public List<Device> getDevices() {
        // Returns the live list, which onDevices, removeDevice and onAllDevicesRemoved change in
        // place.
        return devices;
    }

    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        return twoFactorInformation;
    }

    public void onAllDevicesRemoved() {
        // Empties the list and rereads the current device without telling the listener.
        devices.clear();
        refreshDeviceSettings();
    }

    public void removeDevice(Device device) {
        // Removal goes by Device.equals, so a device with the same device and app ids is removed
        // even if it is a different object.
        devices.remove(device);
    }
}
