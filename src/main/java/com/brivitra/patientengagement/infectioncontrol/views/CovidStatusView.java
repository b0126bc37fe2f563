/*
 * Renders one patient's COVID status details as a single scrollable view. The constructor inflates
 * the layout and caches its children. bind() then stores the status, patient context, theme, mode
 * flags and listener, derives access flags from the patient's security points, and calls
 * applyTheme() followed by refreshContent(). refreshContent() rebuilds the detail rows and shows
 * or hides the history link, resource list, H2G banner and quick access section from those flags
 * and from prelogin mode. Taps are forwarded to the InfectionControlListener. The quick access
 * switch is persisted through a web service, and the video card's visibility follows a
 * VideoResponse LiveData observed from bind().
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.ui.ActionButton.ButtonStyle;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.model.BannerType;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;

import java.util.List;

/**
 * Acts as the H2G banner listener and as the observer of the video-link LiveData, so both kinds of
 * callback arrive on this view.
 */
public class CovidStatusView extends FrameLayout implements H2GErrorBannerView.IH2GErrorBannerListener, Observer<VideoResponse> {
    private View rootView;
    private IPETheme theme;
    /**
     * Status snapshot supplied by bind(). refreshContent(), the quick access logic and the H2G
     * popup all dereference it, so bind() must run before any of them.
     */
    private InfectionControlStatus covidInfo;
    private PatientContext patientContext;
    /**
     * Most recently added vaccine card. It is recreated on each refresh, because detailRows is
     * cleared first.
     */
    private VaccineStatusCard bannerView;
    private ViewGroup contentRoot;
    private LinearLayout detailRows;
    private CovidTestStatusRow questionnaireRow;
    private CovidScreeningStatusRow screeningRow;
    private LinearLayout viewHistoryLink;
    private ImageView viewHistoryLinkIcon;
    private TextView viewHistoryLinkText;
    private LinearLayout screeningLink;
    private View screeningLinkDivider;
    private ImageView screeningLinkIcon;
    private TextView screeningLinkText;
    private VideoCardView videoCard;
    private ImageLoaderImageView quickAccessIcon;

    private TextView patientName;
    private TextView patientDob;
    private PersonImageView patientPhoto;

    private RecyclerView resourcesList;
    private TextView resourcesListHeader;
    private List<ResourceLink> resourceLinks;

    private LinearLayout quickAccessContainer;
    private View previewBanner;
    private ViewGroup previewBannerHolder;
    private ActionButton dismissButton;
    private ActionButton learnMoreButton;
    private H2GErrorBannerView h2gBanner;

    private LinearLayout quickAccessOptions;
    private TextView quickAccessLabel;
    private View quickAccessDivider;
    private TextView quickAccessHeader;
    private SwitchCompat quickAccessToggle;
    private SwitchCompat statusPreviewToggle;
    private LinearLayout statusPreviewContainer;

    /**
     * Lab-details access, computed in bind(). It decides whether the test (questionnaire) row is
     * shown.
     */
    private boolean covidEnabled;
    /**
     * Set from the patient's IMMUNIZATIONS security point. It keeps its previous value (false at
     * first) when bind() receives no patient.
     */
    private boolean hasImmunizationAccess;
    /**
     * Set from the GENERALQUESTIONNAIRE security point. Together with the status's screening link,
     * it gates the screening row and link.
     */
    private boolean hasQuestionnaireAccess;
    /**
     * In prelogin mode the screening link, history link, resources and quick access section are
     * suppressed, the H2G banner becomes possible, and the child rows get their prelogin styling.
     */
    private boolean preLoginMode;
    /**
     * Once true, refreshContent() keeps the H2G banner hidden.
     */
    private boolean h2gBannerDismissed;

    /**
     * Receives user actions and may be null. The history and screening links are only wired up
     * when it is non-null.
     */
    private InfectionControlListener actions;

