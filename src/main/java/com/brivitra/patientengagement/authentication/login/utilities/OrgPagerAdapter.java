package com.brivitra.patientengagement.authentication.login.utilities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brivitra.patientengagement.authentication.login.fragments.OrgCardFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the login screen's pager: one for each organization, and one to add an
 * organization at the end when the user may choose organizations.
 */
public class OrgPagerAdapter extends FragmentStateAdapter {
    private final boolean canSelect;
    private final List<OrganizationLogin> organizations = new ArrayList<>();

    public OrgPagerAdapter(Fragment fragment, boolean canSelect) {
        super(fragment);
        this.canSelect = canSelect;
    }

    /**
     * The list is copied, so later changes by the caller do not reach the pager until it is set
     * again.
     */
    public void setOrganizations(List<OrganizationLogin> organizations) {
        this.organizations.clear();
        this.organizations.addAll(organizations);
        notifyDataSetChanged();
    }

    /** The organization of the card; null for the card that adds one. */
    public OrganizationLogin getOrganization(int position) {
        // Any position past the organizations, the add card's included, gives null.
        return position >= 0 && position < organizations.size() ? organizations.get(position) : null;
    }

    /** The card of the organization, or -1. */
    public int findPosition(String organizationId) {
        for (int i = 0; i < organizations.size(); i++) {
            if (organizations.get(i).getOrganizationId().equals(organizationId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // The add card is counted last, and only when canSelect is true.
        return organizations.size() + (canSelect ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        OrganizationLogin organization = getOrganization(position);
        // An item id is the hashCode of the organization id, and -1 is the add card. containsItem
        // must follow the same rule, or FragmentStateAdapter keeps or drops the wrong fragments
        // after setOrganizations.
        return organization == null ? -1 : organization.getOrganizationId().hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        if (itemId == -1) {
            // The id -1 is present only while the add card is shown.
            return canSelect;
        }
        for (OrganizationLogin organization : organizations) {
            if (organization.getOrganizationId().hashCode() == itemId) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        OrganizationLogin organization = getOrganization(position);
        // The add card's fragment gets a null organization id.
        return OrgCardFragment.newInstance(organization == null ? null : organization.getOrganizationId());
    }
}
