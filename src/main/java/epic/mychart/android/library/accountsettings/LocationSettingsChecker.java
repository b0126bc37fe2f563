package epic.mychart.android.library.accountsettings;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;

/**
 * This device's state for the account: whether it can use location, and its registration with
 * the server for passcode and biometric login.
 */
public final class LocationSettingsChecker {

    public interface AddDeviceListener {
        /** The server's AddDeviceResponse. */
        void onAddDeviceResponse(String xml);

        void onAddDeviceError(HttpResponse response);
    }

    private LocationSettingsChecker() {
    }

    /** The app may read the device's location (whether location is on is checked apart). */
    public static boolean hasLocationAccess(Context context, boolean prompt) {
        return context != null && PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The app may read the device's location and location is turned on. */
    public static boolean canUseLocation(Context context, boolean prompt) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && manager != null && manager.isLocationEnabled();
    }

    /** After a login: the location settings are read again when the app may use them. */
    public static void check(Context context, boolean prompt, Object listener) {
        if (canUseLocation(context, prompt)) {
            LocationConfigProvider.getInstance(context).refresh();
        }
    }

    public static boolean isPasscodeSupported() {
        return true;
    }

    public static boolean hasPasscodeEnabled(WebServer server) {
        return DeviceStateUtil.isPasscodeEnabled(server.getOrgId());
    }

    public static boolean hasBiometricEnabled(Context context, WebServer server) {
        return BiometricUtils.isBiometricAvailable(context) && DeviceStateUtil.isBiometricEnabled(server.getOrgId());
    }

    /**
     * Registers this device with the server for passcode or biometric login; the user's password
     * proves the registration is theirs.
     */
    public static void addDevice(String username, String password, Device device, final AddDeviceListener listener) {
        String body;
        try {
            XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2015_Service);
            xml.startDocument();
            xml.startTag("AddDeviceRequest");
            xml.writeElement("Username", username);
            xml.writeElement("Password", password);
            xml.writeElement("DeviceID", device.getDeviceId());
            xml.writeElement("DeviceName", device.getName());
            xml.writeElement("AppID", device.getApplicationId());
            xml.endTag("AddDeviceRequest");
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            listener.onAddDeviceError(new HttpResponse(e));
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onAddDeviceResponse(result);
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onAddDeviceError(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        task.executePost("addDevice", body);
    }
}
