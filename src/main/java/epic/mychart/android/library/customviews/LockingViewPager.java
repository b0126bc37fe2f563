/*
 * Lets a ViewPager ignore swipes. While locked, both touch hooks return false, so drags are
 * neither intercepted from children nor handled by the pager, while setCurrentItem, which is not
 * overridden, still changes pages.
 */
package epic.mychart.android.library.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager whose pages can be kept from being swiped; while locked, pages change only in code.
 */
public class LockingViewPager extends ViewPager {
    private boolean locked;

    public LockingViewPager(Context context) {
        super(context);
    }

    public LockingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When locked, returning false leaves touch events to the child views instead of taking
        // them for paging.
        return !locked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !locked && super.onTouchEvent(event);
    }
}
