package epic.mychart.android.library.accountsettings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;
import epic.mychart.android.library.utilities.XmlParserUtil;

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

    public interface PlayServicesListener {
        /** The device has no push service to register with. */
        void onPlayServicesNotFound();
    }

    public interface DeviceSaveListener {
        void OnServerError(HttpResponse response);

        void onFailSave();

        void onSave();
    }

    public interface DeviceRemovalListener {
        void onRemovalFailed();

        void onRemoved();

        void onRemovalError(HttpResponse response);
    }

    private LocationSettingsChecker() {
    }

    /** Whether this device can register with the server for push notifications. */
    public static boolean isPushRegistrationSupported() {
        return true;
    }

    /** The password is always verified again before passcode or biometric login is set up. */
    public static boolean canSkipPasswordVerification() {
        return false;
    }

    /**
     * Registers this device with the server for push notifications with the push service's token;
     * "WPRegistrationComplete" is broadcast with the outcome.
     */
    public static void registerDevice(Activity activity, boolean prompt, final PlayServicesListener listener) {
        final Context context = activity.getApplicationContext();
        // The push manager is asked to register before the token is read. A null or empty token
        // ends here with onPlayServicesNotFound, with nothing posted and no broadcast.
        PushNotificationManager.getInstance().registerDevice();
        final String pushToken = PushNotificationManager.getInstance().getPushToken();
        if (StringHelper.isNullOrEmpty(pushToken)) {
            listener.onPlayServicesNotFound();
            return;
        }
        final Device device = DeviceStateUtil.getCurrentDevice();
        post("registerDevice", "RegisterDeviceRequest", new String[][]{{"DeviceID", device.getDeviceId()}, {"DeviceName", device.getName()},
                {"AppID", device.getApplicationId()}, {"PushToken", pushToken}}, new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String key = XmlParserUtil.getElementText(result, "DeviceKey");
                // Only a non-empty DeviceKey stores the registration and turns push on. The
                // broadcast reports success in exactly that case.
                if (!StringHelper.isNullOrEmpty(key)) {
                    DeviceStateUtil.setDeviceRegistration(pushToken, key);
                    Device.setPnEnabled(true);
                }
                registrationComplete(context, !StringHelper.isNullOrEmpty(key));
            }

            @Override
            public void onError(HttpResponse response) {
                registrationComplete(context, false);
            }
        });
    }

    private static void registrationComplete(Context context, boolean succeeded) {
        // Receivers read the boolean extra "WPRegistrationCompleteResult"; an error reply also
        // sends false.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WPRegistrationComplete").putExtra("WPRegistrationCompleteResult", succeeded));
    }

    /** Saves the device's push setting (on, unless disabled) with the server. */
    public static void saveDevice(Device device, boolean disablePush, final DeviceSaveListener listener) {
        post("saveDevice", "SaveDeviceRequest", new String[][]{{"DeviceID", device.getDeviceId()}, {"AppID", device.getApplicationId()},
                {"DeviceKey", device.getDeviceKey()}, {"PushEnabled", String.valueOf(!disablePush)}}, new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Only a Success text of "true" (in any case) counts. A missing element or other
                // text goes to onFailSave, apart from transport errors in OnServerError.
                if ("true".equalsIgnoreCase(XmlParserUtil.getElementText(result, "Success"))) {
                    listener.onSave();
                } else {
                    listener.onFailSave();
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.OnServerError(response);
            }
        });
    }

    /** Removes one of the user's devices from the account (its passcode, biometric and push). */
    public static void removeDevice(String deviceId, String appId, DeviceRemovalListener listener) {
        post("removeDevice", "RemoveDeviceRequest", new String[][]{{"DeviceID", deviceId}, {"AppID", appId}}, removalCallback(listener));
    }

    /** Removes every device of the user's from the account. */
    public static void removeAllDevices(DeviceRemovalListener listener) {
        // An empty array gives a request element with no children.
        post("removeAllDevices", "RemoveAllDevicesRequest", new String[0][], removalCallback(listener));
    }

    private static TaskCallback<String> removalCallback(final DeviceRemovalListener listener) {
        return new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Same rule as saveDevice: only Success "true" (in any case) is a removal.
                if ("true".equalsIgnoreCase(XmlParserUtil.getElementText(result, "Success"))) {
                    listener.onRemoved();
                } else {
                    listener.onRemovalFailed();
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onRemovalError(response);
            }
        };
    }

    /** Posts a request element holding the name/value elements to the 2015 service. */
    private static void post(String service, String request, String[][] elements, TaskCallback<String> callback) {
        String body;
        try {
            // The same namespace is set on the builder and on the task.
            XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2015_Service);
            xml.startDocument();
            xml.startTag(request);
            for (String[] element : elements) {
                // Each inner array is a name/value pair: index 0 is the element name, index 1 is
                // its text.
                xml.writeElement(element[0], element[1]);
            }
            xml.endTag(request);
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            // A body that cannot be built is reported through the same onError as a failed
            // request, and nothing is posted.
            callback.onError(new HttpResponse(e));
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(callback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        task.executePost(service, body);
    }

    /** The app may read the device's location (whether location is on is checked apart). */
    public static boolean hasLocationAccess(Context context, boolean prompt) {
        // A null context gives false. Only the permission is checked, not whether location is
        // turned on.
        return context != null && PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The app may read the device's location and location is turned on. */
    public static boolean canUseLocation(Context context, boolean prompt) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The permission is checked first. A missing LocationManager gives false.
        return PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && manager != null && manager.isLocationEnabled();
    }

    /** After a login: the location settings are read again when the app may use them. */
    public static void check(Context context, boolean prompt, Object listener) {
        if (canUseLocation(context, prompt)) {
            // Otherwise nothing is refreshed and no prompt is shown.
            LocationConfigProvider.getInstance(context).refresh();
        }
    }

    public static boolean isPasscodeSupported() {
        return true;
    }

    public static boolean hasPasscodeEnabled(WebServer server) {
        // Passcode state is kept per server organization id.
        return DeviceStateUtil.isPasscodeEnabled(server.getOrgId());
    }

    public static boolean hasBiometricEnabled(Context context, WebServer server) {
        // Biometric counts only when the device supports it and it is enabled for this server's
        // organization.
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
            // The password travels in the request body. If the body cannot be built,
            // onAddDeviceError is called and nothing is posted.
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
                // The raw reply is passed on; parsing the AddDeviceResponse is left to the
                // listener.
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