    /**
     * The layout is inflated here, before bind() has supplied any patient context, status or
     * theme.
     */
    public CovidStatusView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Passed through to the vaccine card; bind() overwrites it on every call.
     */
    private boolean compactMode = false;

    // Move accessibility focus back to the patient name
    private void announceChange() {
        // Sends a focus event for the patient name, so accessibility services move to it after the
        // H2G banner disappears.
        patientName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }


    private void initViews(Context context) {
        // Passing this as the root attaches the inflated layout to this FrameLayout; all later
        // lookups search under rootView.
        rootView = inflate(context, getLayoutId(), this);
        previewBannerHolder = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder);
        previewBanner = rootView.findViewById(R.id.wp_covid_status_enable_prelogin_banner);
        // Both buttons are looked up inside previewBanner rather than rootView. They are
        // null-checked before being styled and wired.
        dismissButton = previewBanner.findViewById(R.id.wp_covid_status_enable_prelogin_dismiss_button);
        learnMoreButton = previewBanner.findViewById(R.id.wp_covid_status_enable_prelogin_learnmore_button);

        if (dismissButton != null) {
            dismissButton.setStyle(ButtonStyle.TERTIARY);
            dismissButton.setOnClickListener(this::onDismissClicked);
        }

        if (learnMoreButton != null) {
            learnMoreButton.setStyle(ButtonStyle.NEUTRAL_PRIMARY);
            learnMoreButton.setOnClickListener(this::onLearnMoreClicked);
        }

        contentRoot = rootView.findViewById(R.id.wp_covid_status_content_root);
        patientPhoto = rootView.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientName = rootView.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDob = rootView.findViewById(R.id.wp_covid_status_card_patient_dob);
        detailRows = rootView.findViewById(R.id.wp_covid_status_detail_rows);
        viewHistoryLink = rootView.findViewById(R.id.wp_covid_status_view_history_link);
        viewHistoryLinkIcon = rootView.findViewById(R.id.wp_covid_status_view_history_link_image);
        viewHistoryLinkText = rootView.findViewById(R.id.wp_covid_status_view_history_link_text);

        screeningLinkDivider = rootView.findViewById(R.id.wp_covid_status_screening_link_divider);
        screeningLink = rootView.findViewById(R.id.wp_covid_status_screening_link);
        screeningLinkText = rootView.findViewById(R.id.wp_covid_status_screening_link_text);
        screeningLinkIcon = rootView.findViewById(R.id.wp_covid_status_screening_link_image);

        videoCard = rootView.findViewById(R.id.wp_video_card_container);
        // The video card needs a component host, and gets one only when the hosting context
        // implements IComponentHost.
        if (getContext() instanceof IComponentHost) {
            videoCard.setComponentHost((IComponentHost)getContext());
            if ((patientContext != null) && (patientContext.getOrganization() != null)) {
                videoCard.applyTheme(patientContext.getOrganization().getTheme());
            }
        }

