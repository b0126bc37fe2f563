package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways the user can give the app a file. The value is also the request code of the
 * permission request and of the activity started for the file.
 */
public enum FileChooserType {
    /**
     * Values must stay distinct. fromValue returns the first match, and the values come back as
     * request codes.
     */
    ImageTaker(1001, R.string.wp_core_file_chooser_take_photo, true),
    ImageChooser(1002, R.string.wp_core_file_chooser_choose_photo, false),
    VideoTaker(1003, R.string.wp_core_file_chooser_take_video, true),
    VideoChooser(1004, R.string.wp_core_file_chooser_choose_video, false),
    FileChooser(1005, R.string.wp_core_file_chooser_choose_file, false);

    private final int _value;
    @StringRes
    private final int _title;
    private final boolean _usesCamera;

    FileChooserType(int value, @StringRes int title, boolean usesCamera) {
        _value = value;
        _title = title;
        _usesCamera = usesCamera;
    }

    public int getValue() {
        return _value;
    }

    /** The type with the value, or null. */
    public static FileChooserType fromValue(int value) {
        // Returns null for a code that belongs to none of these types, for example one from an
        // unrelated request.
        for (FileChooserType type : values()) {
            if (type._value == value) {
                return type;
            }
        }
        return null;
    }

    @StringRes
    int getTitle() {
        return _title;
    }

    /** Whether the device can do it (the takers need a camera). */
    boolean hasNecessaryHardware(Context context) {
        // Types that do not use the camera need no hardware. FEATURE_CAMERA_ANY also accepts a
        // front or external camera.
        return !_usesCamera || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** The permissions it needs that the app does not hold yet. */
    String[] getMissingPermissions(Context context) {
        // An empty array means there is nothing to ask for. Only the camera types can ever need a
        // permission.
        List<String> missing = new ArrayList<>();
        if (_usesCamera && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        return missing.toArray(new String[0]);
    }

    /**
     * The same text is used for every type, since the camera is the only permission
     * getMissingPermissions returns.
     */
    @StringRes
    int getPermissionErrorTitle() {
        return R.string.wp_core_permissions_camera_title;
    }

    @StringRes
    int getPermissionErrorMessage() {
        return R.string.wp_core_permissions_camera_message;
    }
}
