/*
 * Shows the given file sources as a list and hands the pick to FileUtil's permission check, either
 * for the target fragment or for the host activity. The types are kept in the arguments as their
 * int values and rebuilt with fromValue in onCreateDialog, so the list survives the fragment being
 * recreated. A cancel goes to the listener's onUserCanceledTypeSelection instead.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Set;

/**
 * Asks the user which way to give a file (take a photo, choose a file, ...). The choice goes to
 * the target fragment when there is one, else to the activity; both must be
 * {@link FileUtil.FileChooserTypeSelectionListener}s.
 */
public class FileChooserTypeSelectionDialogFragment extends DialogFragment {
    private static final String KEY_TYPES = "FileChooserTypeSelectionDialogFragment.KEY_TYPES";

    static FileChooserTypeSelectionDialogFragment newInstance(Set<FileChooserType> types) {
        FileChooserTypeSelectionDialogFragment fragment = new FileChooserTypeSelectionDialogFragment();
        // The array is sized from the set, but the loop walks the enum in declaration order, so
        // the list shows the types in that order whatever the set's own order; for example
        // {FileChooser, ImageTaker} is stored as [1001, 1005].
        int[] values = new int[types.size()];
        int i = 0;
        for (FileChooserType type : FileChooserType.values()) {
            if (types.contains(type)) {
                values[i++] = type.getValue();
            }
        }
        Bundle args = new Bundle();
        args.putIntArray(KEY_TYPES, values);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory, plus the fragment as target, so that the choice and a cancel
     * reach it instead of the activity; the request code 0 is not read in this class.
     */
    @SuppressWarnings("deprecation")
    static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> FileChooserTypeSelectionDialogFragment newInstance(Set<FileChooserType> types, T fragment) {
        FileChooserTypeSelectionDialogFragment dialog = newInstance(types);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] values = requireArguments().getIntArray(KEY_TYPES);
        final FileChooserType[] types = new FileChooserType[values.length];
        CharSequence[] titles = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            types[i] = FileChooserType.fromValue(values[i]);
            titles[i] = getString(types[i].getTitle());
        }
        return new AlertDialog.Builder(requireContext())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, the same index the type has in
                        // titles, since both arrays were filled in one loop.
                        choose(types[which]);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Object listener = getListener();
        if (listener instanceof FileUtil.FileChooserTypeSelectionListener) {
            ((FileUtil.FileChooserTypeSelectionListener) listener).onUserCanceledTypeSelection();
        }
    }

    /**
     * The listener is cast to Fragment or FragmentActivity together with the selection listener,
     * so that FileUtil can ask for permissions and report back through it; a listener of neither
     * kind gets nothing.
     */
    @SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
    private void choose(FileChooserType type) {
        Object listener = getListener();
        if (listener instanceof Fragment) {
            FileUtil.checkForPermissionsForFragment((Fragment & FileUtil.FileChooserTypeSelectionListener) listener, type);
        } else if (listener instanceof FragmentActivity) {
            FileUtil.checkForPermissionsForActivity((FragmentActivity & FileUtil.FileChooserTypeSelectionListener) listener, type);
        }
    }

    @SuppressWarnings("deprecation")
    private Object getListener() {
        Fragment target = getTargetFragment();
        // A target set by the second factory wins over the activity; getActivity is null once the
        // fragment is detached, and then onCancel and choose do nothing.
        return target != null ? target : getActivity();
    }
}
