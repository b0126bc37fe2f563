/*
 * Shows an alert titled with an organization's name, with a message built from that name and an OK
 * button. newInstance puts the organization and an optional name in the fragment arguments, so
 * they survive recreation, and sets whether the dialog can be cancelled.
 */
package epic.mychart.android.library.organization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Tells which organization a visit or record comes from.
 */
public class OrganizationInfoDialog extends DialogFragment {
    private static final String ARG_ORGANIZATION = "organization";
    private static final String ARG_NAME = "name";

    /** The name is shown when given, else the organization's own; a dismissable dialog closes on a tap outside. */
    public static OrganizationInfoDialog newInstance(OrganizationInfo organization, String name, boolean dismissable) {
        OrganizationInfoDialog dialog = new OrganizationInfoDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORGANIZATION, organization);
        args.putString(ARG_NAME, name);
        dialog.setArguments(args);
        // Cancelable also governs the back button, not only a tap outside.
        dialog.setCancelable(dismissable);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        OrganizationInfo organization = requireArguments().getParcelable(ARG_ORGANIZATION);
        String name = requireArguments().getString(ARG_NAME);
        // An empty name counts as missing. If the organization is also null, the name stays as
        // given and the title and message are built with it.
        if ((name == null || name.isEmpty()) && organization != null) {
            name = organization.getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setMessage(getString(R.string.wp_organization_info_message, name))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
