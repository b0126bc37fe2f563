/*
 * Walks the file-upload chooser flow. FileUtil turns accepted MIME types into a set of chooser
 * types, shows a dialog of options and reports the pick to the activity through
 * FileChooserTypeSelectionListener. With no camera, picking the first option yields the image
 * chooser, whose intent keeps only image types. Once a camera is enabled, choosing to take a photo
 * requests the camera permission under that type's request code. A denied result then both reports
 * a cancel and shows an alert fragment.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.TestHostActivity;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    /**
     * Records each callback in order, either the chosen type or the string canceled, so the test
     * can check both what was picked and when selection was abandoned.
     */
    public static class UploadActivity extends TestHostActivity implements FileUtil.FileChooserTypeSelectionListener {
        final List<Object> choices = new ArrayList<>();

        @Override
        public void onUserChoseType(FileChooserType type) {
            choices.add(type);
        }

        @Override
        public void onUserCanceledTypeSelection() {
            choices.add("canceled");
        }
    }

    @Test
    public void userPicksHowToGiveAFileAndADeniedCameraLeadsToSettings() throws Exception {
        TestSession session = new TestSession();
        UploadActivity activity = Robolectric.setupActivity(UploadActivity.class);
        // Mixes a MIME type with a bare extension; the image chooser intent later keeps only
        // image/jpeg.
        String[] accepted = {"image/jpeg", ".pdf"};

        // no camera on the device: choose a photo or a file
        Set<FileChooserType> types = FileUtil.fileChooserTypesForAllowedMIMETypes(accepted);
        FileUtil.getFileChooserTypeSelectionForActivity(activity, types);
        TestSession.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = first.getListView();
        // Two entries are expected because the camera feature is not switched on until further
        // down.
        assertEquals(2, options.getCount());
        shadowOf(options).performItemClick(0);
        assertEquals(Arrays.asList((Object) FileChooserType.ImageChooser), activity.choices);
        Intent chooser = FileUtil.getImageChooserIntent(accepted);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertArrayEquals(new String[]{"image/jpeg"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // with a camera, taking a photo needs the camera permission; denied for good, Settings is offered
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        FileUtil.getFileChooserTypeSelectionForActivity(activity, FileUtil.fileChooserTypesForAllowedMIMETypes(new String[]{"jpg"}));
        // Waits for a new dialog by identity, since getLatestDialog returns the first one until
        // the second is shown.
        TestSession.await(() -> ShadowDialog.getLatestDialog() != first);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // The permission request code is the type's value, which lets the result call below tie
        // the denial back to ImageTaker.
        assertEquals(FileChooserType.ImageTaker.getValue(), shadowOf(activity).getLastRequestedPermission().requestCode);

        FileUtil.onRequestPermissionsResultForActivity(FileChooserType.ImageTaker.getValue(), new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED}, activity, session.userContext);
        // Index 1, because index 0 already holds ImageChooser from the first dialog.
        assertEquals("canceled", activity.choices.get(1));
        TestSession.await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlertUtil.AlertDialogFragment));
    }
}
