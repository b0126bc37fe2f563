/*
 * Lists the settings an encounter can take place in, each with resource ids for its icon, error
 * text, list title, activity header and welcome animation. None carries 0 for every resource. The
 * two text builders return null for 0 instead of looking up a missing resource, while getIcon,
 * getGenericErrorMessage and getWelcomeHeaderAnimation return the raw id, so callers check for 0
 * themselves, as HeaderFragment does for the icon. The id string is both the JSON value and the
 * key getValueFromString matches on.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

/**
 * The setting a Now encounter takes place in, by the context id the server and the home feed use.
 */
public enum NowContextType {
    /**
     * Zero resource ids stand for "no resource" throughout the getters.
     */
    @SerializedName("NONE")
    None("NONE", 0, 0, 0, 0, 0),
    @SerializedName("BEDSIDE")
    Bedside("BEDSIDE", R.drawable.wp_mychartnow_bedside_icon, R.string.wp_mychartnow_bedside_error, R.string.wp_mychartnow_bedside_other_activities,
            R.string.wp_mychartnow_bedside_activity_header, R.raw.wp_mychartnow_bedside_welcome);

    /**
     * Also returned by uniqueIdentifier, so changing an id changes the key a welcome popup is
     * remembered under.
     */
    private final String id;
    private final int icon;
    private final int genericErrorMessage;
    private final int otherActivityListTitle;
    private final int activityHeader;
    private final int welcomeHeaderAnimation;

    NowContextType(String id, @DrawableRes int icon, @StringRes int genericErrorMessage, @StringRes int otherActivityListTitle,
                   @StringRes int activityHeader, @RawRes int welcomeHeaderAnimation) {
        this.id = id;
        this.icon = icon;
        this.genericErrorMessage = genericErrorMessage;
        this.otherActivityListTitle = otherActivityListTitle;
        this.activityHeader = activityHeader;
        this.welcomeHeaderAnimation = welcomeHeaderAnimation;
    }

    /** The type with this context id (any case), or null. */
    public static NowContextType getValueFromString(String contextId) {
        for (NowContextType type : values()) {
            // Case-insensitive, so "bedside" gives Bedside; a null contextId never matches, so the
            // method returns null.
            if (type.id.equalsIgnoreCase(contextId)) {
                return type;
            }
        }
        return null;
    }

    public static String getStringFromValue(NowContextType type) {
        // The inverse of getValueFromString: Bedside gives "BEDSIDE", and null gives null.
        return type == null ? null : type.id;
    }

    @StringRes
    public int getGenericErrorMessage() {
        return genericErrorMessage;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public CharSequence getOtherActivityListTitle(Context context) {
        // Null for None, whose list title is 0.
        return otherActivityListTitle == 0 ? null : context.getString(otherActivityListTitle);
    }

    /** The title over the encounter's activity list, with the patient's name. */
    public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
        // Without a header resource or a patient there is no name to format, so the method returns
        // null rather than a partial string.
        if (activityHeader == 0 || patientContext == null || patientContext.getPatient() == null) {
            return null;
        }
        // The patient's nickname fills the header string's format argument.
        return context.getString(activityHeader, patientContext.getPatient().getNickname());
    }

    /** The key a welcome popup is remembered under. */
    public String uniqueIdentifier() {
        // The same string as the JSON id.
        return id;
    }

    @RawRes
    public int getWelcomeHeaderAnimation() {
        return welcomeHeaderAnimation;
    }
}
