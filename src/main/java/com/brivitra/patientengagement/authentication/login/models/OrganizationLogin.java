/*
 * Wraps an organization's directory entry for the login screen, together with its card colours.
 * The colours start from the entry's own values; the host's theme loader may later replace the
 * accent and background colours with the theme's link and background colours, and it tells the
 * listener. A change of language loads the theme again. The status bar colour always stays at the
 * entry's value.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.ColorAlphaUtil;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * An organization of the login screen: its directory entry and the colours of its card, from its
 * theme once that is loaded.
 */
public class OrganizationLogin {
    private final IAuthenticationComponentAPI.IPhonebookEntry organization;
    private int backgroundColor;
    private int statusBarColor;
    private int accentColor;
    private String language;

    /**
     * These colours from the phonebook entry are what the card shows until a theme arrives.
     */
    private OrganizationLogin(Context context, IAuthenticationComponentAPI.IPhonebookEntry organization) {
        this.organization = organization;
        backgroundColor = organization.getLoginBackgroundColor(context);
        statusBarColor = organization.getLoginStatusBarColor(context);
        accentColor = organization.getNeutralButtonColor(context);
    }

    public static OrganizationLogin fromPhonebookEntry(Context context, IAuthenticationComponentAPI.IPhonebookEntry entry, String language,
                                                       ColorAlphaUtil.OrganizationChangeListener listener) {
        OrganizationLogin login = new OrganizationLogin(context, entry);
        login.language = language;
        // The application context goes to the theme callback, which may run after the calling
        // screen has closed.
        login.loadTheme(context.getApplicationContext(), listener);
        return login;
    }

    /** The organization's theme gives the card its link colour, and its background. */
    private void loadTheme(final Context context, final ColorAlphaUtil.OrganizationChangeListener listener) {
        IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        // With no host registered, the colours stay as set in the constructor and the listener is
        // never called.
        if (host == null) {
            return;
        }
        host.loadThemeForServer(organization, false, null, theme -> {
            // A null theme leaves both colours unchanged, but the listener is still told, so the
            // card is drawn again either way.
            if (theme != null) {
                accentColor = theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR);
                backgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
            }
            listener.onOrganizationChanged(this);
        });
    }

    public String getOrganizationId() {
        return organization.getOrgId();
    }

    public IAuthenticationComponentAPI.IPhonebookEntry getOrganization() {
        return organization;
    }

    public String getDisplayName(Context context) {
        return organization.getMyChartBrandName();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public ICacheableImageDataSource getBackgroundImage() {
        // The image source is a method reference, so the entry's background image URL is read each
        // time it is asked for.
        return organization::getBackgroundImageUrl;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    /** The card is drawn again in the new language, with the theme loaded again for it. */
    public void updateLanguage(Context context, String language, ColorAlphaUtil.OrganizationChangeListener listener) {
        // A null language, or the same one as now, leaves everything as it is, so no theme reload
        // or listener call happens.
        if (language != null && !language.equals(this.language)) {
            this.language = language;
            loadTheme(context.getApplicationContext(), listener);
        }
    }
}
