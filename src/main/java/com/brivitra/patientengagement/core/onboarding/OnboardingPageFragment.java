/*
 * Builds one onboarding page from three subclass hooks (image, title and description) and three
 * arguments packed by putArgs: the user context, whether back is allowed, and whether this is the
 * last page. The pager must call setListener before taps have any effect. Button taps arrive
 * through the IOnboardingNavigationListener methods and become next, back or dismissPager calls on
 * that listener.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * One onboarding page: an image, a title and a description (from the subclass), with back and
 * next buttons that move the pager it is shown in.
 */
public abstract class OnboardingPageFragment extends Fragment implements IOnboardingNavigationListener {
    /**
     * The keys are private, so arguments must be built with putArgs for onCreate to find them.
     */
    private static final String KEY_USER_CONTEXT = "OnboardingPageFragment.KEY_USER_CONTEXT";
    private static final String KEY_CAN_GO_BACK = "OnboardingPageFragment.KEY_CAN_GO_BACK";
    private static final String KEY_IS_LAST = "OnboardingPageFragment.KEY_IS_LAST";

    protected UserContext _userContext;
    protected boolean _canGoBack;
    protected boolean _isLast;
    protected IComponentHost _componentHost;
    private IOnboardingPageFragmentListener _listener;

    /** The arguments of a page, for a subclass's newInstance. */
    public static Bundle putArgs(UserContext userContext, boolean canGoBack, boolean isLast) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_CONTEXT, userContext);
        args.putBoolean(KEY_CAN_GO_BACK, canGoBack);
        args.putBoolean(KEY_IS_LAST, isLast);
        return args;
    }

    /**
     * The listener is a plain field, not kept in the arguments. After recreation it is null until
     * set again, and taps do nothing until then.
     */
    public void setListener(IOnboardingPageFragmentListener listener) {
        _listener = listener;
    }

    public void setComponentHost(IComponentHost componentHost) {
        _componentHost = componentHost;
    }

    /**
     * Each hook returns null by default, which leaves the matching view empty.
     */
    protected String getTitle() {
        return null;
    }

    protected String getDescription() {
        return null;
    }

    protected Drawable getImage() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            _userContext = args.getParcelable(KEY_USER_CONTEXT);
            // Missing booleans read as false, so a page without arguments hides back and is not
            // treated as last.
            _canGoBack = args.getBoolean(KEY_CAN_GO_BACK);
            _isLast = args.getBoolean(KEY_IS_LAST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_core_onboarding_page, container, false);
        ImageView image = view.findViewById(R.id.wp_core_onboarding_page_image);
        TextView title = view.findViewById(R.id.wp_core_onboarding_page_title);
        TextView description = view.findViewById(R.id.wp_core_onboarding_page_description);
        image.setImageDrawable(getImage());
        title.setText(getTitle());
        description.setText(getDescription());
        // The title takes the branded header color only when the user, organization and theme are
        // all present. Otherwise the layout's own color stays.
        if (_userContext != null && _userContext.getOrganization() != null && _userContext.getOrganization().getTheme() != null) {
            title.setTextColor(_userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        OnboardingNavigationControlView navigation = view.findViewById(R.id.wp_core_onboarding_page_navigation);
        navigation.setUpContent(_userContext, this);
        if (!_canGoBack) {
            navigation.hideBack();
        }
        if (_isLast) {
            // On the last page the next button gets the done string resource, and nextTapped then
            // closes the pager instead of advancing.
            navigation.setNextTitle(getString(R.string.wp_core_onboarding_done));
        }
        return view;
    }

    @Override
    public void backTapped() {
        if (_listener != null) {
            _listener.back();
        }
    }

    @Override
    public void nextTapped() {
        if (_listener != null) {
            // For example, with three pages, the page built with isLast true calls
            // dismissPager(true) and the other two call next.
            if (_isLast) {
                _listener.dismissPager(true);
            } else {
                _listener.next();
            }
        }
    }

    @Override
    public void actionTapped() {
        if (_listener != null) {
            // Tapping the action button counts as completing onboarding, the same as finishing the
            // last page.
            _listener.dismissPager(true);
        }
    }

    /**
     * The control view sets no listener that calls this method, and the empty body exists only to
     * satisfy the interface.
     */
    @Override
    public void playTapped() {
    }
}
