/*
 * A dialog fragment whose content is fixed by newInstance and stored in its arguments, then turned
 * into an AlertDialog message in onCreateDialog. The message is built in this order: an error
 * sentence when isError is set, then the detail text if it is not blank, then the organization
 * names one per line when names are requested or when it is an error. Only the three-argument
 * overload sets a detail, and it forces isError to false, so the error sentence and the detail
 * never appear together.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up listing organizations: where data came from, or (as an error) which linked
 * organizations' data could not be loaded.
 */
public class H2GDataSourceFragment extends DialogFragment {
    private static final String KEY_ORGANIZATIONS = "H2GDataSourceFragment.KEY_ORGANIZATIONS";
    private static final String KEY_TITLE = "H2GDataSourceFragment.KEY_TITLE";
    private static final String KEY_DETAIL = "H2GDataSourceFragment.KEY_DETAIL";
    private static final String KEY_SHOW_NAMES = "H2GDataSourceFragment.KEY_SHOW_NAMES";
    private static final String KEY_IS_ERROR = "H2GDataSourceFragment.KEY_IS_ERROR";
    private static final String KEY_HAS_ACCESS = "H2GDataSourceFragment.KEY_HAS_ACCESS";

    /**
     * @param showOrganizationNames lists the organizations' names
     * @param isError               shows it as the could-not-load error
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizations, String title, boolean showOrganizationNames, boolean isError) {
        // Defaults youHaveAccess to true, so an error uses the message meant for users who have
        // access.
        return newInstance(organizations, title, showOrganizationNames, isError, true);
    }

    /**
     * @param youHaveAccess whether the user can see the organizations' data on their sites, which
     *                      the error then points them to
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizations, String title, boolean showOrganizationNames, boolean isError, boolean youHaveAccess) {
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle args = new Bundle();
        // A null list becomes an empty one, so the loop in onCreateDialog still has a list to
        // iterate. The copy is an ArrayList because the bundle method requires one.
        args.putParcelableArrayList(KEY_ORGANIZATIONS, organizations == null ? new ArrayList<PEOrganizationInfo>() : new ArrayList<>(organizations));
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_SHOW_NAMES, showOrganizationNames);
        args.putBoolean(KEY_IS_ERROR, isError);
        args.putBoolean(KEY_HAS_ACCESS, youHaveAccess);
        fragment.setArguments(args);
        return fragment;
    }

    /** Where data came from, described by the detail text, with the organizations' names. */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizations, String detail, boolean showOrganizationNames) {
        H2GDataSourceFragment fragment = newInstance(organizations, null, showOrganizationNames, false);
        // This works because requireArguments returns the same bundle that was set above, so the
        // detail is added after the fact; the title stays null.
        fragment.requireArguments().putString(KEY_DETAIL, detail);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        List<PEOrganizationInfo> organizations = args.getParcelableArrayList(KEY_ORGANIZATIONS);
        StringBuilder message = new StringBuilder();
        if (args.getBoolean(KEY_IS_ERROR)) {
            message.append(getString(args.getBoolean(KEY_HAS_ACCESS) ? R.string.wp_core_h2g_error_message : R.string.wp_core_h2g_error_message_no_access));
        }
        if (!StringUtils.isNullOrWhiteSpace(args.getString(KEY_DETAIL))) {
            message.append(args.getString(KEY_DETAIL));
        }
        // In error mode the names are listed even when showOrganizationNames is false.
        if (args.getBoolean(KEY_SHOW_NAMES) || args.getBoolean(KEY_IS_ERROR)) {
            for (PEOrganizationInfo organization : organizations) {
                // A newline goes only between entries. With no error or detail and organizations A
                // and B, the message is A, newline, B. With an error it is the error sentence,
                // newline, A, newline, B.
                message.append(message.length() > 0 ? "\n" : "").append(organization.getOrganizationName());
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(message.toString())
                .setPositiveButton(R.string.wp_generic_ok, null)
                .create();
    }
}
