/*
 * Shows the meeting as a small floating overlay window while the app's task goes to the back, and
 * returns to the full meeting when that window is tapped. minimize checks overlay permission
 * first. Without it on Android N and later, it opens the system settings page, and the caller must
 * then pass the activity result to handleOverlayResult, which shows the window. showMiniWindow
 * sizes and places the window, adds it through the WindowManager, fills it with a share or
 * attendee video unit, and registers a conference listener that rebuilds those units on user and
 * conference events. Dragging keeps the window inside the display and stores its position in the
 * singleton, so a later show reuses it, while dismiss removes the window and the listener.
 */
package com.belrozo.videobox.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.conference.helper.ConfVideoUserHelper;
import com.belrozo.videobox.confapp.CmmConfContext;
import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.confapp.ShareSessionMgr;
import com.belrozo.videobox.confapp.component.ZMConfComponentMgr;
import com.belrozo.videobox.utils.meeting.MeetingStateUtils;

import us.zoom.androidlib.utils.ZmAppUtils;
import us.zoom.androidlib.utils.ZmCommonUtils;
import us.zoom.androidlib.utils.ZmOsUtils;
import us.zoom.androidlib.utils.ZmStatusBarUtils;
import us.zoom.androidlib.utils.ZmUIUtils;
import us.zoom.compat.overlay.OverlayPermissionCompat;
import us.zoom.sdk.CustomizedMiniMeetingViewSize;
import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;
import us.zoom.sdk.MobileRTCVideoViewManager;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomUIDelegate;
import us.zoom.videomeetings.R;

public class MiniMeetingWindow {
    /**
     * Single shared instance, created lazily by getInstance and never cleared, so position and
     * size settings survive between shows.
     */
    private static MiniMeetingWindow instance;

    /**
     * The view, container and context are cleared by dismiss and rebuilt by the next
     * showMiniWindow.
     */
    private MinMeetingView minMeetingView;
    private GestureDetector gestureDetector;
    private Context context;
    private ViewGroup container;
    private WindowManager windowManager;
    private MobileRTCVideoUnitRenderInfo renderInfo;

    private int width;
    private int height;
    /**
     * Window position in pixels from the top-left of the screen; dragging updates it, and a value
     * of 0 in either coordinate makes a default-sized show recompute both.
     */
    private int xPosition;
    private int yPosition;
    private int statusBarHeight;
    /**
     * Raw screen coordinates of the previous touch event; each move offsets the window by the
     * difference from these.
     */
    private int lastRawX;
    private int lastRawY;
    /**
     * Display size captured when the window is shown; it bounds dragging so the window stays fully
     * on screen.
     */
    private int displayWidth;
    private int displayHeight;
    private View waitingTitleView;
    private CustomizedMiniMeetingViewSize viewSize;

    /**
     * Default size and margins in dp, converted to pixels with the current display density.
     */
    final int defaultWidthDp = 120;
    final int defaultHeightDp = 180;
    final int defaultTopMarginDp = 45;
    final int defaultMarginDp = 20;

    /**
     * Set when the window is shown after the permission screen; the next dismiss then only clears
     * this flag and leaves the window in place.
     */
    private boolean pendingMinimize = false;

    private Handler handler;

    public static MiniMeetingWindow getInstance() {
        // The second null check inside the lock stops a caller that waited on the lock from
        // building another instance.
        if (instance == null) {
            synchronized (MiniMeetingWindow.class) {
                if (instance == null) {
                    instance = new MiniMeetingWindow();
                }
            }
        }
        return instance;
    }