        quickAccessOptions = rootView.findViewById(R.id.wp_covid_status_quick_access_options);
        quickAccessDivider = rootView.findViewById(R.id.wp_quick_access_menu_divider);
        quickAccessHeader = rootView.findViewById(R.id.wp_covid_quick_access_header);
        quickAccessLabel = rootView.findViewById(R.id.wp_covid_status_quick_access_label);
        quickAccessToggle = rootView.findViewById(R.id.wp_covid_status_quick_access_toggle);
        statusPreviewToggle = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_toggle);
        statusPreviewContainer = rootView.findViewById(R.id.wp_covid_status_enable_status_preview_container);
        quickAccessContainer = rootView.findViewById(R.id.wp_covid_status_quick_access_container);
        quickAccessIcon = rootView.findViewById(R.id.wp_covid_quick_access_icon);

        resourcesListHeader = rootView.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = rootView.findViewById(R.id.wp_covid_status_resources_list);
        // resourcesAdapter is a field initializer, which runs before this constructor body, so it
        // is already non-null when attached here.
        resourcesList.setAdapter(resourcesAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));

        h2gBanner = rootView.findViewById(R.id.wp_covid_status_h2g_banner);
        h2gBanner.setListener(this);
    }

    /**
     * Notifies the listener if one is set, and hides the prelogin banner holder either way.
     */
    private void onDismissClicked(View view) {
        if (actions != null) {
            actions.onPreloginBannerDismissed();
        }
        previewBannerHolder.setVisibility(View.GONE);
    }

    /**
     * Rows appear in the order they are added to detailRows, so calling this last puts the
     * screening row below the vaccine card and the test row.
     */
    private void addScreeningRow(InfectionControlStatus result) {
        CovidScreeningStatusRow row = new CovidScreeningStatusRow(getContext());
        row.bindScreeningResult(result, theme);
        screeningRow = row;
        detailRows.addView(row);

        if (preLoginMode) {
            screeningRow.applyPreloginMode();
        }
    }

    /**
     * The showDivider flag goes into the row's binding. refreshContent() passes whether a
     * screening row will follow it.
     */
    private void addQuestionnaireRow(InfectionControlStatus status, boolean showDivider) {
        CovidTestStatusRow row = new CovidTestStatusRow(getContext());
        row.bindTestResult(status,showDivider,theme);
        questionnaireRow = row;
        detailRows.addView(row);

        if (preLoginMode) {
            questionnaireRow.applyPreloginMode();
        }
    }

    /**
     * Falls back to the current organization's theme when bind() supplied none. If both are null,
     * the layout's default colors stay in place.
     */
    private void applyTheme() {
        if (theme == null) {
            theme = ContextProvider.getThemeForCurrentOrganization();
        }
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), BrandedColor.BACKGROUND_COLOR));

            int tintColor = theme.getBrandedColor(getContext(), BrandedColor.TINT_COLOR);

            viewHistoryLinkText.setTextColor(tintColor);
            viewHistoryLinkIcon.setColorFilter(tintColor);

            screeningLinkText.setTextColor(tintColor);
            screeningLinkIcon.setColorFilter(tintColor);

            // One header color covers both the resources header and the quick access header, so
            // the two section titles match.
            int headerColor = theme.getBrandedColor(getContext(), BrandedColor.HEADER_TEXT_COLOR);
            resourcesListHeader.setTextColor(headerColor);
            quickAccessHeader.setTextColor(headerColor);

        }
    }

    /**
     * Asks the listener to start onboarding, then hides the prelogin banner the same way dismissal
     * does.
     */
    private void onLearnMoreClicked(View view) {
        if (actions != null) {
            actions.onOnboardingRequested();
        }
        previewBannerHolder.setVisibility(View.GONE);
    }


    /**
     * Creates a fresh vaccine card each time and adds it as the first row. hasChildViews tells the
     * card whether other rows follow it below.
     */
    private void addBannerView(InfectionControlStatus status, boolean hasChildViews) {
        bannerView = new VaccineStatusCard(getContext(),patientContext,actions);
        bannerView.setVaccineStatus(status,hasChildViews,theme,compactMode,preLoginMode);
        detailRows.addView(bannerView);
        // The banner type comes from the covidInfo field, while the record check uses the status
        // parameter; refreshContent() passes covidInfo as both.
        boolean immunizationConfigMayMakePreloginRecordInvisible = covidInfo.getVaccinationHealthCardBanner()!= null && covidInfo.getVaccinationHealthCardBanner() != BannerType.NoBanner;
        boolean isPostloginRecordInfoAvailable = InfectionControlHelper.hasAnyCovidRecord(status, patientContext);
        // Example: outside prelogin with a banner type other than NoBanner and at least one COVID
        // record, the description is shown. With NoBanner, or with no record, it is shown only in
        // prelogin mode.
        boolean shouldSetBannerDescription = immunizationConfigMayMakePreloginRecordInvisible && isPostloginRecordInfoAvailable;

        if (preLoginMode || shouldSetBannerDescription) {
            bannerView.showBannerDescription();
        }
    }
    /**
     * Loads the bundled QR drawable into the quick access icon. The image processor tints it with
     * the patient's color when a patient is present, and leaves it untinted otherwise.
     */
    private void bindQuickAccessIcon(){
        LocalImageDataSource localImageDataSource = new LocalImageDataSource(getContext(),R.drawable.qr_code);
        quickAccessIcon.setImage(localImageDataSource,null,null,null,new ImageLoaderImageView.IImageProcessor() {
            @Override
            public Drawable processImage(BitmapDrawable drawable) {
                if (patientContext != null && patientContext.getPatient() != null) {
                    UiUtil.colorifyDrawable(drawable , patientContext.getPatient().getColor(getContext()));
                }
                return drawable;
            }
        });
        quickAccessIcon.setVisibility(VISIBLE);

        //Required to display the White circle behind the incrusted icon
        ImageLoaderImageView quickAccessSecondaryIcon = rootView.findViewById(R.id.wp_covid_quick_access_secondary_icon);
        LocalImageDataSource whiteCircleDataSource = new LocalImageDataSource(getContext(),R.drawable.covid_status_white_circle_background);
        quickAccessSecondaryIcon.setImage(whiteCircleDataSource,null,null,null,null);
        quickAccessSecondaryIcon.setVisibility(VISIBLE);
    }

    /**
     * Wired only by refreshContent(), and only when actions is non-null.
     */
    private void onViewHistoryClicked(View view) {
        actions.onViewHistoryClicked();
    }

    /**
     * The banner that offers prelogin status appears only outside prelogin mode, and only when the
     * helper reports that the patient needs it. Otherwise the holder is hidden.
     */
    private void updatePreloginBanner(){
        if(preLoginMode || !InfectionControlHelper.needsPreloginCovidStatus(patientContext, covidInfo)){
            previewBannerHolder.setVisibility(View.GONE);
        } else {
            previewBannerHolder.setVisibility(View.VISIBLE);
            if(theme!= null){
                previewBannerHolder.setBackgroundColor(theme.getBrandedColor(getContext(), BrandedColor.BACKGROUND_COLOR));
                // Only a GradientDrawable background is recolored in place with the informational
                // color. Any other background keeps its layout color.
                Drawable bannerBackground = previewBanner.getBackground();
                if(bannerBackground instanceof GradientDrawable){
                    GradientDrawable gradientDrawable = ((GradientDrawable) bannerBackground);
                    int brandedColor = theme.getBrandedColor(getContext(), BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
                    gradientDrawable.setColor(brandedColor);
                }
            }

        }
    }

    private void onScreeningLinkClicked(View view) {
        actions.onScreeningClicked();
    }

    /**
     * Does nothing until both the patient context and the status are set. The card is then shown
     * only when a COVID record exists and the organization is known.
     */
    private void updateVideoVisibility() {
        if ((patientContext != null) && (covidInfo != null)) {
            videoCard.setVisibility(InfectionControlHelper.hasAnyCovidRecord(covidInfo, patientContext) && (patientContext.getOrganization() != null) ? VISIBLE : GONE);
        }
    }

    /**
     * The container is disabled for the duration of the request, so repeated taps cannot start
     * parallel updates. Both callbacks re-enable it.
     */
    private void toggleQuickAccess() {
        quickAccessContainer.setEnabled(false);
        // The switch's value before the request. That value is sent to the service, and each
        // callback sets the switch relative to it.
        final boolean checked = quickAccessToggle.isChecked();
        WebService<Void> service = (WebService<Void>) InfectionControlServiceProvider.getInstance().updateCovidDisplayOptions(patientContext, checked);
        service.setCompleteListener(new OnWebServiceCompleteListener<Void>() {
            @Override
            public void onWebServiceComplete(Void response) {
                // On success the switch flips. Example: it read true when tapped, the request was
                // sent with true, and it now becomes false.
                quickAccessToggle.setChecked(!checked);
                quickAccessContainer.setEnabled(true);


                // Refresh the menu
                IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (getContext() != null && homePageComponentAPI != null) {
                    homePageComponentAPI.notifyReloadMenu(getContext());
                }
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // On failure the switch is set back to the value it had when the request started.
                quickAccessToggle.setChecked(checked);
                quickAccessContainer.setEnabled(true);
            }
        });

        service.run();
    }

    /**
     * Builds the quick access section from two independent parts: the quick access switch and the
     * status preview switch. It then decides whether the section as a whole, and the divider
     * between the parts, are visible.
     */
    private void updateQuickAccessOptions() {
        IInfectionControlComponentAPI infectionControlComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        // Without the infection control component, the whole section is hidden and neither part is
        // configured.
        if (infectionControlComponentAPI == null) {
            quickAccessOptions.setVisibility(View.GONE);
            return;
        }
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Without the ref component, the method returns before touching either part, so their
        // visibility is left as it was.
        if (refAPI == null) {
            return;
        }

        // The quick access part needs both a self-submitted homepage customer and display options
        // on the status.
        boolean hasQuickAccessOption = refAPI.isSelfSubmittedCustomerUsingHomepage() && covidInfo.getCovidDisplayOptions() != null;
        boolean quickAccessTokenAvailable = false;
        if (hasQuickAccessOption) {
            // hideQuickAccess is read into the token flag, and the switch shows its inverse.
            quickAccessTokenAvailable = covidInfo.getCovidDisplayOptions().getHideQuickAccess();
            quickAccessOptions.setVisibility(VISIBLE);
            //To stay coherent with the UI the toggle is set to 'true' when we don't have a token
            quickAccessToggle.setChecked(!quickAccessTokenAvailable);
            quickAccessContainer.setVisibility(VISIBLE);
            quickAccessContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch off (it is currently checked) asks for confirmation
                    // first, and only the Yes button calls toggleQuickAccess(). Turning it on runs
                    // the update immediately.
                    if (quickAccessToggle.isChecked()) {
                        //Show Alert
                        Context activity = getContext();
                        // The organization's custom activity title is inserted into both the alert
                        // title and the alert message.
                        IPEOrganization patientOrg = ContextProvider.get().getContext().getOrganization();
                        String activityName = patientOrg.getCustomString(getContext(),  IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);
                        String quickAccessDisableTitle = activity.getString(R.string.wp_infection_control_disable_quick_access_alert_title, activityName);
                        String quickAccessDisableText = activity.getString(R.string.wp_infection_control_disable_quick_access_alert_message, activityName);
                        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
                        AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.makeAlertFragment(activity, theme, quickAccessDisableTitle, quickAccessDisableText, true);
                        alertDialogFragment.addPositiveButton(activity.getString(R.string.wp_core_generic_yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toggleQuickAccess();
                            }
                        });
                        alertDialogFragment.addNegativeButton(getContext().getString(R.string.wp_core_generic_no),null);
                        // The alert is shown only when the context is an AppCompatActivity,
                        // because its support fragment manager is needed. In any other context the
                        // tap has no visible effect.
                        if(getContext() instanceof AppCompatActivity){
                            alertDialogFragment.show(((AppCompatActivity)getContext()).getSupportFragmentManager(),null);
                        }
                    } else {
                        toggleQuickAccess();
                    }
                }
            });
        } else {
            quickAccessContainer.setVisibility(View.GONE);
        }

        boolean preloginPersonalizedBannerAvailable = false;
        ComponentAccessResult componentAccessResult = infectionControlComponentAPI.hasAccessForPreloginCovidStatus(patientContext);

        // The status preview part appears only for ACCESS_ALLOWED. Its switch reflects whether a
        // prelogin status token exists.
        if (componentAccessResult == ComponentAccessResult.ACCESS_ALLOWED) {
            preloginPersonalizedBannerAvailable = true;
            quickAccessOptions.setVisibility(VISIBLE);
            statusPreviewToggle.setChecked(getPreloginCovidSwitchValue());
            statusPreviewContainer.setVisibility(VISIBLE);
            statusPreviewContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onStatusPreviewClicked();
                }
            });
        } else {
            statusPreviewContainer.setVisibility(View.GONE);
        }

        // Both parts absent hides the section. Both present shows the divider between them.
        // Exactly one present shows the section without the divider.
        if (!preloginPersonalizedBannerAvailable && !hasQuickAccessOption) {
            quickAccessOptions.setVisibility(View.GONE);
        } else {
            if (preloginPersonalizedBannerAvailable && hasQuickAccessOption) {
                quickAccessDivider.setVisibility(View.VISIBLE);
            } else {
                quickAccessDivider.setVisibility(View.GONE);
            }
            quickAccessOptions.setVisibility(View.VISIBLE);
        }
    }

    @LayoutRes
    private int getLayoutId() {
        return R.layout.covid_status_details;
    }

    /**
     * Reports false when the ref component is unavailable, otherwise whether a prelogin COVID
     * status token is held.
     */
    private boolean getPreloginCovidSwitchValue(){
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (refAPI == null) {
            return false;
        }
        return refAPI.hasPreloginCovidStatusToken();
    }


    /**
     * With no listener to receive the tap, this returns without touching the link's visibility.
     */
    private void showScreeningLink() {
        if (actions == null) {
            return;
        }
        screeningLink.setVisibility(View.VISIBLE);
        screeningLinkDivider.setVisibility(View.VISIBLE);
        screeningLink.setOnClickListener(this::onScreeningLinkClicked);
    }

    /**
     * Reads the resourceLinks field by position. refreshContent() replaces that list before
     * calling notifyDataSetChanged().
     */
    private RecyclerView.Adapter resourcesAdapter = new RecyclerView.Adapter<ResourceLinkViewHolder>() {
        @Override
        public ResourceLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.covid_resource_link,parent,false);
            return new ResourceLinkViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ResourceLinkViewHolder holder, int position) {
            final ResourceLink link = resourceLinks.get(position);
            holder.linkText.setText(link.getName());
            // In right-to-left locales the link icon is mirrored horizontally, so it points in the
            // reading direction.
            if(LocaleUtil.isRightToLeft(getContext())){
                holder.linkIcon.setScaleX(-1f);
            }
            holder.linkIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_covid_link_external_ax_notice));
            //(Instead of the IPETheme::BrandedColor::TINT_COLOR)
            int iconTintColor = ResourcesCompat.getColor(getResources(), R.color.wp_Grey69,null);
            holder.linkIcon.setColorFilter(iconTintColor);
            // Each row captures its own ResourceLink, so a tap opens that row's URL.
            holder.container.setOnClickListener((view) -> { openLink(link,view); });
        }

        private void openLink(ResourceLink link, View view) {
            Context context = getContext();
            Intent browserIntent = IntentUtil.getBrowserIntent(link.getUrl());
            // Any exception from starting the browser intent, such as no app being able to handle
            // it, is turned into an error toast.
            try {
                context.startActivity(browserIntent);
            } catch (Exception e) {
                // Suppress errors in case webpage cannot be opened in browser
                String errorText = getResources().getString(R.string.wp_infection_control_covid_link_failed);
                ToastUtil.makeErrorText(context, errorText, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }
    };

    /**
     * Holds the text and icon of one covid_resource_link row. The whole row container is the click
     * target.
     */
    public static class ResourceLinkViewHolder extends RecyclerView.ViewHolder {
        private TextView linkText;
        private ImageView linkIcon;
        private LinearLayout container;

        public ResourceLinkViewHolder(LinearLayout container) {
            super(container);

            this.container = container;
            linkText = container.findViewById(R.id.wp_covid_resource_link_textview);
            linkIcon = container.findViewById(R.id.wp_covid_resource_link_icon);
        }
    }

    /**
     * Requires covidInfo to be non-null. It runs on every bind(), so everything it shows or hides
     * is recomputed from the current flags each time.
     */
    private void refreshContent() {
        updatePreloginBanner();
        bindQuickAccessIcon();
        patientName.setText(covidInfo.getPatientDisplayName());

        if (covidInfo.getPatientDob() != null) {
            String dobString = DateUtil.getDateString(covidInfo.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDob.setText(getResources().getString(R.string.wp_infection_control_dateofbirth_label, dobString));
            String accessibilityText = getResources().getString(R.string.wp_infection_control_dateofbirth_accessibility_label, dobString);
            patientDob.setContentDescription(accessibilityText);
        } else {
            patientDob.setVisibility(View.GONE);
        }

        // Clears the old rows, so the add calls below never accumulate duplicates across repeated
        // binds.
        detailRows.removeAllViews();

        boolean showQuestionnaire = covidEnabled;
        // The screening link is never offered in prelogin mode, even with questionnaire access and
        // a link on the status.
        boolean showScreeningLink = hasQuestionnaireAccess && covidInfo.hasScreeningLink() && !preLoginMode;
        boolean showImmunizationView = hasImmunizationAccess && covidInfo.hasVaccineStatus();

        // Example: with all three shown, the vaccine card gets hasChildViews=true, the test row
        // gets its divider, and the screening row is added last. In prelogin mode the screening
        // row is dropped, so the test row gets no divider.
        if(showImmunizationView){
            addBannerView(covidInfo, showQuestionnaire || showScreeningLink);
        }

        if (showQuestionnaire) {
            addQuestionnaireRow(covidInfo, showScreeningLink);
        }

        if (showScreeningLink) {
            addScreeningRow(covidInfo);
            showScreeningLink();
        } else {
            screeningLink.setVisibility(View.GONE);
            screeningLinkDivider.setVisibility(View.GONE);
        }

        boolean hasQuestionnaireHistory = showQuestionnaire && covidInfo.hasResultedTests();
        // Screening history counts only when the screening section is shown and at least one
        // previous submission exists. A null list counts as none.
        boolean hasScreeningHistory = showScreeningLink && (covidInfo.getPreviousScreeningSubmissions() != null && !covidInfo.getPreviousScreeningSubmissions().isEmpty());

        if ((hasQuestionnaireHistory || hasScreeningHistory) && !preLoginMode && actions != null) {
            viewHistoryLink.setOnClickListener(this::onViewHistoryClicked);
            viewHistoryLink.setVisibility(View.VISIBLE);
        } else {
            viewHistoryLink.setVisibility(View.GONE);
        }

        resourceLinks = covidInfo.getResourceLinks();
        // For a non-empty list outside prelogin, only the adapter is notified. The header and list
        // keep whatever visibility they already have.
        if (!resourceLinks.isEmpty() && !preLoginMode) {
            resourcesAdapter.notifyDataSetChanged();
        } else {
            resourcesListHeader.setVisibility(View.GONE);
            resourcesList.setVisibility(View.GONE);
        }

        List<PEOrganizationInfo> h2gOrgs = covidInfo.getOrganizationInfos();
        // The H2G banner appears only in prelogin mode, with at least one organization, and when
        // it has not been dismissed.
        if (!preLoginMode || h2gOrgs == null || h2gOrgs.size() <= 0 || h2gBannerDismissed) {
            h2gBanner.setVisibility(View.GONE);
        } else {
            // The first organization's name is inserted into the plural string, and the total
            // count picks the plural form. Example: three organizations give the "other" form
            // naming only the first.
            String h2gName = h2gOrgs.get(0).getOrganizationName();
            int quantity = h2gOrgs.size();
            String str = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error, quantity, h2gName );
            h2gBanner.setBannerText(str);
            h2gBanner.setVisibility(View.VISIBLE);
        }

        if (!preLoginMode) {
            updateQuickAccessOptions();
        } else {
            quickAccessOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChanged(VideoResponse videoResponse) {
        if(videoCard.setupContext(videoResponse)) {
            updateVideoVisibility();
        } else {
            videoCard.setVisibility(View.GONE);
        }
    }

    /**
     * Assigns every field before applying the theme and refreshing content, because both of those
     * read these fields. The access flags and the video request depend on a patient being present.
     */
    public void bind(InfectionControlStatus covidInfo, PatientContext patientContext, IPETheme theme, boolean preLoginMode,InfectionControlListener actions, boolean compactMode, CovidStatusFragment covidStatusFragment) {
        this.covidInfo = covidInfo;
        this.patientContext = patientContext;
        this.theme = theme;
        this.preLoginMode = preLoginMode;
        this.actions = actions;
        this.compactMode = compactMode;
        if (patientContext != null && patientContext.getPatient() != null) {
            patientPhoto.setPerson(this.patientContext.getPatient(), 64);
            patientName.setTextColor(this.patientContext.getPatient().getTextColor(getContext()));

            covidEnabled = InfectionControlHelper.hasLabDetailsAccess(this.patientContext);
            // Access is taken from named security points on the patient.
            hasQuestionnaireAccess = this.patientContext.getPatient().hasSecurityPoint("GENERALQUESTIONNAIRE");
            hasImmunizationAccess = this.patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");

            quickAccessLabel.setText(R.string.wp_infection_control_quick_access_toggle_label);

            // This is for the video card
            if ((covidStatusFragment != null) && (patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO))) {
                ViewModelProviders.of((FragmentActivity) getContext())
                        .get(VideoResponseViewModel.class)
                        .loadVideoLink(this.patientContext, "COVIDCredentialsHowToMobile")
                        .observe(covidStatusFragment.getViewLifecycleOwner(), this);
            }
        }

        // The theme is applied first, so that refreshContent() and the rows it creates can use the
        // resolved theme.
        applyTheme();
        refreshContent();
    }
    /**
     * Lets the host set the status preview switch directly, without rebuilding the view.
     */
    public void setStatusPreviewChecked(boolean checked) { statusPreviewToggle.setChecked(checked); }

    /**
     * With multiple panes the bottom padding is the given value plus the double general padding;
     * otherwise it is 0. Example: padding 40 with a 32px dimension gives 72.
     */
    public void setContentBottomPadding(boolean hasMultiPanes, int padding) {
        int paddingExtra = padding + (int) getResources().getDimension(R.dimen.wp_general_padding_double);
        padding = hasMultiPanes ? paddingExtra : 0;
        // The padding goes to the resource list when it is on screen, and to the quick access
        // section otherwise.
        if (resourcesList.isShown()) resourcesList.setPadding(0, 0, 0, padding);
        else quickAccessOptions.setPadding(0, 0, 0, padding);
    }

    /**
     * Returns the scrollable content container, so callers can act on its scroll position.
     */
    public ViewGroup getScrollView() {
        return contentRoot;
    }

    @Override
    public void onDismissH2GErrorBanner() {
        h2gBanner.setVisibility(View.GONE);
        if (AccessibilityUtil.isTalkBackEnabled(getContext())) {
            postDelayed(() -> {
                announceChange();
            },500);
        }
    }

    @Override
    public void onSelectedH2GErrorBanner() {
        // The popup title's plural form is chosen by the number of organizations on the current
        // status.
        String h2gErrorPopupTitle = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error_title, covidInfo.getOrganizationInfos().size());
        DialogFragment popup = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class).getH2gErrorPopup(covidInfo.getOrganizationInfos(), h2gErrorPopupTitle, false);
        // The popup is shown with the tag "h2g_error", and only when the context is an
        // AppCompatActivity that can supply a support fragment manager.
        FragmentManager supportFragmentManager = getContext() instanceof AppCompatActivity ? ((AppCompatActivity)getContext()).getSupportFragmentManager() : null;
        if (supportFragmentManager != null) {
            popup.show(supportFragmentManager, "h2g_error");
        }
    }
}
