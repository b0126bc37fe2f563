package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class containing useful methods for dealing with files
 */

public class FileUtil {
    public enum FileType {
        // An external file that should be stored permanently
        MYCHART_EXTERNAL_PERMANENT {
            @Override
            public String getChildPath() {
                // Also used as a literal by makeTempImageFile, so the two must stay in sync.
                return "mychartperm";
            }
        },
        // An external file that is only stored temporarily
        MYCHART_EXTERNAL_TEMPORARY {
            @Override
            public String getChildPath() {
                // makeTempImageFile builds this same path by hand, so renaming it here alone would
                // split the temporary files across two directories.
                return "mycharttemp";
            }
        },
        /**
         * The semicolon ends the constant list so the abstract method below can be declared. Every
         * constant must override getChildPath.
         */
        ;

        public abstract String getChildPath();
    }

    /*
    FileChooserTypeSelectionListener is the interface for the dialog to let the user pick what kind of file chooser they want.
    A scenario in which this is used:
        A user taps a button that wants files from the device.
        The device supports picking an image or video from the Gallery or capturing one with the camera.
        The device also supports picking a file (like a PDF).
        It is not clear which of these the user wants, so a dialog is shown with the options.
        Upon choosing an option, the listener's method is called and the appropriate method is called.
    For example:
        In fragment A, a button is tapped which wants an image.
        Fragment A provides its context and implements the listener.
        This uses the utility getFileChooserTypeSelectionForFragment(fragmentA, allowedTypes).
        The user chooses "Take Picture" from the dialog.
        The listener's onUserChoseType(FileChooserType.ImageTaker) is called on fragment A.
    */
    public interface FileChooserTypeSelectionListener {
        void onUserChoseType(FileChooserType type);

        void onUserCanceledTypeSelection();
    }

    // Extension sets to match extensions to file types

