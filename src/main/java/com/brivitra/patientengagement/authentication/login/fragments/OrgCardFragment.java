/*
 * Builds one card of the login screen from the organization id in its arguments. The id is looked
 * up in the activity's LoginViewModel. A missing id or an unknown organization gives the
 * add-organization card, which clicks the parent fragment's manage-organizations button. A found
 * organization gives a sign-in card with its name, field hints and login button. The card also
 * gets the infection-control component's pre-login COVID widget when a restricted token for that
 * organization is stored.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginViewModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A card of the login screen: an organization's name with the username and password to sign in
 * with, or (with no organization) the card that adds an organization.
 */
public class OrgCardFragment extends Fragment {
    /**
     * The argument key under which newInstance stores the organization id.
     */
    private static final String KEY_ORGANIZATION = "OrgCardFragment.KEY_ORGANIZATION";

    /**
     * Passing a null id gives the add-organization card.
     */
    public static OrgCardFragment newInstance(String organizationId) {
        OrgCardFragment fragment = new OrgCardFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ORGANIZATION, organizationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments always exist when the fragment was made by newInstance; a null id inside
        // them selects the add card.
        String organizationId = getArguments().getString(KEY_ORGANIZATION);
        // The view model comes from the activity, so every card on the screen searches the same
        // list of organizations.
        OrganizationLogin organization = organizationId == null ? null
                : ViewModelProviders.of(requireActivity()).get(LoginViewModel.class).findOrganization(organizationId);
        if (organization == null) {
            // A card for an id that is no longer in the list also ends up here.
            View add = inflater.inflate(R.layout.wp_login_add_org_card, container, false);
            // The add card does what the screen's manage organizations button does.
            add.findViewById(R.id.wp_login_add_org).setOnClickListener(v ->
                    requireParentFragment().requireView().findViewById(R.id.wp_manage_organizations).performClick());
            return add;
        }
        View card = inflater.inflate(R.layout.wp_login_org_card, container, false);
        ((TextView) card.findViewById(R.id.wp_login_org_name)).setText(organization.getDisplayName(getContext()));
        EditText username = card.findViewById(R.id.wp_login_username);
        EditText password = card.findViewById(R.id.wp_login_password);
        // The hints are the organization's own wording for its username and password.
        username.setHint(organization.getOrganization().getUsernameText());
        password.setHint(organization.getOrganization().getPasswordText());
        card.findViewById(R.id.wp_login_button).setOnClickListener(v -> {
            // The login starts only when both fields have non-blank text; otherwise the click does
            // nothing.
            if (!StringUtils.isNullOrWhiteSpace(username.getText()) && !StringUtils.isNullOrWhiteSpace(password.getText())) {
                // The username is trimmed of spaces, but the password is passed exactly as typed.
                LoginHelper.login(requireActivity(), organization, username.getText().toString().trim(), password.getText().toString());
            }
        });
        // the organization's COVID status, when its user turned it on for before login
        IAuthenticationComponentAPI authentication = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // The authentication and infection-control components are both optional, and the widget is
        // added only when both are registered and a pre-login COVID token is stored for this
        // organization id.
        IInfectionControlComponentAPI covid = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (authentication != null && covid != null
                && authentication.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, organizationId)) {
            ((ViewGroup) card).addView(covid.makePreloginCovidStatusWidget(getContext(), this, organization.getOrganization(), organization.getOrganization().getTheme()));
        }
        return card;
    }
}
