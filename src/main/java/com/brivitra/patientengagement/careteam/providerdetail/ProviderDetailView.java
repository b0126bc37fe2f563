/*
 * Builds a provider detail view from a CareTeamProvider, the patient's organization features and
 * three caller flags, then forwards button taps to a listener. The constructor does all the work
 * once: it inflates the layout and fills in the photo, badges, name, role, specialty and external
 * organization list. It also decides, for each of the message, schedule and hide buttons, whether
 * the button is hidden or gets this object as its click listener. getView hands the finished view
 * to the host, and setListener may be called before or after that, because onClick reads the
 * listener only when a tap arrives.
 */
package com.brivitra.patientengagement.careteam.providerdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.Organization;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * ProviderDetailView builds a view used to display generic provider information, as well as a mechanism to act on that provider
 */
public class ProviderDetailView implements View.OnClickListener
{
    /**
     * Listener for events occuring on this view.
     */
    public interface ProviderDetailListener
    {
        /**
         * Called with the provider this view was built for; each button only receives taps when
         * the constructor left it shown and wired to this object.
         */
        void onMessageClick(@NonNull CareTeamProvider provider);

        void onHideClick(@NonNull CareTeamProvider provider);

        void onScheduleClick(@NonNull CareTeamProvider provider);

    }

    // Available Contextual data
    private final CareTeamProvider provider;

    // View representation of this provider detail
    private final View rootView;
    /**
     * Nullable and read at tap time; while it is null, taps on the buttons are ignored.
     */
    private ProviderDetailListener listener;

    public ProviderDetailView(@NonNull Context context,
                              @NonNull CareTeamProvider provider,
                              @NonNull PatientContext patientContext,
                              boolean shouldShowMessageButton,
                              boolean shouldShowScheduleButton,
                              boolean shouldShowHideButton) {
        this.provider = provider;
        // Inflate the layout for this view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root gets no layout params from a container until the
        // host attaches it.
        rootView = inflater.inflate(R.layout.wp_careteam_outpatient_providerdetail_fragment, null);

        ProviderImageView providerHeadShot = rootView.findViewById(R.id.wp_fragment_pt_providers_photo);
        // Collapses the photo view when ImageLoader reports that no image can be loaded for this
        // provider and patient.
        if(ImageLoader.canLoadImage(provider, patientContext)) {
            providerHeadShot.setProviderImage(provider, provider.getName(), patientContext);
        }
        else {
            providerHeadShot.setVisibility(View.GONE);
        }

        // The external-data badge and photo padding are only touched when the patient's
        // organization exists and offers HAPPY_TOGETHER; otherwise the badge keeps the visibility
        // the layout gives it.
        if(patientContext.getOrganization() != null &&
           patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER))
        {
            ImageView externalDataImageBadge = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge);
            if (provider.isExternalOrganization()) {
                RelativeLayout photoGroup = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_photo_group);

                float densityRatio = context.getResources().getDisplayMetrics().density;

                // Converts 8dp to pixels with rounding: at density 2.75, 8 * 2.75 + 0.5 = 22.5,
                // which truncates to 22 px; at density 3.0 it gives 24 px.
                int margin = (int) (8 * densityRatio + 0.5f);
                photoGroup.setPaddingRelative(0,0, margin, 0);

