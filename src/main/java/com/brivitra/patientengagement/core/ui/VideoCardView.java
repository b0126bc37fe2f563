/*
 * Shows one how-to video as a card: setupContext maps the server's video name to a title,
 * description and thumbnail and opens the card expanded or collapsed, applyTheme colors the text
 * and chevron, and the collapse row toggles between the two states. Tapping the video container
 * launches an EmbeddedVideoFragment for the stored URL through the component host as an alert and
 * records the video as handled and viewed. setComponentHost must be called before a tap can launch
 * anything, and setupContext must succeed before the card shows any content.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * View for displaying video responses
 */
public class VideoCardView extends CardView {
    //Constant values from the server used for determining which video is embedded
    public static final String MCN_ONBOARDING_KEY = "OnboardingVideoBedsideMobile";
    /**
     * This key and the one above it have no case in setupContext, so a response with either name
     * makes it return false.
     */
    public static final String ONBOARDING_KEY = "OnboardingVideoWelcomeMobile";
    public static final String SHARE_EVERYWHERE_KEY = "ShareEverywhereHowToMobile";
    public static final String VIDEO_VISIT_KEY = "VideoVisitHowToMobile";
    public static final String COVID_CREDENTIAL_KEY = "COVIDCredentialsHowToMobile";

    private TextView _titleText;
    private TextView _descriptionText;
    private ImageView _thumbnailView;
    private ImageView _chevronImage;
    private TextView _collapseText;
    private LinearLayout _videoContainer;
    private EmbeddedVideoFragment _embeddedVideoFragment;
    private IComponentHost _componentHost;
    /**
     * _videoURL and _videoKey start empty, are filled by setupContext, and are read by the tap
     * handler; collapseCard also passes _videoKey on.
     */
    private String _videoURL = "";
    /**
     * Records whether collapseCard or expandCard ran last, so the collapse row knows which one to
     * call next.
     */
    private boolean _isCollapsed = false;
    private String _videoKey = "";

    public VideoCardView(Context context) {
        super(context);
        shareInit();
    }

    public VideoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shareInit();
    }

    public VideoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shareInit();
    }

    /**
     * Inflates the view and sets up listeners
     */
    private void shareInit() {
        // Inflating with no parent means the layout root's own params are not applied, so the view
        // is added with explicit MATCH_PARENT width and WRAP_CONTENT height.
        CardView view = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.wp_video_card_view, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        _titleText = view.findViewById(R.id.wp_video_title);
        _descriptionText = view.findViewById(R.id.wp_video_description);
        _thumbnailView = view.findViewById(R.id.wp_video_thumbnail);
        _chevronImage = view.findViewById(R.id.wp_video_chevron);
        _collapseText = view.findViewById(R.id.wp_video_collapse_text);
        LinearLayout collapseRow = view.findViewById(R.id.wp_video_collapse_row);
        collapseRow.setOnClickListener((View v) -> {
            if(_isCollapsed)
                expandCard();
            else
                collapseCard();
        });

        _videoContainer = view.findViewById(R.id.wp_video_container);
        _videoContainer.setOnClickListener((View v) -> {
            // A tap does nothing until both a non-blank URL and a host are present; each accepted
            // tap builds a new fragment from the current URL and marks the current key handled and
            // viewed.
            if (!StringUtils.isNullOrWhiteSpace(_videoURL) && (_componentHost != null))
            {
                _embeddedVideoFragment = EmbeddedVideoFragment.getInstance(_videoURL);
                _embeddedVideoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                _componentHost.launchComponentFragment(_embeddedVideoFragment, NavigationType.ALERT);
                VideoResponseViewModel.setVideoHandled(_videoKey);
                VideoResponseViewModel.logVideoView(_videoKey);
            }
        } );
    }

    public void setComponentHost(IComponentHost componentHost)
    {
        _componentHost = componentHost;
    }

    /**
     * This is where the video content is set and ready to be displayed
     * @param videoResponse object from the server with the content
     * @return false if the video is not ready to be displayed
     */
    public boolean setupContext(VideoResponse videoResponse) {

        if (videoResponse == null) {
            return false;
        }

        // The URL is stored before the name is checked, so it changes even when the method then
        // returns false for an unmatched name.
        _videoURL = videoResponse.getVideoURL();
        if (StringUtils.isNullOrWhiteSpace(_videoURL)) {
            return false;
        }

        // The name must not be null, since a switch on a null String throws NullPointerException;
        // each matched case stores its key for the tap handler and collapseCard and fills the text
        // and thumbnail.
        switch (videoResponse.getVideoName()) {
            case SHARE_EVERYWHERE_KEY:
                _videoKey = SHARE_EVERYWHERE_KEY;
                _titleText.setText(getContext().getString(R.string.wp_how_to_video_share_everywhere_title));
                _descriptionText.setText(getContext().getString(R.string.wp_how_to_video_share_everywhere_description));
                _thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_shareeverywhere));
                break;
            case VIDEO_VISIT_KEY:
                _videoKey = VIDEO_VISIT_KEY;
                _titleText.setText(getContext().getString(R.string.wp_how_to_video_video_visit_title));
                _descriptionText.setText(getContext().getString(R.string.wp_how_to_video_video_visit_description));
                _thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_videovisit));
                break;
                case COVID_CREDENTIAL_KEY:
                _videoKey = COVID_CREDENTIAL_KEY;
                _titleText.setText(getContext().getString(R.string.wp_how_to_vaccination_credential_access_video_title));
                _descriptionText.setText(getContext().getString(R.string.wp_how_to_vaccination_credential_access_video_description));
                _thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_covidcredentials));
                break;
            default:
                return false;
        }

        // Opening collapsed goes through collapseCard, so the video is also marked handled at
        // setup time.
        if(videoResponse.isVideoCollapsed()) {
            collapseCard();
        }
        else {
            expandCard();
        }
        return true;
    }

    /**
     * Sets the themed colors to the video and text
     * @param theme being used
     */
    public void applyTheme(IPETheme theme)
    {
        _titleText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        // A ColorStateList with a single empty state set matches every state, so the chevron tint
        // is the link color whatever state the view is in.
        _chevronImage.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR)}));
        _collapseText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
    }

    /**
     * Collapses the video and marks it as handled
     */
    private void collapseCard() {
        _videoContainer.setVisibility(View.GONE);
        _collapseText.setText(R.string.wp_how_to_see_more);
        // A scaleY of 1 leaves the chevron as drawn, while expandCard's -1 flips it vertically.
        _chevronImage.setScaleY(1f);
        // Every collapse marks the video handled, whether it comes from the server flag or a tap
        // on the collapse row.
        VideoResponseViewModel.setVideoHandled(_videoKey);
        _isCollapsed = true;
    }

    private void expandCard() {
        _videoContainer.setVisibility(View.VISIBLE);
        _collapseText.setText(R.string.wp_how_to_see_less);
        _chevronImage.setScaleY(-1f);
        _isCollapsed = false;
    }
}