    public void dismiss() {
        // Video units are removed before the view is detached, and clearing context makes a later
        // returnToMeeting2 skip the return call.
        if (container != null && windowManager != null && minMeetingView != null && !pendingMinimize) {

            MobileRTCVideoViewManager viewMgr = minMeetingView.getVideoViewMgr();
            if (viewMgr != null) {
                viewMgr.removeAllVideoUnits();
            }
            // removeView can throw, for example when the container is not attached; the fields are
            // cleared either way.
            try {
                windowManager.removeView(container);
            } catch (Exception e) {
            }
            container = null;
            minMeetingView = null;
            context = null;
            SdkConfUIBridge.getInstance().removeListener(confUIListener);
            return;
        }
        // Reached when the window is not fully set up or a pending show is marked; only the flag
        // is reset, so a later dismiss removes the window.
        pendingMinimize = false;
    }

    /**
     * Empties the video area and shows the waiting title again, without detaching the window.
     */
    private void resetView() {
        MobileRTCVideoViewManager viewMgr = minMeetingView.getVideoViewMgr();
        if (viewMgr != null) {
            viewMgr.removeAllVideoUnits();
        }

        if (waitingTitleView != null) {
            waitingTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each share helper treats a missing share object as no share; these two report share status
     * codes 3 and 2.
     */
    private static boolean isShareStatusSharing() {
        ShareSessionMgr shareSessionMgr = ConfMgr.getInstance().getShareObj();
        if (shareSessionMgr == null) {
            return false;
        }

        return shareSessionMgr.getShareStatus() == 3;
    }

    private static boolean isShareStatusStarted() {
        ShareSessionMgr shareSessionMgr = ConfMgr.getInstance().getShareObj();
        if (shareSessionMgr == null) {
            return false;
        }

        return shareSessionMgr.getShareStatus() == 2;
    }

    private static long getActiveShareUserId() {
        ShareSessionMgr shareSessionMgr = ConfMgr.getInstance().getShareObj();
        if (shareSessionMgr == null) {
            // -1 means no share object, which refreshVideoUnits rejects because it needs an id
            // above 0.
            return -1;
        }

        return shareSessionMgr.getActiveUserID();
    }

    private void showMiniWindow(Activity activity) {
        if (activity == null)
            return;

        // The application context is kept, not the activity, because the overlay stays on screen
        // after the activity goes to the back.
        context = activity.getApplicationContext();
        displayWidth = ZmUIUtils.getDisplayWidth(context);
        displayHeight = ZmUIUtils.getDisplayHeight(context);
        Context ctx = context;
        if (ctx != null) {

            // A custom size wins, but it does not reposition the window; setViewSize already
            // placed it. Example with defaults at density 3 on a 1080-pixel-wide screen: width
            // 360, height 540, x = 1080 - 360 - 60 = 660, y = 135.
            if (viewSize != null) {
                width = viewSize.getWidth();
                height = viewSize.getHeight();
            } else {

                width = ZmUIUtils.dip2px(ctx, defaultWidthDp);
                height = ZmUIUtils.dip2px(ctx, defaultHeightDp);

                if (xPosition == 0 || yPosition == 0) {
                    xPosition = ctx.getResources().getDisplayMetrics().widthPixels - width - ZmUIUtils.dip2px(ctx, defaultMarginDp);
                    yPosition = ZmUIUtils.dip2px(ctx, defaultTopMarginDp);
                }
            }

            // A custom size of zero or less falls back to the default for that dimension.
            if (width <= 0)
                width = ZmUIUtils.dip2px(ctx, defaultWidthDp);

            if (height <= 0)
                height = ZmUIUtils.dip2px(ctx, defaultHeightDp);

            statusBarHeight = ZmStatusBarUtils.getStatusBarHeight(ctx);

            // Keeps the window below the status bar.
            if (yPosition < statusBarHeight)
                yPosition = statusBarHeight;
        }

        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        // The layout is inflated only once and reused; touch handling and the border render info
        // are set up with it.
        if (container == null) {
            container = (ViewGroup) LayoutInflater.from(context).
                    inflate(R.layout.zm_sdk_mini_meeting_window, null);

            minMeetingView = container.findViewById(R.id.bigVideoView);
            waitingTitleView = container.findViewById(R.id.txtWaitingTitle);
            renderInfo = new MobileRTCVideoUnitRenderInfo(0, 0, 100, 100);
            renderInfo.is_border_visible = true;
            gestureDetector = new GestureDetector(context, new MiniMeetingGestureListener());
            container.setOnTouchListener(touchListener);
        }

        if (!container.isAttachedToWindow()) {
            // Adds the window only when it is not already attached, so a repeated minimize does
            // not add it twice.
            windowManager.addView(container, createLayoutParams(context));
        }

        refreshVideoUnits(true);

        ZoomUIDelegate zoomUIDelegate = SdkConfSettings.getInstance().getZoomUIDelegate();

        // A UI delegate takes over what happens to the activity; without one the whole task is
        // moved to the back.
        if (zoomUIDelegate != null) {
            zoomUIDelegate.afterMeetingMinimized(activity);
        } else {
            //By default, just move task to back.
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Repeats the sizing and placement rules of showMiniWindow for a given context, and does
     * nothing unless checkResize is true.
     */
    private void updateSizeAndPosition(Context context, final boolean checkResize) {
        if (!checkResize)
            return;

        if (context == null)
            return;

        if (viewSize != null) {
            width = viewSize.getWidth();
            height = viewSize.getHeight();
        } else {

            width = ZmUIUtils.dip2px(context, defaultWidthDp);
            height = ZmUIUtils.dip2px(context, defaultHeightDp);

            if (xPosition == 0 || yPosition == 0) {
                xPosition = context.getResources().getDisplayMetrics().widthPixels - width - ZmUIUtils.dip2px(context, defaultMarginDp);
                yPosition = ZmUIUtils.dip2px(context, defaultTopMarginDp);
            }
        }

        if (width <= 0)
            width = ZmUIUtils.dip2px(context, defaultWidthDp);

        if (height <= 0)
            height = ZmUIUtils.dip2px(context, defaultHeightDp);

        statusBarHeight = ZmStatusBarUtils.getStatusBarHeight(context);

        if (yPosition < statusBarHeight)
            yPosition = statusBarHeight;

    }

    private WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // With overlay permission on N and later, the alert window type is requested; otherwise
        // the toast type is used. Both go through the helper, which may map them to another type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Settings.canDrawOverlays(context)) {
                layoutParams.type = ZmCommonUtils.getSystemAlertWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                layoutParams.type = ZmCommonUtils.getSystemAlertWindowType(WindowManager.LayoutParams.TYPE_TOAST);
            }
        } else {
            layoutParams.type = ZmCommonUtils.getSystemAlertWindowType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        // The window never takes focus, so key input stays with other windows, and it is laid out
        // in screen coordinates.
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.x = xPosition;
        if (yPosition < statusBarHeight) {
            layoutParams.y = statusBarHeight;
        } else {
            layoutParams.y = yPosition;
        }

        layoutParams.height = height;
        layoutParams.width = width;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag code depends on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        return layoutParams;
    }

    /**
     * Rebuilds the video units of the mini window. When delay is set, adding the
     * share video unit is postponed by 500ms.
     */
    private void refreshVideoUnits(final boolean delay) {
        MobileRTCVideoViewManager viewManager = minMeetingView.getVideoViewMgr();
        if (viewManager == null) return;

        SdkConfUIBridge.getInstance().addListener(confUIListener);

        // Clearing the units first keeps them from piling up across repeated refreshes.
        viewManager.removeAllVideoUnits();
        final long userId = getActiveShareUserId();
        // Share video is shown only for a valid sharer id with share status 2 or 3; otherwise the
        // main video unit is added at once.
        if (userId > 0 && (isShareStatusSharing() || isShareStatusStarted())) {
            int timeDelay = 0;
            if (delay) {
                timeDelay = 500;
            }

            // Even with no delay, the share unit is posted to the main looper, so it is added on a
            // later pass of the message loop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewManager.addShareVideoUnit(userId, renderInfo);
                }
            }, timeDelay);

        } else {
            addMainVideoUnit(viewManager);
        }
        minMeetingView.onResume();
    }

    private void refreshIfVisible() {
        // Refreshes only while the window is shown, since refreshVideoUnits reads minMeetingView.
        if (container != null && windowManager != null && minMeetingView != null) {
            refreshVideoUnits(false);
        }
    }

    private void addMainVideoUnit(MobileRTCVideoViewManager videoViewManager) {
        // With at most one client not on hold (the argument is passed as true), and the view-only
        // check passing, the active video user is added as an attendee unit; otherwise the
        // manager's active video unit is used.
        if (ConfMgr.getInstance().getClientWithoutOnHoldUserCount(true) <= 1 &&
                (!MeetingStateUtils.isViewOnlyCheckRequired() || !ConfMgr.getInstance().isViewOnlyMeeting())) {
            long activeVideoUserId = ConfVideoUserHelper.getInstance().getActiveVideoUserId();
            CmmConfStatus cmmConfStatus = ConfMgr.getInstance().getConfStatusObj();
            if (cmmConfStatus != null && cmmConfStatus.isMyself(activeVideoUserId)) {
                //only need sinkInMuteVideo when self is active video unit
                ZMConfComponentMgr.getInstance().sinkInMuteVideo(true);
            }
            videoViewManager.addAttendeeVideoUnit(activeVideoUserId, renderInfo);
        } else {
            videoViewManager.addActiveVideoUnit(renderInfo);
        }

    }

    private MiniMeetingWindow() {
        //Init handler with Looper.getMainLooper
        handler = new Handler(Looper.getMainLooper());

    }

    private SdkConfUIBridge.ISDKConfUIListener confUIListener = new SdkConfUIBridge.SimpleSDKConfUIListener() {

        @Override
        public boolean onUserStatusChanged(int status, long uid, int userActionResult) {
            int type = 63;
            // Refreshes only for status 63, and only when the window is visible.
            if (status == type) {
                refreshIfVisible();
            }
            return super.onUserStatusChanged(status, uid, userActionResult);
        }

        @Override
        public boolean onUserEvent(int nEvent, long uid, long newVal, int nResult) {
            // Every user event rebuilds the units; event 0 in silent mode then clears the video
            // again.
            refreshVideoUnits(false);
            if (nEvent == 0) {
                CmmConfContext cmmConfContext = ConfMgr.getInstance().getConfContext();
                if (cmmConfContext != null && cmmConfContext.inSilentMode()) {
                    //switched to silent mode, remove the video
                    resetView();
                }
            }
            return super.onUserEvent(nEvent, uid, newVal, nResult);
        }

        @Override
        public boolean onConfStatusChanged2(int status, long l) {
            // Status 1 clears the context, so a later tap dismisses without returning to the
            // meeting; status 39 with value 1 empties the video area.
            if (status == 1) {
                context = null;
            } else if (status == 39) {
                if (l == 1) {
                    resetView();
                }
            }
            return super.onConfStatusChanged2(status, l);
        }
    };

    /**
     * Handle drag and click
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Taps go to the gesture detector first; only events it does not consume are treated
            // as dragging.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:

                    WindowManager.LayoutParams currentLayout =
                            (WindowManager.LayoutParams) v.getLayoutParams();
                    // Example: the window is 300 pixels wide on a 1080-pixel display, with x at
                    // 700; a 200-pixel move right gives 900, which is clamped to 780.
                    int offsetX = (int) event.getRawX() - lastRawX;
                    int offsetY = (int) event.getRawY() - lastRawY;
                    int currentX = currentLayout.x + offsetX;
                    int currentY = currentLayout.y + offsetY;

                    if (currentX < 0)
                        currentX = 0;

                    if (currentX > displayWidth - width)
                        currentX = displayWidth - width;

                    if (currentY < statusBarHeight)
                        currentY = statusBarHeight;

                    if (currentY > displayHeight - height)
                        currentY = displayHeight - height;

                    currentLayout.x = currentX;
                    currentLayout.y = currentY;

                    // The position is saved so the next show places the window where it was
                    // dragged.
                    xPosition = currentX;
                    yPosition = currentY;

                    windowManager.updateViewLayout(container, currentLayout);

                    // The baseline is updated after every move so offsets stay relative to the
                    // last event, not to the first touch.
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();

                    break;

                case MotionEvent.ACTION_DOWN:

                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();

                    // Stops a parent from intercepting the gesture once a touch starts.
                    if (v.getParent() != null)
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                default:
                    break;

            }

            // Always consuming the event keeps the rest of the touch sequence coming to this
            // listener.
            return true;
        }
    };

    private final class MiniMeetingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap returns to the full meeting and removes the window.
            returnToMeeting2();
            return true;
        }
    }

    /**
     * x is computed from the width the next show will use: the custom width, or the default one.
     */
    public void setViewSize(CustomizedMiniMeetingViewSize customizedViewSize) {
        // Without a custom size, the default position is restored; with one, x places the right
        // edge at the custom right margin and y uses the custom top margin, both given in dp.
        viewSize = customizedViewSize;
        Context context = VideoBoxApplication.getNonNullInstance();

        if (customizedViewSize == null) {
            if (context != null) {
                xPosition = context.getResources().getDisplayMetrics().widthPixels - ZmUIUtils.dip2px(context, defaultWidthDp) - ZmUIUtils.dip2px(context, defaultMarginDp);
                yPosition = ZmUIUtils.dip2px(context, defaultTopMarginDp);
            }
            return;
        }
        if (context != null) {
            int newWidth = customizedViewSize.getWidth() > 0 ? customizedViewSize.getWidth() : ZmUIUtils.dip2px(context, defaultWidthDp);
            xPosition = context.getResources().getDisplayMetrics().widthPixels - newWidth - ZmUIUtils.dip2px(context, customizedViewSize.getRightMargin());
            yPosition = ZmUIUtils.dip2px(context, customizedViewSize.getTopMargin());
        }
    }

    public void returnToMeeting2() {
        // With no context, the window is only dismissed and there is no return to the meeting.
        if (context != null) {
            ZoomSDK.getInstance().getMeetingService().returnToMeeting(context);
        }
        dismiss();
    }

    public boolean handleOverlayResult(int requestCode, final Activity activity) {
        // 1100 is the request code minimize uses for the overlay settings screen.
        if (requestCode == 1100) {
            if (OverlayPermissionCompat.getInstance().isAvailable()) {
                OverlayPermissionCompat.getInstance().onPermissionPageClosed(activity);
            }
            // The window is shown if the OS predates N, the permission was granted, or the compat
            // helper reports permission; a true result tells the caller this result was handled.
            if (!ZmOsUtils.isAtLeastN() || Settings.canDrawOverlays(activity)
                    || (OverlayPermissionCompat.getInstance().isAvailable() && OverlayPermissionCompat.getInstance().hasPermission())) {
                // Marks the show so the next dismiss call does not remove the new window.
                pendingMinimize = true;
                showMiniWindow(activity);
                return true;
            }
        }
        return false;
    }

    public void minimize(Activity activity) {

        //check overlays permission
        if (ZmOsUtils.isAtLeastN()) {
            if (!Settings.canDrawOverlays(activity)) {
                int request_code = 1100;
                if (OverlayPermissionCompat.getInstance().isAvailable()) {
                    OverlayPermissionCompat.getInstance().onPermissionPageOpening(activity);
                }
                // Opens the overlay permission settings for the host package and stops here; the
                // window appears only after handleOverlayResult receives the result.
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + ZmAppUtils.getHostPackageName(activity)));
                activity.startActivityForResult(intent, request_code);
                return;
            }
        }

        showMiniWindow(activity);
    }
}
