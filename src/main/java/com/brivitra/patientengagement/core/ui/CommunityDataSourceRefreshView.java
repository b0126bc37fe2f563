/*
 * A tappable banner with three states kept in _status: NORMAL shows an out-of-date message,
 * LOADING shows a loading message with a spinner, and ERROR shows an error message. The host first
 * calls setupBanner to register the delegate that starts a refresh. It then reports progress
 * through updateBannerText, which both sets the state and rewrites the text. Taps reach the
 * delegate only outside LOADING.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;

import java.io.Serializable;

/**
 * A banner telling that data from linked organizations may be out of date; tapping it starts a
 * refresh, and it shows how the refresh goes.
 */
public class CommunityDataSourceRefreshView extends FrameLayout {

    public enum CommunityDataRefreshStatus implements Serializable {
        NORMAL,
        LOADING,
        ERROR
    }

    public interface IOnRefreshBannerTappedDelegate {
        void launchRefreshView();
    }

    private final TextView _text;
    private final ProgressBar _progress;
    private IOnRefreshBannerTappedDelegate _delegate;
    /**
     * Stays NORMAL until updateBannerText is first called, so once a delegate is set, taps reach
     * it before any status is reported.
     */
    private CommunityDataRefreshStatus _status = CommunityDataRefreshStatus.NORMAL;

    public CommunityDataSourceRefreshView(Context context) {
        this(context, null);
    }

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the layout to this view makes its views children of this view, which the two
        // lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.wp_core_community_refresh_banner, this, true);
        _text = findViewById(R.id.wp_core_community_refresh_banner_text);
        _progress = findViewById(R.id.wp_core_community_refresh_banner_progress);
    }

    public boolean isBannerSetup() {
        // False until setupBanner is called with a non-null delegate.
        return _delegate != null;
    }

    public void setupBanner(Context context, IOnRefreshBannerTappedDelegate delegate) {
        _delegate = delegate;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring taps while loading keeps a second refresh from being launched before
                // the first one reports back.
                if (_delegate != null && _status != CommunityDataRefreshStatus.LOADING) {
                    _delegate.launchRefreshView();
                }
            }
        });
    }

    public void updateBannerText(String featureName, CommunityDataRefreshStatus status) {
        updateBannerText(featureName, R.string.wp_core_community_refresh_banner_out_of_date, status);
    }

    /**
     * @param outOfDateText the text shown in the NORMAL state, formatted with the feature name
     */
    public void updateBannerText(String featureName, @StringRes int outOfDateText, CommunityDataRefreshStatus status) {
        // A null status counts as NORMAL.
        _status = status == null ? CommunityDataRefreshStatus.NORMAL : status;
        switch (_status) {
            case LOADING:
                // Every message is a string resource with the feature name as its format argument;
                // only LOADING shows the progress bar.
                _text.setText(getContext().getString(R.string.wp_core_community_refresh_banner_loading, featureName));
                _progress.setVisibility(VISIBLE);
                break;
            case ERROR:
                _text.setText(getContext().getString(R.string.wp_core_community_refresh_banner_error, featureName));
                _progress.setVisibility(GONE);
                break;
            case NORMAL:
            default:
                _text.setText(getContext().getString(outOfDateText, featureName));
                _progress.setVisibility(GONE);
                break;
        }
    }
}
