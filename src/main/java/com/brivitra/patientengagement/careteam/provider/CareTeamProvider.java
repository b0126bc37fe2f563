/*
 * Models one care-team provider as read from JSON through Gson annotations and passed between
 * Android components as a Parcelable, and serves the appointment and messaging APIs for it. Three
 * maps, one per capability, pair organizations with the provider ID to use there. A capability is
 * available when its map is non-empty or its boolean flag is set; the organization and ID getters
 * then take the map's first entry or fall back to the base organization and ID. getSortOptions
 * builds the comparators ProviderListModel sorts with, and must run first because they read the
 * collator it sets.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.model.CareTeamStatus;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CareTeamProvider extends BaseProvider implements CareTeamSortable,
        IAppointmentComponentAPI.IAppointmentProvider, IMessagingComponentAPI.IMessageProvider {

    /**
     * Each role can carry a relationship, a PCP type and a specialty, any of which may be null.
     * getRoleName, getPcpType, isPcp and getSpecialty all scan this array, which may itself be
     * null.
     */
    @SerializedName("ProviderRoles")
    private final ProviderRole[] roles;
    @SerializedName("Specialties")
    private final Specialty[] specialties;
    @SerializedName("Departments")
    private final Department2[] departments;
    /**
     * canMessage, canRequestAppointment and canDirectSchedule each make the matching has...Orgs
     * method true even when its organization map is empty. In that case the getters use the base
     * organization and getId() for that capability.
     */
    @SerializedName("CanMessage")
    private final boolean canMessage;
    @SerializedName("CanRequestAppointment")
    private final boolean canRequestAppointment;
    @SerializedName("IsNewSchedulingEnabled")
    private final boolean newSchedulingEnabled;
    @SerializedName("CanDirectSchedule")
    private final boolean canDirectSchedule;
    @SerializedName("CanHideProvider")
    private final boolean canHideProvider;
    /**
     * Not final because setCareTeamStatus can replace it. It may be null, which writeToParcel
     * sends as NoStatus, and only Hidden makes isHidden true.
     */
    @SerializedName("ProviderCareTeamStatus")
    private CareTeamStatus careTeamStatus;
    @SerializedName("HasAccessToCommCenter")
    private boolean hasAccessToCommCenter;
    /**
     * The JSON list becomes a map from organization to the provider ID used for messaging at that
     * organization. Readers treat it as possibly null or empty and check both.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("MessageOrgsWithProvIDs")
    private Map<Organization, String> messageOrgsWithProvIds = new HashMap<>();
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("DirectScheduleOrgsWithProvIDs")
    private Map<Organization, String> directScheduleOrgsWithProvIds = new HashMap<>();
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("RequestAppointmentOrgsWithProvIDs")
    private Map<Organization, String> requestAppointmentOrgsWithProvIds = new HashMap<>();

    /**
     * Built afresh on each getSortOptions call and read by the name, role and specialty
     * comparators at compare time, so they use whichever collator the latest call on this instance
     * built. Neither parcelled nor copied.
     */
    private Collator collator;

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base class's own
     * fields. A change to one method must be mirrored in the other, or later fields are read from
     * the wrong bytes.
     */
    private CareTeamProvider(Parcel in) {
        super(in);
        roles = in.createTypedArray(ProviderRole.CREATOR);
        specialties = in.createTypedArray(Specialty.CREATOR);
        departments = in.createTypedArray(Department2.CREATOR);
        canMessage = in.readByte() != 0;
        canRequestAppointment = in.readByte() != 0;
        newSchedulingEnabled = in.readByte() != 0;
        canDirectSchedule = in.readByte() != 0;
        canHideProvider = in.readByte() != 0;
        careTeamStatus = CareTeamStatus.fromValue(in.readByte());
        hasAccessToCommCenter = in.readByte() != 0;
        // readMap fills the map that the field initializer already created, so these three
        // initializers must stay non-null for parcel reading to work.
        in.readMap(messageOrgsWithProvIds, Organization.class.getClassLoader());
        in.readMap(directScheduleOrgsWithProvIds, Organization.class.getClassLoader());
        in.readMap(requestAppointmentOrgsWithProvIds, Organization.class.getClassLoader());
    }

    /**
     * Shallow copy: the new instance shares this one's role, specialty and department arrays and
     * all three organization maps, so a change to a map through either instance shows in both. The
     * collator stays unset.
     */
    private CareTeamProvider(CareTeamProvider provider) {
        super(provider);

        roles = provider.roles;
        specialties = provider.specialties;
        departments = provider.departments;
        canMessage = provider.canMessage;
        canRequestAppointment = provider.canRequestAppointment;
        newSchedulingEnabled = provider.newSchedulingEnabled;
        canDirectSchedule = provider.canDirectSchedule;
        canHideProvider = provider.canHideProvider;
        careTeamStatus = provider.careTeamStatus;
        hasAccessToCommCenter = provider.hasAccessToCommCenter;
        messageOrgsWithProvIds = provider.messageOrgsWithProvIds;
        directScheduleOrgsWithProvIds = provider.directScheduleOrgsWithProvIds;
        requestAppointmentOrgsWithProvIds = provider.requestAppointmentOrgsWithProvIds;
    }

    @Override
    public ArrayList<ProviderListModel.SortOption> getSortOptions(final Context context) {
        final ArrayList<ProviderListModel.SortOption> options = new ArrayList<>();

        // Secondary strength with canonical decomposition, in the app's language locale, ignores
        // case but not accents. It also treats composed and decomposed forms of an accented letter
        // as equal.
        collator = Collator.getInstance(LocaleUtil.getLanguageLocale());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY);

        // Options are added in menu order, and ProviderListModel takes the first, relevance, as
        // its default. Collections.sort is stable, which is why a comparator that always returns 0
        // works here.
        options.add(new ProviderListModel.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_relevance_item,
                context.getResources().getString(R.string.wp_care_team_sorting_relevance_option),
                new Comparator<CareTeamSortable>() {
                    @Override
                    public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                        return 0; // keeps the existing order
                    }
                }
        ));

        options.add(new ProviderListModel.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<CareTeamSortable>() {

                    @Override
                    public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                        return collator.compare(o1.getName(), o2.getName());
                    }
                }
        ));

        options.add(new ProviderListModel.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<CareTeamSortable>() {

                    @Override
                    public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                        // A non-blank role always goes before a blank one, for example
                        // "Cardiologist" against "" gives -1. Roles that compare equal, such as
                        // two empty ones, fall through to comparing names.
                        String o1Role = o1.getRoleName(context);
                        String o2Role = o2.getRoleName(context);

                        if (!StringUtils.isNullOrWhiteSpace(o1Role) && StringUtils.isNullOrWhiteSpace(o2Role)) {
                            return -1;
                        } else if (StringUtils.isNullOrWhiteSpace(o1Role) && !StringUtils.isNullOrWhiteSpace(o2Role)) {
                            return 1;
                        }

                        int roleCompareVal = collator.compare(o1Role, o2Role);

                        if (roleCompareVal != 0) {
                            return roleCompareVal;
                        } else {
                            return collator.compare(o1.getName(), o2.getName());
                        }
                    }
                }
        ));

        options.add(new ProviderListModel.SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_specialty_item,
                context.getResources().getString(R.string.wp_care_team_sorting_specialty_option),
                new Comparator<CareTeamSortable>() {
                    @Override
                    public int compare(CareTeamSortable o1, CareTeamSortable o2) {
                        // Specialty is read only when both sides are CareTeamProvider. Any other
                        // pair, and any pair whose specialties compare equal, is ordered by name
                        // alone. Non-blank specialties go first, as in the role sort.
                        if (o1 instanceof CareTeamProvider && o2 instanceof CareTeamProvider) {
                            CareTeamProvider provider1 = (CareTeamProvider) o1;
                            CareTeamProvider provider2 = (CareTeamProvider) o2;

                            String provider1Spec = provider1.getSpecialty();
                            String provider2Spec = provider2.getSpecialty();

                            if (!StringUtils.isNullOrWhiteSpace(provider1Spec) && StringUtils.isNullOrWhiteSpace(provider2Spec)) {
                                return -1;
                            } else if (StringUtils.isNullOrWhiteSpace(provider1Spec) && !StringUtils.isNullOrWhiteSpace(provider2Spec)) {
                                return 1;
                            }

                            int specialtyCompare = collator.compare(provider1Spec, provider2Spec);

                            if (specialtyCompare != 0) {
                                return specialtyCompare;
                            }
                        }

                        return collator.compare(o1.getName(), o2.getName());
                    }
                }
        ));

        return options;
    }

    /**
     * Changes only this object; a ProviderListModel holding it sees a new Hidden status only on
     * its next refresh.
     */
    public void setCareTeamStatus(CareTeamStatus careTeamStatus) {
        this.careTeamStatus = careTeamStatus;
    }

    @Override
    public String getRoleName(Context context) {
        // Returns from the first role that yields anything. Within a role, a PCP type value of "1"
        // wins and gives the localized PCP label, then the relationship name, then the PCP type
        // name; roles with none of these are skipped. For example, roles [blank relationship with
        // PCP type name "Specialist", then PCP value "1"] give "Specialist", since the first role
        // already matches.
        if (roles != null) {
            for (ProviderRole r : roles) {
                if (r.pcpType != null && r.pcpType.value != null && r.pcpType.value.equals("1")) {  // A PCP type value of "1" marks a PCP
                    return context.getResources().getString(R.string.wp_care_team_roles_pcp);
                } else if (r.relationship != null && !StringUtils.isNullOrWhiteSpace(r.relationship.name)) {
                    return r.relationship.name;
                } else if (r.pcpType != null && !StringUtils.isNullOrWhiteSpace(r.pcpType.name)) {
                    return r.pcpType.name;
                }
            }
        }

        return "";
    }

    /**
     * @return true if this provider has a direct scheduling organization
     */
    public boolean hasDirectScheduleOrgs() {
        // getDirectScheduleOrganization and getDirectScheduleProviderId repeat this test to choose
        // between the map's first entry and the base organization and ID.
        return (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) || canDirectSchedule;
    }

    @Override
    public boolean canDirectSchedule() {
        // Reports the flag alone, unlike hasDirectScheduleOrgs, which is also true when
        // direct-schedule organizations are listed.
        return canDirectSchedule;
    }

    /**
     * @return true if this provider has a message organization
     */
    public boolean hasMessageOrgs() {
        return (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) || canMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return true if this provider has a request appointment organization
     */
    public boolean hasRequestAppointmentOrgs() {
        return (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) || canRequestAppointment;
    }

    public boolean canHideProvider() { return canHideProvider; }

    /**
     * When direct scheduling is unavailable, returns a new empty Organization rather than null.
     * Otherwise returns the first key the map's iterator yields, or whatever getOrganization
     * returns when only the flag is set.
     */
    public Organization getDirectScheduleOrganization() {
        if (!hasDirectScheduleOrgs()) {
            return new Organization();
        } else if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getKey();
        } else {
            return getOrganization();
        }
    }

    @Override
    public String getId() {
        return getProviderID();
    }

    @Override
    public Date getOutOfContactEndDate() {
        // No out-of-contact period is kept for care-team providers, so this is always null.
        return null;
    }

    @Override
    public PEOrganizationInfo getPEOrganization() {
        Organization org;
        // Chooses the booking organization by priority: direct schedule, then request appointment,
        // then the base organization. For example, with an empty direct-schedule map,
        // canDirectSchedule false and one request-appointment entry, that entry's organization is
        // used.
        if (hasDirectScheduleOrgs()) {
            org = getDirectScheduleOrganization();
        } else if (hasRequestAppointmentOrgs()) {
            org = getRequestAppointmentOrganization();
        } else {
            org = getOrganization();
        }

        // getOrganization can be reached in the fallback branches, so a null result is replaced by
        // an empty Organization before its fields are read below.
        if (org == null) {
            org = new Organization();
        }

        return new PEOrganizationInfo(org.getOrganizationID(), org.getOrganizationName(), org.getLogoUrl(), org.getLinkStatus(), org.isExternal());
    }

    @Override
    public PEOrganizationInfo getPEOrganizationForMessage() {
        Organization org;
        // Messaging considers only the message organization or the base organization; the
        // appointment flags play no part here.
        if (hasMessageOrgs()) {
            org = getMessageOrganization();
        } else {
            org = getOrganization();
        }

        if (org == null) {
            org = new Organization();
        }

        return new PEOrganizationInfo(org.getOrganizationID(), org.getOrganizationName(), org.getLogoUrl(), org.getLinkStatus(), org.isExternal());
    }

    @Override
    public String getPcpType() {
        // Returns the raw PCP type value of the first role that has one, which may be a different
        // role from the one getRoleName labels. Returns "" when there are no roles or none has a
        // value.
        if (roles == null) {
            return "";
        } else {
            for (ProviderRole r : roles) {
                if (r.pcpType != null && r.pcpType.value != null) {
                    return r.pcpType.value;
                }
            }

            return "";
        }
    }

    @Override
    public String getPhotoUrl() {
        return getImageURL();
    }

    /**
     * Same selection as getDirectScheduleOrganization, applied to the message map and
     * hasMessageOrgs.
     */
    public Organization getMessageOrganization() {
        if (!hasMessageOrgs()) {
            return new Organization();
        } else if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getKey();
        } else {
            return getOrganization();
        }
    }

    /**
     * Same selection as getDirectScheduleOrganization, applied to the request-appointment map and
     * hasRequestAppointmentOrgs.
     */
    public Organization getRequestAppointmentOrganization() {
        if (!hasRequestAppointmentOrgs()) {
            return new Organization();
        } else if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getKey();
        } else {
            return getOrganization();
        }
    }

    @Override
    public boolean isIdEncrypted() {
        return false;
    }

    @Override
    public boolean isPcp() {
        // True when any role, not only the first, has a PCP type value of "1".
        if (roles == null) {
            return false;
        } else {
            for (ProviderRole role : roles) {
                if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) { // A PCP type value of "1" marks a PCP
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    /**
     * Returns null, not "", when direct scheduling is unavailable. Otherwise returns the value of
     * the same first entry whose key getDirectScheduleOrganization returns, so the ID and
     * organization belong together, or getId() when only the flag is set.
     */
    public String getDirectScheduleProviderId() {
        if (!hasDirectScheduleOrgs()) {
            return null;
        } else if (directScheduleOrgsWithProvIds != null && directScheduleOrgsWithProvIds.size() > 0) {
            return directScheduleOrgsWithProvIds.entrySet().iterator().next().getValue();
        } else {
            return getId();
        }
    }

    /**
     * Message counterpart of getDirectScheduleProviderId: null without message organizations, else
     * the first entry's ID or getId().
     */
    public String getMessageProviderId() {
        if (!hasMessageOrgs()) {
            return null;
        } else if (messageOrgsWithProvIds != null && messageOrgsWithProvIds.size() > 0) {
            return messageOrgsWithProvIds.entrySet().iterator().next().getValue();
        } else {
            return getId();
        }
    }

    /**
     * Request-appointment counterpart of getDirectScheduleProviderId, with the same null,
     * first-entry and getId() cases.
     */
    public String getRequestAppointmentProviderId() {
        if (!hasRequestAppointmentOrgs()) {
            return null;
        } else if (requestAppointmentOrgsWithProvIds != null && requestAppointmentOrgsWithProvIds.size() > 0) {
            return requestAppointmentOrgsWithProvIds.entrySet().iterator().next().getValue();
        } else {
            return getId();
        }
    }

    public CareTeamStatus getCareTeamStatus() {
        return careTeamStatus;
    }

    public String getSpecialty() {
        CodeValue specialtyValue = null;

        // Looks only at the first element of each source, in order: the first role's specialty,
        // then the first listed specialty, then the first department's specialty, and takes the
        // first with a non-blank name. For example, a blank first-role specialty and specialties
        // ["Dermatology", ...] give "Dermatology", even if a later role has a specialty. Never
        // returns null.
        if (roles != null && roles.length > 0 && roles[0].specialty != null && !StringUtils.isNullOrWhiteSpace(roles[0].specialty.name)) {
            specialtyValue = roles[0].specialty;
        } else if (specialties != null && specialties.length > 0 && !StringUtils.isNullOrWhiteSpace(specialties[0].name)) {
            specialtyValue = specialties[0];
        } else if (departments != null && departments.length > 0 && departments[0].specialty != null && !StringUtils.isNullOrWhiteSpace(departments[0].specialty.name)) {
            specialtyValue = departments[0].specialty;
        }

        return (specialtyValue != null) ? specialtyValue.name : "";
    }

    public boolean hasAccessToCommCenter() {
        return hasAccessToCommCenter;
    }

    /**
     * Narrows a shallow copy to the single organization and provider ID used for booking: the
     * direct-schedule ones when available, else the request-appointment ones. With neither, the
     * copy keeps this provider's ID and organizations. The setters are called only on the copy.
     */
    public CareTeamProvider copyForDirectSchedule() {
        CareTeamProvider newProvider = new CareTeamProvider(this);
        if (newProvider.hasDirectScheduleOrgs()) {
            newProvider.setProviderID(newProvider.getDirectScheduleProviderId());
            newProvider.setOrganizations(new Organization[]{newProvider.getDirectScheduleOrganization()});
        } else if (newProvider.hasRequestAppointmentOrgs()) {
            newProvider.setProviderID(newProvider.getRequestAppointmentProviderId());
            newProvider.setOrganizations(new Organization[]{newProvider.getRequestAppointmentOrganization()});
        }
        return newProvider;
    }

    /**
     * Narrows the copy to the message organization and message provider ID. When hasMessageOrgs is
     * false these come back as an empty Organization and a null ID, and both are still set on the
     * copy.
     */
    public CareTeamProvider copyForRequestAppointment() {
        CareTeamProvider newProvider = new CareTeamProvider(this);
        newProvider.setProviderID(newProvider.getMessageProviderId());
        newProvider.setOrganizations(new Organization[]{newProvider.getMessageOrganization()});
        return newProvider;
    }

    public boolean isExternalOrganization() {
        return getOrganization().isExternal();
    }

    public boolean isHidden() {
        // Only the Hidden status counts; a null status is not hidden.
        return careTeamStatus == CareTeamStatus.Hidden;
    }

    public boolean isNewSchedulingEnabled() {
        return newSchedulingEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's fields go first, then these fields in the order the Parcel constructor
        // reads them, with each boolean written as a single byte, 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(roles, flags);
        dest.writeTypedArray(specialties, flags);
        dest.writeTypedArray(departments, flags);
        dest.writeByte((byte) (canMessage ? 1 : 0));
        dest.writeByte((byte) (canRequestAppointment ? 1 : 0));
        dest.writeByte((byte) (newSchedulingEnabled ? 1 : 0));
        dest.writeByte((byte) (canDirectSchedule ? 1 : 0));
        dest.writeByte((byte) (canHideProvider ? 1 : 0));
        // A null status is written as NoStatus's value, so a parcel round trip turns null into
        // NoStatus.
        dest.writeByte((careTeamStatus != null ? careTeamStatus : CareTeamStatus.NoStatus).getValue());
        dest.writeByte((byte) (hasAccessToCommCenter ? 1 : 0));
        dest.writeMap(messageOrgsWithProvIds);
        dest.writeMap(directScheduleOrgsWithProvIds);
        dest.writeMap(requestAppointmentOrgsWithProvIds);
    }

    public static final Parcelable.Creator<CareTeamProvider> CREATOR =
            new Parcelable.Creator<CareTeamProvider>() {
                @Override
                public CareTeamProvider createFromParcel(Parcel source) {
                    return new CareTeamProvider(source);
                }

                @Override
                public CareTeamProvider[] newArray(int size) {
                    return new CareTeamProvider[size];
                }
            };

    /**
     * One role entry. Each part goes through writeParcelable and readParcelable, so a null part
     * comes back as null.
     */
    private static class ProviderRole implements Parcelable {
        @SerializedName("Relationship")
        private final Relationship relationship;
        @SerializedName("PCPType")
        private final PcpType pcpType;
        @SerializedName("Specialty")
        private final Specialty specialty;

        private ProviderRole(Parcel in) {
            relationship = in.readParcelable(Relationship.class.getClassLoader());
            pcpType = in.readParcelable(PcpType.class.getClassLoader());
            specialty = in.readParcelable(Specialty.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(relationship, flags);
            dest.writeParcelable(pcpType, flags);
            dest.writeParcelable(specialty, flags);
        }

        public static final Parcelable.Creator<ProviderRole> CREATOR =
                new Parcelable.Creator<ProviderRole>() {
                    @Override
                    public ProviderRole createFromParcel(Parcel source) {
                        return new ProviderRole(source);
                    }

                    @Override
                    public ProviderRole[] newArray(int size) {
                        return new ProviderRole[size];
                    }
                };
    }

    /**
     * Of its fields, only specialty is read here, by getSpecialty for the first department. The id
     * and name fields are carried through JSON and parcels.
     */
    private static class Department2 implements Parcelable {
        @SerializedName("ID")
        private final String id;
        @SerializedName("Name")
        private final String name;
        @SerializedName("Specialty")
        private final Specialty specialty;

        private Department2(Parcel in) {
            id = in.readString();
            name = in.readString();
            specialty = in.readParcelable(Department2.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeParcelable(specialty, flags);
        }

        public static final Creator<Department2> CREATOR =
                new Creator<Department2>() {
                    @Override
                    public Department2 createFromParcel(Parcel source) {
                        return new Department2(source);
                    }

                    @Override
                    public Department2[] newArray(int size) {
                        return new Department2[size];
                    }
                };
    }

    /**
     * Specialty, Relationship and PcpType share CodeValue's value and name and differ only in type
     * and CREATOR, so typed arrays and readParcelable rebuild the right class.
     */
    private static class Specialty extends CodeValue {
        private Specialty(Parcel in) {
            super(in);
        }

        public static final Creator<Specialty> CREATOR =
                new Creator<Specialty>() {
                    @Override
                    public Specialty createFromParcel(Parcel source) {
                        return new Specialty(source);
                    }

                    @Override
                    public Specialty[] newArray(int size) {
                        return new Specialty[size];
                    }
                };
    }

    private static class Relationship extends CodeValue {
        private Relationship(Parcel in) {
            super(in);
        }

        public static final Creator<Relationship> CREATOR =
                new Creator<Relationship>() {
                    @Override
                    public Relationship createFromParcel(Parcel source) {
                        return new Relationship(source);
                    }

                    @Override
                    public Relationship[] newArray(int size) {
                        return new Relationship[size];
                    }
                };
    }

    private static class PcpType extends CodeValue {
        private PcpType(Parcel in) {
            super(in);
        }

        public static final Creator<PcpType> CREATOR =
                new Creator<PcpType>() {
                    @Override
                    public PcpType createFromParcel(Parcel source) {
                        return new PcpType(source);
                    }

                    @Override
                    public PcpType[] newArray(int size) {
                        return new PcpType[size];
                    }
                };
    }

    /**
     * value is the code that checks such as isPcp compare against, and name is the display text.
     * Either may be null, hence the null and blank checks in every reader.
     */
    private static abstract class CodeValue implements Parcelable {
        @SerializedName("Value")
        final String value;
        @SerializedName("Name")
        final String name;

        private CodeValue(Parcel in) {
            value = in.readString();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(name);
        }
    }
}