    private static Set<String> _imageExtensionSet = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp",
                "tif", "tiff"));
    private static Set<String> _videoExtensionSet = new HashSet<>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));
    private static Set<String> _docExtensionSet = new HashSet<>(Arrays.asList("doc", "docx", "pdf"));


    /**
     * Returns the file provider authority for accessing MyChart files.
     * The authority will be derived from the package name in the provided context.
     * @param context The context to retrieve the MyChart authority for.
     * @return The file provider authority.
     */
    public static String getMyChartAuthority(Context context) {
        // This authority is built from the running package name, so each host app gets its own.
        // For "com.example" it yields "com.example.epic.mychart.android.library.fileprovider".
        return context.getPackageName() + ".epic.mychart.android.library.fileprovider";
    }

    /**
     * Deletes all files in a given external file store directory
     *
     * @param context  The context
     * @param fileType The type of file store to delete the files from
     */
    public static void deleteExternalFiles(Context context, FileType fileType) {
        // Only files directly inside the directory are deleted. A non-empty subdirectory fails to
        // delete and is left in place.
        File fileDirectory = getDirectory(context, fileType);
        if (fileDirectory != null) {
            File[] files = fileDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Gets the directory for a given external file store and ensures that it exists
     */
    public static File getDirectory(Context context, FileType fileType) {
        // getExternalFilesDir(null) is the app-specific external directory, so no storage
        // permission is needed. The mkdir result is ignored, and an existing directory is simply
        // reused.
        File file = new File(context.getExternalFilesDir(null), fileType.getChildPath());
        file.mkdir();
        return file;
    }

    /**
     * Shows a dialog asking the user which kind of file chooser they want to use.
     *
     * @param fragment      The fragment to show this dialog from.
     * @param allowedValues The values the user may choose from.
     * @param <T>           The type of fragment that is showing this dialog.
     */
    public static <T extends Fragment & FileChooserTypeSelectionListener> void getFileChooserTypeSelectionForFragment(T fragment, Set<FileChooserType> allowedValues) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // The caller's set is modified in place: options the device cannot support are removed.
        // The set must therefore be mutable.
        Iterator<FileChooserType> iter = allowedValues.iterator();
        while (iter.hasNext()) {
            FileChooserType option = iter.next();
            if (!option.hasNecessaryHardware(context)) {
                iter.remove();
            }
        }
        // With no usable option nothing happens and the listener is not called.
        if (allowedValues.size() < 1) {
            return;
        } else if (allowedValues.size() == 1) {
            FileChooserType[] types = allowedValues.toArray(new FileChooserType[]{});
            checkForPermissionsForFragment(fragment, types[0]);
        } else {
            FragmentManager manager = fragment.getFragmentManager();
            if (manager == null) {
                return;
            }
            DialogFragment dialogFragment = FileChooserTypeSelectionDialogFragment.newInstance(allowedValues, fragment);
            dialogFragment.show(manager, null);
        }
    }

    /**
     * Shows a dialog asking the user which kind of file chooser they want to use.
     *
     * @param activity      The activity to show this dialog from.
     * @param allowedValues The values the user may choose from.
     * @param <T>           The type of activity that is showing this dialog.
     */
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void getFileChooserTypeSelectionForActivity(T activity, Set<FileChooserType> allowedValues) {
        // Removes unsupported options from the caller's set in place, so the set must be mutable.
        Iterator<FileChooserType> iter = allowedValues.iterator();
        while (iter.hasNext()) {
            FileChooserType option = iter.next();
            if (!option.hasNecessaryHardware(activity)) {
                iter.remove();
            }
        }
        if (allowedValues.size() < 1) {
            return;
        } else if (allowedValues.size() == 1) {
            FileChooserType[] types = allowedValues.toArray(new FileChooserType[]{});
            checkForPermissionsForActivity(activity, types[0]);
        } else {
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager == null) {
                return;
            }
            DialogFragment dialogFragment = FileChooserTypeSelectionDialogFragment.newInstance(allowedValues);
            dialogFragment.show(manager, null);
        }

    }

    /**
     * Returns the set of FileChooserTypes that can fulfill the request.
     *
     * @param mimeTypes The MIME types requested from getting a file.
     * @return The set of the FileChooserTypes supporting the request.
     */
    public static Set<FileChooserType> fileChooserTypesForAllowedMIMETypes(String[] mimeTypes) {
        Set<FileChooserType> types = new HashSet<>();
        // No requested types yields an empty set, so no chooser is offered.
        if (mimeTypes.length == 0) {
            return types;
        }
        if (getImageTypes(mimeTypes).length > 0) {
            types.add(FileChooserType.ImageTaker);
            types.add(FileChooserType.ImageChooser);
        }
        if (getVideoTypes(mimeTypes).length > 0) {
            types.add(FileChooserType.VideoTaker);
            types.add(FileChooserType.VideoChooser);
        }
        if (containsFileTypes(mimeTypes)) {
            types.add(FileChooserType.FileChooser);
        }
        return types;
    }

    /**
     * Checks the permissions from the provided request and calls the provided delegate.
     *
     * @param requestCode  The requestCode given at launching the permissions.
     * @param permissions  The permissions which were requested.
     * @param grantResults The results of the permissions request.
     * @param fragment     The fragment that requested the permissions.
     * @param userContext  The user's context, used for the settings dialog.
     * @param <T>          The type of fragment that requested the permission.
     */
    public static <T extends Fragment & FileChooserTypeSelectionListener> void onRequestPermissionsResultForFragment(int requestCode, String[] permissions, int[] grantResults, T fragment, UserContext userContext) {
        // The request code carries the FileChooserType value passed to requestPermissions. A code
        // that maps to no type belongs to some other request and is ignored.
        FileChooserType selectedType = FileChooserType.fromValue(requestCode);
        if (selectedType == null) {
            return;
        }
        // An empty result means the permission request was interrupted, so it is treated as a
        // cancel rather than a denial.
        if (grantResults.length <= 0) {
            ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
            return;
        }

        boolean shouldShowSettings = false;
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denied permission whose rationale may not be shown means the system will not
                // prompt again. Only the settings screen can grant it then, so the settings dialog
                // is offered.
                if (!fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                    shouldShowSettings = true;
                }
                allGranted = false;
            }
        }
        if (shouldShowSettings) {
            Context context = fragment.getContext();
            FragmentManager manager = fragment.getFragmentManager();
            if (context != null && manager != null) {
                DialogFragment settingsDialog = getSettingsDialog(context, userContext, selectedType);
                FragmentTransaction imageCapDialog = manager.beginTransaction();
                imageCapDialog.add(settingsDialog, null);
                // The permission result can arrive after the host saved its state. Allowing state
                // loss avoids an IllegalStateException, at the cost of the dialog possibly not
                // being restored.
                imageCapDialog.commitAllowingStateLoss();
            }
            ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
        } else if (allGranted) {
                ((FileChooserTypeSelectionListener) fragment).onUserChoseType(selectedType);
        } else {
                ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
        }
    }

    /**
     * Checks the permissions from the provided request and calls the provided delegate.
     *
     * @param requestCode  The requestCode given at launching the permissions.
     * @param permissions  The permissions which were requested.
     * @param grantResults The results of the permissions request.
     * @param activity     The activity that requested the permissions.
     * @param userContext  The user's context, used for the settings dialog.
     * @param <T>          The type of activity that requested the permission.
     */
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void onRequestPermissionsResultForActivity(int requestCode, String[] permissions, int[] grantResults, T activity, UserContext userContext) {
        FileChooserType selectedType = FileChooserType.fromValue(requestCode);
        if (selectedType == null) {
            return;
        }
        if (grantResults.length <= 0) {
            ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
            return;
        }

        boolean shouldShowSettings = false;
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Same rule as the fragment variant: a denial with no rationale means only the
                // settings screen can still grant it.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    shouldShowSettings = true;
                }
                allGranted = false;
            }
        }
        if (shouldShowSettings) {
                FragmentManager manager = activity.getSupportFragmentManager();
                DialogFragment settingsDialog = getSettingsDialog(activity, userContext, selectedType);
                FragmentTransaction imageCapDialog = manager.beginTransaction();
                imageCapDialog.add(settingsDialog, null);
                // Allows state loss because the result can arrive after the activity saved its
                // state.
                imageCapDialog.commitAllowingStateLoss();
            ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
        } else if (allGranted) {
                ((FileChooserTypeSelectionListener) activity).onUserChoseType(selectedType);
        } else {
                ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
        }
    }

    /**
     * Creates a temp file in external files and returns a fileUri for it.
     *
     * @param context The context
     * @return The file uri for the temp file
     */
    public static Uri makeTempImageFile(Context context) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        File tempDirectory = new File(context.getExternalFilesDir(null), "mycharttemp");
        if (!tempDirectory.exists()) {
            // mkdirs creates any missing parent directories too. Failure yields a null URI that
            // callers must handle.
            if (!tempDirectory.mkdirs()){
                return null;
            }
        }

        // Temp file name starts with the timestamp and ends with ".jpg"
        File tempFile;
        try {
            // The prefix must be at least three characters. A millisecond timestamp always meets
            // that. The system adds random digits, so calls in the same millisecond still get
            // distinct files.
            tempFile = File.createTempFile(timestamp, ".jpg", tempDirectory);
            // Deletion only happens on a normal VM exit, which Android processes rarely reach. The
            // temporary directory is also cleared through deleteExternalFiles.
            tempFile.deleteOnExit();
        } catch (IOException e) {
            // Any I/O failure returns null rather than throwing.
            return null;
        }

        Uri imageUri = null;

        if (Build.VERSION.SDK_INT < 24) {
            imageUri = Uri.fromFile(tempFile);
        } else {
            // We're using a FileProvider on Android 24+ for external file access
            imageUri = FileProvider.getUriForFile(context, getMyChartAuthority(context), tempFile);
        }

        return imageUri;
    }

    /**
     * Creates an intent and returns it to take an image from the camera
     *
     * @param context  The context
     * @param fileUri  The URI where the new image will be stored
     */
    public static Intent getImageTakerIntent(Context context, Uri fileUri) {
        Intent imageTakerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageTakerIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        return imageTakerIntent;
    }

    /**
     * Creates an intent and returns it to choose an image
     *
     * @param mimeTypes A list of MIME types to filter images to
     */
    public static Intent getImageChooserIntent(String[] mimeTypes) {
        String[] imageTypes = getImageTypes(mimeTypes);
        // if mimeTypes was specified and no image types exist, don't return an intent
        if (mimeTypes.length > 0 && imageTypes.length == 0) {
            return null;
        }

        Intent imageChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);

        //noinspection deprecation
        imageChooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        imageChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if (imageTypes.length > 0) {
            imageChooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, imageTypes);
        }
        imageChooserIntent.setType("image/*");
        imageChooserIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        imageChooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return imageChooserIntent;
    }

    /**
     * Creates an intent and returns it to take a video from the camera
     */
    public static Intent getVideoTakerIntent() {
        Intent imageTakerIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality of 0 requests the low-quality capture defined by MediaStore.
        imageTakerIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        //noinspection deprecation
        imageTakerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        imageTakerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return imageTakerIntent;
    }

    /**
     * Creates an intent and returns it to choose a video
     *
     * @param mimeTypes A list of MIME types to filter videos to
     */
    public static Intent getVideoChooserIntent(String[] mimeTypes) {
        String[] videoTypes = getVideoTypes(mimeTypes);
        // if mimeTypes was specified and no video types exist, don't return an intent
        if (mimeTypes.length > 0 && videoTypes.length == 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        //noinspection deprecation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (videoTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, videoTypes);
        }
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Creates an intent and returns it to choose a file
     */
    public static Intent getFileChooserIntent() {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        //noinspection deprecation
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Set the file chooser to only give us local files
        fileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");
        fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return fileIntent;
    }

    /**
     * Checks if there are all necessary permissions for this FileChooserType.
     * If they are all present, provides the delegate with the type.
     * Otherwise, asks the user for the permissions based on the FileChooserType's value.
     *
     * @param fragment The fragment to direct the result of that request to.
     * @param type     The FileChooserType the user selected and hopes is allowed.
     * @param <T>      The type of fragment being asked.
     */
    static <T extends Fragment & FileChooserTypeSelectionListener> void checkForPermissionsForFragment(T fragment, FileChooserType type) {
        // Permissions that are already granted go straight to the listener. Only the missing ones
        // are requested, with the type's value as the request code so the result can be mapped
        // back to the type.
        String[] missingPermissions = type.getMissingPermissions(fragment.getContext());
        if (missingPermissions.length == 0) {
            ((FileChooserTypeSelectionListener) fragment).onUserChoseType(type);
        } else {
            fragment.requestPermissions(missingPermissions, type.getValue());
        }
    }

    /**
     * Checks if there are all necessary permissions for this FileChooserType.
     * If they are all present, provides the delegate with the type.
     * Otherwise, asks the user for the permissions based on the FileChooserType's value.
     *
     * @param activity The activity to direct the result of that request to.
     * @param type     The FileChooserType the user selected and hopes is allowed.
     * @param <T>      The type of activity being asked.
     */
    static <T extends FragmentActivity & FileChooserTypeSelectionListener> void checkForPermissionsForActivity(T activity, FileChooserType type) {
        // Same as the fragment variant. The request code is the type's value, which fromValue
        // later decodes in the result handler.
        String[] missingPermissions = type.getMissingPermissions(activity);
        if (missingPermissions.length == 0) {

            ((FileChooserTypeSelectionListener) activity).onUserChoseType(type);
        } else {
            ActivityCompat.requestPermissions(activity, missingPermissions, type.getValue());
        }
    }

    /**
     * Extracts the MIME types that are images
     *
     * @param mimeTypes An array of MIME types
     * @return An array of MIME types that are images
     */
    private static String[] getImageTypes(String[] mimeTypes) {
        List<String> imageTypes = new ArrayList<>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        for (String mimeTypeList : mimeTypes) {
            // Dots are stripped so file extensions such as ".jpg" match the extension set. Entries
            // may also be comma-joined lists. Example: {"image/jpeg,.png"} becomes "image/jpeg"
            // and "png". The first is converted to its extension, then both map back to MIME types
            // "image/jpeg" and "image/png".
            mimeTypeList = mimeTypeList.replaceAll("\\.", "");
            String[] splitMIMETypeList = mimeTypeList.split(",");

            for (String mimeType : splitMIMETypeList) {
                if (mimeMap.hasMimeType(mimeType)) {
                    mimeType = mimeMap.getExtensionFromMimeType(mimeType);
                }

                // getExtensionFromMimeType can return null. contains(null) on a HashSet is simply
                // false, so the entry is skipped.
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase().trim();
                }
                if (_imageExtensionSet.contains(mimeType)) {
                    imageTypes.add(mimeMap.getMimeTypeFromExtension(mimeType));
                }
            }
        }
        return imageTypes.toArray(new String[]{});
    }

    /**
     * Extracts the MIME types that are videos
     *
     * @param mimeTypes An array of MIME types
     * @return An array of MIME types that are videos
     */
    private static String[] getVideoTypes(String[] mimeTypes) {
        List<String> videoTypes = new ArrayList<>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        for (String mimeTypeList : mimeTypes) {
            // Same normalisation as getImageTypes: strip dots, split comma lists, then convert
            // MIME types to extensions before matching.
            mimeTypeList = mimeTypeList.replaceAll("\\.", "");
            String[] splitMIMETypeList = mimeTypeList.split(",");

            for (String mimeType : splitMIMETypeList) {
                if (mimeMap.hasMimeType(mimeType)) {
                    mimeType = mimeMap.getExtensionFromMimeType(mimeType);
                }

                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase().trim();
                }
                if (_videoExtensionSet.contains(mimeType)) {
                    videoTypes.add(mimeMap.getMimeTypeFromExtension(mimeType));
                }
            }
        }

        return videoTypes.toArray(new String[]{});
    }

    /**
     * Returns true if the MIME types contain any extensions we know are docs
     *
     * @param mimeTypes An array of MIME types
     * @return If the file types contain docs
     */
    private static boolean containsFileTypes(String[] mimeTypes) {
        for (String mimeTypeList : mimeTypes) {
            // Unlike the image and video checks, MIME types are not converted to extensions here.
            // Only extension-style entries such as "pdf" or ".pdf" match the doc set.
            mimeTypeList = mimeTypeList.replaceAll("\\.", "");
            String[] splitMIMETypeList = mimeTypeList.split(",");

            for (String mimeType : splitMIMETypeList) {
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase().trim();
                }
                if (_docExtensionSet.contains(mimeType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates and returns a DialogFragment to ask the user if they want to open settings
     *
     * @param context         The context
     * @param userContext     The user context
     * @param fileChooserType The FileChooserType type that is missing necessary permissions
     */
    private static DialogFragment getSettingsDialog(final Context context, UserContext userContext, FileChooserType fileChooserType) {
        // Title and message come from the chooser type, so the wording matches the permission that
        // was denied.
        String title = context.getString(fileChooserType.getPermissionErrorTitle());
        String message = context.getString(fileChooserType.getPermissionErrorMessage());
        String goToSettings = context.getString(R.string.wp_core_permissions_set_permissions_button);
        String neverMind = context.getString(R.string.wp_core_permissions_nevermind_button);
        AlertUtil.AlertDialogFragment settingsDialogFragment = AlertUtil.makeAlertFragment(context, userContext, title, message, true);
        settingsDialogFragment.addPositiveButton(goToSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchSettingsApp(context);
            }
        });
        settingsDialogFragment.addNegativeButton(neverMind, null);
        return settingsDialogFragment;
    }

    /**
     * Opens up the android settings, so the user can grant permissions to this app
     *
     * @param context The context
     */
    private static void launchSettingsApp(final Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme opens this app's own details page, where its permissions can be
        // changed.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

}
