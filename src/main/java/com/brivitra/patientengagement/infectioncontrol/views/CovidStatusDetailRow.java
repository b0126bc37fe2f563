package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;

/**
 * Row with expandable icon and detail text section.
 */
public class CovidStatusDetailRow extends LinearLayout {
    /**
     * Color and icon scheme for the info banner; styling is only applied when a theme has been
     * set.
     */
    public enum BannerStyle {
        INFORMATIONAL,
        SUCCESS,
        WARNING
    }

    public TextView primaryText;
    private TextView secondaryText;
    private TextView subtext;
    private LinearLayout subtextHolder;
    public ImageView icon;
    private ImageView toggle;
    private ImageView externalDataIcon;
    private LinearLayout rootRow;
    private View textBottomDivider;
    private IPETheme theme;

    private LinearLayout infoBannerHolder;
    private LinearLayout infoBanner;
    private ImageView infoBannerIcon;
    private ProgressBar infoBannerLoading;
    public TextView infoBannerTitle;
    private TextView infoBannerText;
    private LinearLayout infoBannerButtonHolder;
    private ActionButton infoBannerPrimaryButton;
    private ActionButton infoBannerSecondaryButton;

    /**
     * Layout is inflated in the constructor, so every field below is set before any setter runs.
     */
    public CovidStatusDetailRow(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates into this view; getLayoutId is package-private so a subclass in this package
        // could supply another layout with the same ids.
        View view = LinearLayout.inflate(context, getLayoutId(), this);
        this.rootRow = view.findViewById(R.id.wp_covid_status_detail_row_root);
        this.primaryText = view.findViewById(R.id.wp_covid_status_detail_row_primary_text);
        this.secondaryText = view.findViewById(R.id.wp_covid_status_detail_row_secondary_text);
        this.subtext = view.findViewById(R.id.wp_covid_status_detail_row_subtext);
        this.subtextHolder = view.findViewById(R.id.wp_covid_status_detail_row_subtext_holder);
        this.icon = view.findViewById(R.id.wp_covid_status_detail_row_icon);
        this.textBottomDivider = view.findViewById(R.id.wp_covid_status_detail_row_text_bottom_divider);
        this.toggle = view.findViewById(R.id.wp_covid_status_detail_row_toggle);
        this.externalDataIcon = view.findViewById(R.id.wp_external_data_icon);

        this.infoBanner = view.findViewById(R.id.wp_covid_status_detail_row_info_banner);
        this.infoBannerHolder = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_holder);
        this.infoBannerIcon = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_icon);
        this.infoBannerLoading = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_loading);
        this.infoBannerTitle = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_title);
        this.infoBannerText = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_text);
        this.infoBannerButtonHolder = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_button_holder);
        this.infoBannerPrimaryButton = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_primary_button);
        this.infoBannerSecondaryButton = view.findViewById(R.id.wp_covid_status_detail_row_info_banner_secondary_button);

        // The toggle starts hidden and only appears once enableExpansion runs, i.e. when there is
        // subtext or custom subtext.
        this.toggle.setVisibility(View.GONE);
    }

    private void onToggleClick(View view) {
        toggleExpansion();
    }

    private void onExternalClick(PEOrganizationInfo peOrganizationInfo, View view) {
        InfectionControlHelper.showInfectionControlInfo(getContext(), peOrganizationInfo);
    }

    /**
     * Enables the expand and collapse toggle for this view
     */
    private void enableExpansion() {
        toggle.setVisibility(View.VISIBLE);
        rootRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpansion();
            }
        });
        toggle.setOnClickListener(this::onToggleClick);
        subtextHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves accessibility focus back to the primary text before collapsing, since the
                // subtext being tapped is about to disappear.
                primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
                toggleExpansion();
            }
        });
    }

    /**
     * Expands the bottom detailed portion of this view
     */
    public void expand() {
        subtextHolder.setVisibility(View.VISIBLE);
        // 180 degrees marks expanded; toggleExpansion sets 0 for collapsed.
        toggle.setRotation(180);
        String expandedText = getResources().getString(R.string.wp_infection_control_covid_status_row_expanded_ax);
        toggle.setContentDescription(expandedText);
        // The state change is both set as the toggle's description and spoken, so screen reader
        // users hear it immediately.
        announceForAccessibility(expandedText);
    }

    /**
     * Shows banner with given text and banner style
     * @param message to display
     * @param bannerStyle to style the banner by
     */
    public void showBanner(String message, BannerStyle bannerStyle) {
        // Empty title and button text hide the title and the button row, leaving only the message
        // body.
        showBannerAction("", message, "", null, bannerStyle);
    }

    /**
     * Updates the status details of this view on the top section
     * @param primaryText of the status row
     * @param secondaryText of the status row.
     * @param iconResId of the left icon on the status row
     * @param iconColor of the left icon on the status row
     */
    public void setStatusDetails(String primaryText,
                                 String secondaryText, Integer iconResId, Integer iconColor) {
        // The second argument of setStatusDetails becomes the expandable subtext, not the
        // secondary text, which is passed as null and so hidden.
        setRow(primaryText, null, secondaryText, iconResId, iconColor, false);
    }

    /**
     * Updates the status details of this view on the top section
     * @param primaryText of the status row
     * @param secondaryText of the status row.
     * @param iconResId of the left icon on the status row
     * @param iconColor of the left icon on the status row
     */
    public void setStatusDetailsAndDivider(String primaryText,
                                           String secondaryText, Integer iconResId, Integer iconColor, boolean showDivider) {
        setRow(primaryText, null, secondaryText, iconResId, iconColor, showDivider);
    }

    /**
     * Updates the information banner for this view
     * @param infoBannerTitle title text to show in the banner
     * @param infoBannerBody text to show in the banner body
     * @param buttonText text for the button
     * @param onClickListener fires when the button is clicked
     * @param bannerStyle to display the banner with
     */
    public void showBannerAction(String infoBannerTitle, String infoBannerBody, String buttonText, OnClickListener onClickListener, BannerStyle bannerStyle) {
        showBannerActionLoading(infoBannerTitle, infoBannerBody, buttonText, onClickListener, bannerStyle, false);
    }

    /**
     * Updates the information banner for this view
     * @param infoBannerTitle title text to show in the banner
     * @param infoBannerBody text to show in the banner body
     * @param buttonText text for the button
     * @param onClickListener fires when the button is clicked
     * @param bannerStyle to display the banner with
     * @param showLoading whether to show the loading progress bar
     */
    public void showBannerActionLoading(String infoBannerTitle, String infoBannerBody, String buttonText, OnClickListener onClickListener, BannerStyle bannerStyle, boolean showLoading) {
        showBannerActionsLoading(infoBannerTitle, infoBannerBody, buttonText, onClickListener, null, null, bannerStyle, showLoading);
    }

    /**
     * Updates the information banner for this view
     * @param infoBannerTitle title text to show in the banner
     * @param infoBannerBody text to show in the banner body
     * @param buttonText text for the button
     * @param onClickListener fires when the button is clicked
     * @param secondaryButtonText text for secondary button
     * @param secondaryButtonOnClick fires when secondary button is clicked
     * @param bannerStyle to display the banner with
     */
    public void showBannerActions(String infoBannerTitle, String infoBannerBody, String buttonText, OnClickListener onClickListener, String secondaryButtonText, OnClickListener secondaryButtonOnClick, BannerStyle bannerStyle) {
        showBannerActionsLoading(infoBannerTitle, infoBannerBody, buttonText, onClickListener, secondaryButtonText, secondaryButtonOnClick, bannerStyle, false);
    }

    /**
     * Updates the information banner for this view
     * @param infoBannerTitle title text to show in the banner
     * @param infoBannerBody text to show in the banner body
     * @param buttonText text for the button
     * @param onClickListener fires when the button is clicked
     * @param secondaryButtonText text for secondary button
     * @param secondaryButtonOnClick fires when secondary button is clicked
     * @param bannerStyle to display the banner with
     * @param showLoading whether to show the loading progress bar
     */
    public void showBannerActionsLoading(String infoBannerTitle, String infoBannerBody, String buttonText, OnClickListener onClickListener, String secondaryButtonText, OnClickListener secondaryButtonOnClick, BannerStyle bannerStyle, boolean showLoading) {
        // The holder is shown before any content checks, so a banner with all-blank text still
        // appears with just its icon.
        infoBannerHolder.setVisibility(View.VISIBLE);

        // Spinner and icon share a slot: exactly one of them is visible.
        if (showLoading) {
            infoBannerIcon.setVisibility(GONE);
            infoBannerLoading.setVisibility(VISIBLE);
        } else {
            infoBannerIcon.setVisibility(VISIBLE);
            infoBannerLoading.setVisibility(GONE);
        }


        // If a banner or banner body is not provided disable it
        if (StringUtils.isNullOrWhiteSpace(infoBannerTitle)) {
            this.infoBannerTitle.setVisibility(View.GONE);
        } else {
            this.infoBannerTitle.setVisibility(View.VISIBLE);
            this.infoBannerTitle.setText(infoBannerTitle);
        }

        if (StringUtils.isNullOrWhiteSpace(infoBannerBody)) {
            infoBannerText.setVisibility(View.GONE);
        } else {
            infoBannerText.setVisibility(View.VISIBLE);
            infoBannerText.setText(infoBannerBody);
        }


        // Disable button if no text is provided
        if (StringUtils.isNullOrWhiteSpace(buttonText)) {
            // Hiding the button holder also hides the secondary button inside it, so a secondary
            // button without primary text does not show.
            infoBannerButtonHolder.setVisibility(View.GONE);
        } else {
            infoBannerButtonHolder.setVisibility(View.VISIBLE);
            this.infoBannerPrimaryButton.setText(buttonText);
            this.infoBannerPrimaryButton.setOnClickListener(onClickListener);
        }
        if (StringUtils.isNullOrWhiteSpace(secondaryButtonText)) {
            this.infoBannerSecondaryButton.setVisibility(View.GONE);
        } else {
            this.infoBannerSecondaryButton.setVisibility(View.VISIBLE);
            this.infoBannerSecondaryButton.setText(secondaryButtonText);
            this.infoBannerSecondaryButton.setOnClickListener(secondaryButtonOnClick);
        }

        // Without a theme the buttons, background and icon keep their layout defaults; text and
        // visibility above are still applied.
        if (theme == null) {
            return;
        }

        this.infoBannerPrimaryButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
        this.infoBannerSecondaryButton.setStyle(ActionButton.ButtonStyle.TERTIARY);

        // Get drawable from the banner we can modify.
        GradientDrawable bannerBg = null;
        // Only a GradientDrawable background can be recolored here; any other background keeps its
        // color while the icon and title still change.
        Drawable bannerDrawable = infoBanner.getBackground();
        if (bannerDrawable instanceof GradientDrawable) {
            bannerBg = (GradientDrawable) bannerDrawable;
        }

        switch (bannerStyle) {
            case SUCCESS:
                if (bannerBg != null) {
                    bannerBg.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.success_banner_icon);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
                this.infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
                break;
            // WARNING leaves the title color as it was, so a title colored by an earlier banner
            // style stays that color.
            case WARNING:
                if (bannerBg != null) {
                    bannerBg.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.warning_banner_icon);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                break;
            case INFORMATIONAL:
            // INFORMATIONAL and any other value share this branch; a null bannerStyle would throw
            // in the switch before reaching it.
            default:
                if (bannerBg != null) {
                    bannerBg.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.info_button);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
                this.infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                break;
        }

    }

    /**
     * Sets the values of all the UI elements for this row
     * @param primaryText main top text
     * @param secondaryText sub top text
     * @param subText text under the top
     * @param iconResId for the left icon
     * @param iconColor for the left icon
     */
    public void setRow(String primaryText, String secondaryText, String subText,
                       Integer iconResId, Integer iconColor, boolean showDivider) {
        this.primaryText.setText(primaryText);
        // Applying BOLD to the current typeface keeps its family while forcing bold weight.
        this.primaryText.setTypeface(this.primaryText.getTypeface(), Typeface.BOLD);
        this.secondaryText.setText(secondaryText);
        this.subtext.setText(subText);

        // Secondary text is only ever hidden here, never shown again, so once hidden it stays
        // hidden for later calls on this row.
        if (StringUtils.isNullOrWhiteSpace(secondaryText)) {
            this.secondaryText.setVisibility(GONE);
        }

        // Blank subtext leaves expansion as it was; it does not disable an expansion enabled
        // earlier.
        if (!StringUtils.isNullOrWhiteSpace(subText)) {
            enableExpansion();
        }

        if (iconResId != null) {
            icon.setImageResource(iconResId);
        } else {
            // INVISIBLE instead of GONE keeps the icon's space so text stays aligned with rows
            // that have icons.
            icon.setVisibility(INVISIBLE);
        }

        // The color tints both the primary text and the icon; with null, earlier colors on the row
        // stay.
        if (iconColor != null) {
            this.primaryText.setTextColor(iconColor);
            icon.setColorFilter(iconColor);
        }
        textBottomDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the optional information banner if it was shown
     */
    public void hideBanner() {
        infoBannerHolder.setVisibility(View.GONE);
    }

    /**
     * Toggles the views expanded state
     */
    public void toggleExpansion() {
        // Only GONE counts as collapsed; any other visibility is treated as expanded.
        if (subtextHolder.getVisibility() == GONE) {
            expand();
        } else {
            subtextHolder.setVisibility(GONE);
            toggle.setRotation(0);
            String collapsedString = getResources().getString(R.string.wp_infection_control_covid_status_row_collapsed_ax);
            toggle.setContentDescription(collapsedString);
            announceForAccessibility(collapsedString);
        }
    }

    int getLayoutId() {
        return R.layout.covid_status_detail_row;
    }

    /**
     * Replaces all subtext content, including the default subtext view, with the given view and
     * always enables expansion.
     */
    public void setCustomSubtext(View subtextToShow) {
        subtextHolder.removeAllViews();
        subtextHolder.addView(subtextToShow);
        enableExpansion();
    }

    /**
     * If an organization was provided to the view then show an icon indicating the organization
     * is a external organization
     * @param peOrganizationInfo for this status row
     */
    public void setOrg(PEOrganizationInfo peOrganizationInfo) {
        // The icon is shown only for external organizations; its click opens the organization
        // info.
        if (peOrganizationInfo == null || !peOrganizationInfo.isExternal()) {
            externalDataIcon.setVisibility(GONE);
        } else {
            externalDataIcon.setVisibility(VISIBLE);
            externalDataIcon.setOnClickListener(view -> onExternalClick(peOrganizationInfo, view));
        }
    }

    /**
     * Shows the row as a summary only, as before login: no expansion and no organization link.
     */
    public void applyPreloginMode() {
        toggle.setVisibility(GONE);
        subtextHolder.setVisibility(GONE);
        rootRow.setOnClickListener(null);
        rootRow.setClickable(false);
        externalDataIcon.setVisibility(GONE);
    }

    /**
     * Null leaves the stored theme unchanged, so banners keep using any earlier theme.
     */
    public void setTheme(IPETheme inTheme) {
        if (inTheme == null) {
            return;
        }
        this.theme = inTheme;
        toggle.setColorFilter(inTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }
}
