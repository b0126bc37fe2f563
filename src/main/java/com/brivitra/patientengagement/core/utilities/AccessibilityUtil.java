/*
 * Tells whether spoken feedback is on and, when it is, sends announcement events through the
 * system AccessibilityManager.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.StringRes;

public class AccessibilityUtil {

    private AccessibilityUtil() {
    }

    /** True when a spoken-feedback service (TalkBack) is on. */
    public static boolean isTalkBackEnabled(Context context) {
        if (context == null) {
            return false;
        }
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // isEnabled alone is true for any accessibility service; touch exploration is what
        // spoken-feedback services such as TalkBack turn on.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** Has TalkBack read out a message, when it is on. */
    public static void announceWithTalkBack(Context context, @StringRes int messageId) {
        // The null-context check inside isTalkBackEnabled also covers the getSystemService call
        // below.
        if (!isTalkBackEnabled(context)) {
            return;
        }
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A TYPE_ANNOUNCEMENT event has the service speak the text without moving focus.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(context.getString(messageId));
        manager.sendAccessibilityEvent(event);
    }
}
