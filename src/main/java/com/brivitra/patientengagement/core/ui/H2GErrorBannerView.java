/*
 * A banner with two tap targets wired in the constructor: the banner body reports a selection, and
 * its dismiss button hides the banner and reports a dismissal, both through an optional listener.
 * The host sets the listener and the text afterwards. With no listener, taps do nothing except the
 * dismiss button's hiding.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;

/**
 * A banner telling that some linked organizations' data could not be loaded. Tapping it asks for
 * the details; its close button dismisses it.
 */
public class H2GErrorBannerView extends FrameLayout {

    public interface IH2GErrorBannerListener {
        void onSelectedH2GErrorBanner();

        void onDismissH2GErrorBanner();
    }

    private final TextView _text;
    private IH2GErrorBannerListener _listener;

    public H2GErrorBannerView(Context context) {
        this(context, null);
    }

    public H2GErrorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating into this view lets findViewById reach the text and the dismiss button.
        LayoutInflater.from(context).inflate(R.layout.wp_core_h2g_error_banner, this, true);
        _text = findViewById(R.id.wp_core_h2g_error_banner_text);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onSelectedH2GErrorBanner();
                }
            }
        });
        findViewById(R.id.wp_core_h2g_error_banner_dismiss).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner is hidden before the listener is told, and it is hidden even when no
                // listener is set.
                setVisibility(GONE);
                if (_listener != null) {
                    _listener.onDismissH2GErrorBanner();
                }
            }
        });
    }

    public void setListener(IH2GErrorBannerListener listener) {
        // Replaces any earlier listener; passing null stops both callbacks, though the dismiss
        // button still hides the banner.
        _listener = listener;
    }

    public void setBannerText(String text) {
        _text.setText(text);
    }
}
