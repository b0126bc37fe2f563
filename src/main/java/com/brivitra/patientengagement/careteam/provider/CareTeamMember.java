/*
 * Adds featured and presence flags to the shared CareTeamEntity data and carries them through a
 * Parcel. getSortOptions builds four labelled comparators for the provider list: recency, name,
 * role and last visit. Each one first ranks featured members by compareFeaturePriority and only
 * then applies its own key. The Parcel constructor and writeToParcel must keep the same field
 * order after the superclass data.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class CareTeamMember extends CareTeamEntity implements CareTeamSortable {

    @SerializedName("IsFeatured")
    private final boolean featured;

    /**
     * Consulted only when both compared members are featured; lower values sort first.
     */
    @SerializedName("FeaturePriority")
    private final int featurePriority;

    @SerializedName("IsThereNow")
    private final boolean thereNow;

    @SerializedName("WasAddedViaRTLS")
    private final boolean addedViaRtls;

    /**
     * Reads the superclass fields first, then these four in exactly the order writeToParcel writes
     * them; each boolean travels as one byte, non-zero meaning true.
     */
    @SuppressWarnings("WeakerAccess")
    CareTeamMember(Parcel in) {
        super(in);
        featured = in.readByte() != 0;
        featurePriority = in.readInt();
        thereNow = in.readByte() != 0;
        addedViaRtls = in.readByte() != 0;
    }

    /**
     * Featured members sort before non-featured ones; between two featured members the lower
     * priority wins, so priorities 1 and 3 give -2 and the priority-1 member comes first. Two
     * non-featured members tie at 0, leaving the order to the caller's next key.
     */
    private int compareFeaturePriority(CareTeamMember member) {
        if (featured && member.featured) {
            return featurePriority - member.featurePriority;
        } else {
            if (featured) {
                return -1;
            } else if (member.featured) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<CareTeamMember> CREATOR = new Parcelable.Creator<CareTeamMember>() {
        @Override
        public CareTeamMember createFromParcel(Parcel in) {
            return new CareTeamMember(in);
        }

        @Override
        public CareTeamMember[] newArray(int size) {
            return new CareTeamMember[size];
        }
    };

    public boolean isFeatured() {
        return featured;
    }

    boolean isThereNow() {
        return thereNow;
    }

    boolean wasAddedViaRtls() {
        return addedViaRtls;
    }

    @Override
    public ArrayList<ProviderListModel.SortOption> getSortOptions(final Context context) {
        ArrayList<ProviderListModel.SortOption> listItems = new ArrayList<>();
        listItems.add(new ProviderListModel.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_recency_item,
                context.getResources().getString(R.string.wp_care_team_sorting_recency_option), new Comparator<CareTeamSortable>() {
            @Override
            public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                if (o1 instanceof CareTeamMember && o2 instanceof CareTeamMember) {
                    CareTeamMember m1 = (CareTeamMember) o1;
                    CareTeamMember m2 = (CareTeamMember) o2;
                    int featurePriority = m1.compareFeaturePriority(m2);
                    if (featurePriority != 0) {
                        return featurePriority;
                    }
                    // After feature rank, members whose isCurrent is true come before those whose
                    // isCurrent is false.
                    if (m1.isCurrent() && !m2.isCurrent()) {
                        return -1;
                    }
                    if (!m1.isCurrent() && m2.isCurrent()) {
                        return 1;
                    }
                    // A missing date becomes the earliest possible Date, so members without a
                    // recency date go to the end of this newest-first order.
                    Date m1Date = m1.getRecencyDate() != null ? m1.getRecencyDate() : new Date(Long.MIN_VALUE);
                    Date m2Date = m2.getRecencyDate() != null ? m2.getRecencyDate() : new Date(Long.MIN_VALUE);
                    // The arguments are swapped so the newer date sorts first.
                    int c = m2Date.compareTo(m1Date);
                    if (c != 0) {
                        return c;
                    } else {
                        return m1.getName().compareTo(m2.getName());
                    }
                }
                return 0;
            }
        }));
        listItems.add(new ProviderListModel.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option), new Comparator<CareTeamSortable>() {
            @Override
            public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                if (o1 instanceof CareTeamMember && o2 instanceof CareTeamMember) {
                    CareTeamMember m1 = (CareTeamMember) o1;
                    CareTeamMember m2 = (CareTeamMember) o2;
                    int featurePriority = m1.compareFeaturePriority(m2);
                    if (featurePriority != 0) {
                        return featurePriority;
                    }
                    return m1.getName().compareTo(m2.getName());
                }
                return 0;
            }
        }));
        listItems.add(new ProviderListModel.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option), new Comparator<CareTeamSortable>() {
            @Override
            public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                if (o1 instanceof CareTeamMember && o2 instanceof CareTeamMember) {
                    CareTeamMember m1 = (CareTeamMember) o1;
                    CareTeamMember m2 = (CareTeamMember) o2;
                    int featurePriority = m1.compareFeaturePriority(m2);
                    if (featurePriority != 0) {
                        return featurePriority;
                    }
                    // Role order follows the display names getRoleDisplayName produces with the
                    // context given to getSortOptions, not any internal role code.
                    int r = m1.getRoleDisplayName(context).compareTo(m2.getRoleDisplayName(context));
                    if (r != 0) {
                        return r;
                    }
                    return m1.getName().compareTo(m2.getName());
                }
                return 0;
            }
        }));
        listItems.add(new ProviderListModel.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item,
                context.getResources().getString(R.string.wp_care_team_sorting_most_recently_visited_option), new Comparator<CareTeamSortable>() {
            @Override
            public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                if (o1 instanceof CareTeamMember && o2 instanceof CareTeamMember) {
                    CareTeamMember m1 = (CareTeamMember) o1;
                    CareTeamMember m2 = (CareTeamMember) o2;
                    int featurePriority = m1.compareFeaturePriority(m2);
                    if (featurePriority != 0) {
                        return featurePriority;
                    }
                    // The same newest-first rule as recency, on last visit dates, without the
                    // isCurrent step.
                    Date m1Date = m1.getLastVisitDate() != null ? m1.getLastVisitDate() : new Date(Long.MIN_VALUE);
                    Date m2Date = m2.getLastVisitDate() != null ? m2.getLastVisitDate() : new Date(Long.MIN_VALUE);
                    int c = m2Date.compareTo(m1Date);
                    if (c != 0) {
                        return c;
                    } else {
                        return m1.getName().compareTo(m2.getName());
                    }
                }
                return 0;
            }
        }));
        return listItems;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first so the Parcel constructor can read it back with super(in)
        // before these fields.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeInt(featurePriority);
        dest.writeByte((byte) (thereNow ? 1 : 0));
        dest.writeByte((byte) (addedViaRtls ? 1 : 0));
    }
}
