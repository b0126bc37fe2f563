/*
 * Keeps an ordered page list and a current index. It shows the current page by replacing the
 * fragment in the pages container, using a fragment manager that is either given or found from the
 * enclosing fragment. next, back and handleBackButton move the index. Moving past the end, tapping
 * skip, or a page's action calls dismissPager, which removes the shown page and reports the
 * outcome to the listener. Showing the page is retried when the view attaches to a window.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows onboarding pages (fragments) one at a time, as child fragments of the fragment it is in,
 * and tells its listener when they are closed.
 */
public class OnboardingView extends FrameLayout implements IOnboardingPageFragmentListener {
    private final List<Fragment> _pages = new ArrayList<>();
    private int _currentPage;
    private FragmentManager _fragmentManager;
    private IOnboardingListener _listener;
    private View _header;
    private TextView _skipButton;

    public OnboardingView(Context context) {
        super(context);
    }

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // This runs once the layout's children exist, so the header and skip views must be in the
        // inflated layout. Skip reports the pages as not completed.
        super.onFinishInflate();
        _header = findViewById(R.id.wp_core_onboarding_header);
        _skipButton = findViewById(R.id.wp_core_onboarding_skip);
        _skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPager(false);
            }
        });
    }

    /** The manager of the pages; by default the child manager of the fragment the view is in. */
    void setFragmentManager(FragmentManager fragmentManager) {
        _fragmentManager = fragmentManager;
    }

    public void setUpView(UserContext userContext, IOnboardingListener listener) {
        _listener = listener;
        // The background and skip link are themed only when the user, organization and theme all
        // exist.
        if (userContext != null && userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            _skipButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }
    }

    public void setAdapterFragmentList(List<Fragment> pages) {
        // Setting a new list resets to the first page. With an empty list the index stays 0 and
        // showPage does nothing.
        _pages.clear();
        _pages.addAll(pages);
        _currentPage = 0;
        showPage();
    }

    /** Shows a skip button, which closes the pages as not completed. */
    public void enableSkipButton(String text) {
        _skipButton.setText(text);
        _skipButton.setVisibility(VISIBLE);
    }

    public void setHeaderPadding(int left, int top, int right, int bottom) {
        _header.setPadding(left, top, right, bottom);
    }

    /** Goes back a page; false when on the first page already. */
    public boolean handleBackButton() {
        // For example, on index 1 back moves to index 0 and returns true. On index 0 it returns
        // false, leaving the press to the caller.
        if (_currentPage > 0) {
            back();
            return true;
        }
        return false;
    }

    @Override
    public void next() {
        // For example, with 3 pages, next on index 1 shows index 2. Next on index 2 finds that 3
        // is not below 3 and dismisses as completed.
        if (_currentPage + 1 < _pages.size()) {
            _currentPage++;
            showPage();
        } else {
            dismissPager(true);
        }
    }

    @Override
    public void back() {
        if (_currentPage > 0) {
            _currentPage--;
            showPage();
        }
    }

    @Override
    public void dismissPager(boolean completed) {
        FragmentManager manager = getFragmentManager();
        // Only a fragment from this view's own list is removed, so anything else placed in the
        // container stays. The listener is told even when no manager or shown page is found.
        Fragment shown = manager == null ? null : manager.findFragmentById(R.id.wp_core_onboarding_pages);
        if (shown != null && _pages.contains(shown)) {
            manager.beginTransaction().remove(shown).commitAllowingStateLoss();
        }
        if (_listener != null) {
            _listener.onboardingDismissed(completed);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pages set while no manager could be found are shown now that the view is attached.
        showPage();
    }

    private void showPage() {
        FragmentManager manager = getFragmentManager();
        // No transaction is made once the manager has saved its state, since commit would throw
        // then. The page is shown on a later call, such as the next attach.
        if (manager == null || _pages.isEmpty() || manager.isStateSaved()) {
            return;
        }
        Fragment page = _pages.get(_currentPage);
        // The replace is skipped when the page is already shown, so repeated calls such as
        // reattachment add no transaction.
        if (manager.findFragmentById(R.id.wp_core_onboarding_pages) != page) {
            manager.beginTransaction().replace(R.id.wp_core_onboarding_pages, page).commit();
        }
    }

    private FragmentManager getFragmentManager() {
        if (_fragmentManager == null) {
            try {
                // findFragment throws IllegalStateException when this view is not inside a
                // fragment's view. Null is returned then, and because the field stays null the
                // lookup is tried again on the next call.
                _fragmentManager = FragmentManager.findFragment(this).getChildFragmentManager();
            } catch (IllegalStateException e) {
                return null;
            }
        }
        return _fragmentManager;
    }
}