                externalDataImageBadge.setVisibility(View.VISIBLE);
            }
        }

        ImageView hiddenProviderIcon = rootView.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);
        if(provider.isHidden()) {
            hiddenProviderIcon.setVisibility(View.VISIBLE);
        } else {
            hiddenProviderIcon.setVisibility(View.GONE);
        }

        TextView name = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        name.setText(provider.getName());

        TextView providerRole = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_role);
        // Role and specialty rows are collapsed when their text is null, empty or only whitespace,
        // so no blank line is left behind.
        String roleName = provider.getRoleName(providerRole.getContext());
        if (!StringUtils.isNullOrWhiteSpace(roleName)) {
            providerRole.setText(roleName);
        } else {
            providerRole.setVisibility(View.GONE);
        }

        TextView speciality = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_specialty);
        String specialityText = provider.getSpecialty();
        if (!StringUtils.isNullOrWhiteSpace(specialityText)) {
            speciality.setText(specialityText);
        } else {
            speciality.setVisibility(View.GONE);
        }

        // Only external providers get an organization list and the can't-hide explanation; for
        // other providers those views keep their layout defaults.
        if (provider.isExternalOrganization()) {
            LinearLayout organizationListView = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_org_list);

            if (provider.getOrganizations() != null) {
                for (Organization org : provider.getOrganizations()) {
                    // Each organization gets its own inflated text view; attachToRoot is false so
                    // the view can be styled before addView appends it in array order.
                    TextView organizationName = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, organizationListView, false);
                    organizationName.setText(org.getOrganizationName());
                    organizationName.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                    organizationName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                    organizationListView.addView(organizationName);
                }
            }

            // The message is chosen in two steps: first a generic notice that the organization
            // cannot hide providers, then, if the provider can be hidden, a replacement saying it
            // cannot be hidden or unhidden depending on its current state. With more than one
            // organization, each variant names the organization returned by getOrganization.
            if (shouldShowHideButton) {
                TextView cantHideProviderText = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_cant_hide_provider);
                String cantHideProviderMessage;
                if (provider.getOrganizations().length > 1) {
                    cantHideProviderMessage = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider_with_org_name, provider.getOrganization().getOrganizationName());
                } else {
                    cantHideProviderMessage = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider);
                }
                if (provider.canHideProvider()) {
                    if (provider.isHidden()) {
                        cantHideProviderMessage = provider.getOrganizations().length > 1 ? context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider_with_org_name, provider.getOrganization().getOrganizationName()) : context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider);
                    } else {
                        cantHideProviderMessage = provider.getOrganizations().length > 1 ? context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider_with_org_name, provider.getOrganization().getOrganizationName()) : context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider);
                    }
                }

                // A message that resolves to blank collapses the text view.
                if (!StringUtils.isNullOrWhiteSpace(cantHideProviderMessage)) {
                    cantHideProviderText.setText(cantHideProviderMessage);
                } else {
                    cantHideProviderText.setVisibility(View.GONE);
                }
            }
        }

        Button messageButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        // Message needs the caller flag and at least one messaging organization; an external
        // provider also needs the H2G_ACTIONS feature.
        if(shouldShowMessageButton && provider.hasMessageOrgs() && (!provider.isExternalOrganization()
                || patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS))) {
            messageButton.setOnClickListener(this);
        }
        else {
            messageButton.setVisibility(View.GONE);
        }

        Button scheduleButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        // Failing any one condition hides scheduling: the caller flag, a direct-schedule or
        // request-appointment organization, a patient organization with CARETEAM_SCHEDULING, and
        // new scheduling enabled on the provider.
        if(!shouldShowScheduleButton ||
                !(provider.hasDirectScheduleOrgs() || provider.hasRequestAppointmentOrgs())  ||
                patientContext.getOrganization() == null ||
                !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARETEAM_SCHEDULING) ||
                !provider.isNewSchedulingEnabled()) {
            scheduleButton.setVisibility(View.GONE);
        }
        else {
            // Direct scheduling takes priority: a provider with both kinds of organizations gets
            // the schedule label, not the request label.
            if (provider.hasDirectScheduleOrgs()) {
                scheduleButton.setText(R.string.wp_care_team_popup_schedule_appointment);
            } else if(provider.hasRequestAppointmentOrgs()){
                scheduleButton.setText(R.string.wp_care_team_popup_request_appointment);
            }

            // Even when scheduling passes the checks above, an external provider without
            // H2G_ACTIONS has the button hidden and never wired for clicks.
            if (provider.isExternalOrganization() && !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS)) {
                scheduleButton.setVisibility(View.GONE);
            } else {
                scheduleButton.setOnClickListener(this);
            }
        }

        Button hideButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton);
        // External providers never get this button; the label toggles between hide and unhide from
        // the provider's current hidden state.
        if(provider.isExternalOrganization() || !provider.canHideProvider()) {
            hideButton.setVisibility(View.GONE);
        }
        else {
            hideButton.setOnClickListener(this);
            if(provider.isHidden()) {
                hideButton.setText(R.string.wp_care_team_popup_unhide_provider);
            }
            else {
                hideButton.setText(R.string.wp_care_team_popup_hide_provider);
            }
        }
    }

    @NonNull
    public View getView() {
        return rootView;
    }

    public void setListener(@Nullable ProviderDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view ID to the matching listener method; taps from any other view are
        // ignored.
        if(listener != null) {
            if (v.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton) {
                listener.onMessageClick(provider);
            } else if (v.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton) {
                listener.onScheduleClick(provider);
            } else if (v.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton) {
                listener.onHideClick(provider);
            }
        }
    }
}
