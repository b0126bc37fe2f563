/*
 * Inflates the three onboarding buttons into a vertical layout. It starts with back styled
 * tertiary, action hidden and next primary. A page then routes taps to its listener with
 * setUpContent and adjusts titles, styles and visibility. setPrimaryButton restyles the action and
 * next buttons together, leaving at most one of them primary.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ActionButton;

/**
 * The buttons at the foot of an onboarding page: back, next and an optional action (e.g.
 * "Turn on"), one of which is shown as the primary button.
 */
public class OnboardingNavigationControlView extends LinearLayout {

    public enum OnboardingNavButtonType {
        ACTION,
        NEXT
    }

    private final ActionButton _backButton;
    private final ActionButton _actionButton;
    private final ActionButton _nextButton;

    public OnboardingNavigationControlView(Context context) {
        this(context, null);
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Passing true attaches the inflated buttons directly inside this layout, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.wp_core_onboarding_navigation_control, this, true);
        _backButton = findViewById(R.id.wp_core_onboarding_back_button);
        _actionButton = findViewById(R.id.wp_core_onboarding_action_button);
        _nextButton = findViewById(R.id.wp_core_onboarding_next_button);
        _backButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
        _actionButton.setVisibility(GONE);
        // Next stays the primary button until a page calls setPrimaryButton(ACTION).
        setPrimaryButton(OnboardingNavButtonType.NEXT);
    }

    /** Sends the buttons' taps to the listener (the page). */
    public void setUpContent(UserContext userContext, final IOnboardingNavigationListener listener) {
        // userContext is not read here. Each call replaces any earlier click listeners, and a tap
        // calls the given listener directly, so it must be non-null.
        _backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.backTapped();
            }
        });
        _nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.nextTapped();
            }
        });
        _actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.actionTapped();
            }
        });
    }

    public void setPrimaryButton(OnboardingNavButtonType type) {
        // For example, ACTION makes action PRIMARY and next TERTIARY, while a null type leaves
        // both tertiary. The back button's style is never touched here.
        _actionButton.setStyle(type == OnboardingNavButtonType.ACTION ? ActionButton.ButtonStyle.PRIMARY : ActionButton.ButtonStyle.TERTIARY);
        _nextButton.setStyle(type == OnboardingNavButtonType.NEXT ? ActionButton.ButtonStyle.PRIMARY : ActionButton.ButtonStyle.TERTIARY);
    }

    public void setNextTitle(String title) {
        _nextButton.setText(title);
    }

    public void setNextButtonStyle(ActionButton.ButtonStyle style) {
        _nextButton.setStyle(style);
    }

    public void setActionTitle(String title) {
        _actionButton.setText(title);
    }

    public void showAction() {
        _actionButton.setVisibility(VISIBLE);
    }

    public void hideBack() {
        // INVISIBLE rather than GONE keeps the back button's space, so the other buttons do not
        // shift.
        _backButton.setVisibility(INVISIBLE);
    }
}
