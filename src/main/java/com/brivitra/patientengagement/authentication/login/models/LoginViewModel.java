/*
 * Loads the organizations a user can sign in to and publishes them as LiveData for the login
 * screen. The first loadOrganizations call starts a single fetch through a PhonebookLoader, which
 * reports back to onWebServiceComplete. That callback wraps each phonebook entry as an
 * OrganizationLogin and records the loading status. Finding, sorting and auto-selecting then read
 * the published list, and organization or language changes re-post the same list so observers
 * redraw.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.ColorAlphaUtil;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginViewModel extends LiveModel implements OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>>, ColorAlphaUtil.OrganizationChangeListener {

    /**
     * Created lazily by loadOrganizations; holds null while a load runs or after it fails.
     */
    private MutableLiveData<List<OrganizationLogin>> organizations;
    private boolean filtered;
    /**
     * Static, so it is shared by every instance of this model: once set, no later model
     * auto-selects again in the same process.
     */
    private static boolean autoSelectDone;
    /**
     * Held weakly so a pending load does not keep the caller's context alive; if it is collected
     * before the reply, the load counts as failed.
     */
    private WeakReference<Context> contextRef;

    /**
     * Lower sort index first; the index is looked up again on every comparison.
     */
    private static int compareOrganizations(Context context, OrganizationLogin o1, OrganizationLogin o2) {
        int a1 = ColorAlphaUtil.getSortIndex(context, o1);
        int a2 = ColorAlphaUtil.getSortIndex(context, o2);
        return Integer.compare(a1, a2);
    }

    private void fetchOrganizations(Context context, PhonebookLoader loader) {
        // A call while a load is in flight is ignored rather than starting a parallel request.
        if(_loadingStatus == LoadingStatus.LOADING) {
            return;
        }
        _loadingStatus = LoadingStatus.LOADING;
        contextRef = new WeakReference<>(context);
        // Clearing the value lets observers show an empty state until the reply arrives.
        organizations.setValue(null);
        loader.loadPhonebookEntries(context, this);
    }

    /**
     * Only the first call creates the LiveData and starts a fetch; later calls return the same
     * object and ignore the loader passed.
     */
    @SuppressWarnings("WeakerAccess")
    public LiveData<List<OrganizationLogin>> loadOrganizations(Context context, PhonebookLoader loader) {
        if (organizations == null) {
            organizations = new MutableLiveData<>();
            fetchOrganizations(context, loader);
        }
        return organizations;
    }

    public LiveData<List<OrganizationLogin>> observeOrganizations(Context context) {
        return loadOrganizations(context, new DefaultPhonebookLoader());
    }

    /**
     * Linear search by organization id; returns null when nothing is loaded or no id matches.
     */
    public OrganizationLogin findOrganization(String organizationId) {
        if(organizations != null && organizations.getValue() != null) {
            for (OrganizationLogin organization : organizations.getValue()) {
                if(StringUtils.isEqual(organization.getOrganizationId(), organizationId)) {
                    return organization;
                }
            }
        }
        return null;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void markAutoSelectDone() {
        autoSelectDone = true;
    }

    /**
     * Only the first call across all instances can return true, and only when exactly one
     * organization survives the sort filter; the flag is set before the check, so a first call
     * with zero or several organizations still uses up the chance.
     */
    public boolean tryAutoSelect(Context context) {
        if(autoSelectDone) {
            return false;
        }

        autoSelectDone = true;

        return getSortedOrganizations(context).size() == 1;
    }

    public void refreshLanguage(Context context) {
        if(organizations != null && organizations.getValue() != null) {
            // Uses the current locale's language code and passes this model as each organization's
            // change listener.
            String language = LocaleUtil.getLanguageLocale().getLanguage();
            for (OrganizationLogin organization : organizations.getValue()) {
                organization.updateLanguage(context, language, this);
            }
        }
    }

    /**
     * Setting the same list again makes LiveData notify observers even though the list reference
     * is unchanged.
     */
    @Override
    public void onOrganizationChanged(OrganizationLogin organization) {
        organizations.setValue(organizations.getValue());
    }

    @Override
    public void onWebServiceComplete(List<IAuthenticationComponentAPI.IPhonebookEntry> result) {
        Context ctx = null;
        if(contextRef != null) {
            ctx = contextRef.get();
        }
        // A null result and a collected context both end as FAILURE with a null list.
        if (result == null || ctx == null) {
            _loadingStatus = LoadingStatus.FAILURE;
            organizations.setValue(null);
        } else {
            _loadingStatus = LoadingStatus.SUCCESS;
            String language = LocaleUtil.getLanguageLocale().getLanguage();
            List<OrganizationLogin> val = new ArrayList<>();
            for(IAuthenticationComponentAPI.IPhonebookEntry entry : result) {
                val.add(OrganizationLogin.fromPhonebookEntry(ctx, entry, language, this));
            }
            organizations.setValue(val);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Returns a new list, empty unless the last load succeeded; organizations with sort index -1
     * are dropped and the rest sorted by index, so indexes 2, -1 and 0 give the index-0
     * organization then the index-2 one, and equal indexes keep load order.
     */
    public List<OrganizationLogin> getSortedOrganizations(Context context2) {
        List<OrganizationLogin> items = new ArrayList<>();
        if (_loadingStatus == LoadingStatus.SUCCESS && organizations.getValue() != null) {
            for (OrganizationLogin o : organizations.getValue()) {
                int sortAlpha = ColorAlphaUtil.getSortIndex(context2, o);
                if(sortAlpha != -1)
                    items.add(o);
            }
        }
        Collections.sort(items, (o1, o2) -> compareOrganizations(context2, o1, o2));
        return items;
    }

    /**
     * Re-posts the current value to make observers redraw; does nothing before the first load.
     */
    public void refresh() {
        if(organizations != null)
            organizations.setValue(organizations.getValue());
    }

    /**
     * Implementations must report the outcome, null on failure, through the given listener.
     */
    public interface PhonebookLoader
    {
        void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> onCompleteListener);
    }

    // Loads the phonebook through the hosting application, reporting failure when there is none.
    private static class DefaultPhonebookLoader implements PhonebookLoader
    {
        @Override
        public void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> onCompleteListener) {
            IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
            if(hostingApplication != null) {
                hostingApplication.loadPhonebookEntries(context, onCompleteListener);
            } else {
                onCompleteListener.onWebServiceComplete(null);
            }
        }
    }
}
