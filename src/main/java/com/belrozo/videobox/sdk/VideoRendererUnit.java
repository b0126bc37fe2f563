/*
 * Manages one rectangular video tile inside a shared renderer, addressed by rendererId, and drives
 * it through the VideoSessionMgr fetched from ConfMgr on every call. A user id is bound through
 * setUser. setUser subscribes that user's video, reads the name, avatar paths and call flags, and
 * then starts video or shows an avatar depending on the video type the session reports. The
 * avatar, name strip, audio-off icon, network icon, watermark and four border strips are drawn
 * into Android bitmaps and handed to addPic on fixed layer numbers. They are kept as PicHandle
 * fields so later layouts only move them with movePic2; setting a handle to null forces its bitmap
 * to be rebuilt on the next show. The static text paint must be prepared by initTextPaint before
 * any name strip is drawn. pause and resume park a pending user, and onDestroy strips every
 * overlay before handing the unit to destroyVideoUnit.
 */
package com.belrozo.videobox.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.confapp.CmmConfContext;
import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.ConfAppProtos;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.confapp.SDKConfContext;
import com.belrozo.videobox.confapp.VideoSessionMgr;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.util.BitmapDecoder;

import us.zoom.androidlib.util.ZMLog;
import us.zoom.androidlib.utils.ZmStringUtils;
import us.zoom.androidlib.utils.ZmUIUtils;
import us.zoom.videomeetings.R;

public class VideoRendererUnit implements RendererUnit {

    /**
     * Starts as the plain class name; setUnitName appends ":" and the unit name so log lines from
     * several tiles can be told apart.
     */
    private String logTag = VideoRendererUnit.class.getSimpleName();

    /**
     * Chosen by setDisplayMode and read by startVideo: attendee mode calls showAttendeeVideo,
     * active mode calls showActiveVideo. buildDisplayName also adds resolution and fps to the name
     * only in active mode.
     */
    public static final int DISPLAY_MODE_ATTENDEE = 0;
    public static final int DISPLAY_MODE_ACTIVE = 1;

    /**
     * Records where the current avatar bitmap came from. showAvatar only tells
     * AVATAR_SOURCE_DRAWABLE (200dp minimum side) apart from every other value (60dp minimum
     * side).
     */
    public static final int AVATAR_SOURCE_SMALL = 1;
    public static final int AVATAR_SOURCE_DEFAULT = 0;
    public static final int AVATAR_SOURCE_BIG = 1;
    public static final int AVATAR_SOURCE_DRAWABLE = 2;

    /**
     * While true, setUser stores the requested id in pendingUserId instead of subscribing, and
     * resume applies it later.
     */
    private boolean   paused = false;
    
    /**
     * Controls whether the name strip is drawn. setVisibleInternal adds or removes the strip when
     * this flips.
     */
    private boolean   visible = true;

    /**
     * Requested border state; borderShown records whether the strips are actually on screen, and
     * onIdle and setBorderEnabled use the difference to redraw them.
     */
    private boolean   borderEnabled = false;
    /**
     * Gates the audio-off icon: showAudioOff ANDs its argument with this flag, and the name strip
     * only reserves room for the icon when it is set.
     */
    private boolean   videoEnabled = false;
    /**
     * Gates the network quality icon in showNetworkStatus and the gap reserved for it in the name
     * strip; setVisible resets it to false.
     */
    private boolean   networkIndicatorOn = false;
    private boolean   watermarkEnabled = false;
    
    /**
     * Set by refreshAudioStatus to the user's mute flag, except that audioType 2 never counts as
     * muted; removeUserInternal resets it.
     */
    private boolean   audioMuted = false;

    /**
     * Copied from the user's audio status. 0 selects the audio icon and any other value the phone
     * icon, and a change discards the cached audio-off bitmap.
     */
    private long      audioType = 0;
    /**
     * Reported by the session per user. 0 means the avatar is shown instead of video, and
     * DEFAULT_VIDEO_TYPE lets onIdle and onVideoStatusChanged take the avatar down.
     */
    private int       videoType = 2;
    /**
     * -1 means no quality is known, and then no network icon is shown. 0 and 1 map to the bad and
     * normal icons, and any other value maps to the good icon.
     */
    private int       videoQuality = -1;
    
    /**
     * Record whether the current name bitmap left room for each icon. showUserName compares these
     * with the live state to detect a stale bitmap.
     */
    private boolean   audioIconShown = false;
    private boolean   networkIconShown = false;

    /**
     * Set by loadAvatarBitmap and read by showAvatar to choose the minimum display size.
     */
    private int       avatarSource = AVATAR_SOURCE_DEFAULT;
    /**
     * 1 picks the active border color and 2 the locked color; any other value uses the normal
     * color.
     */
    private int       borderColorMode = 0;

    /**
     * Caps the video height requested by startVideo: 90 in attendee mode and 360 in active mode.
     * applyLowResolution can restart video to apply it at once.
     */
    private boolean   lowResolution = false;
    /**
     * Passed to showAttendeeVideo and, in active mode, forces the requested height to 90.
     */
    private boolean   smallFrame = false;
    
    /**
     * When either flag is set, loadAvatarBitmap draws a phone or h323 drawable instead of decoding
     * an avatar file; the phone flag wins if both are set.
     */
    private boolean   pureCallUser = false;
    private boolean   h323User = false;

    /**
     * 0 means no user is bound; setUser ignores 0 and removeUserInternal resets to it.
     * pendingUserId holds the id requested while paused.
     */
    private long      userId = 0;
    private long      pendingUserId = 0;
    
    /**
     * Handle given by the constructor and passed as the first argument to every VideoSessionMgr
     * call for this tile.
     */
    private long      rendererId;

    private int       displayMode = 0;

    private String    userName;
    private String    smallAvatarPath;
    private String    localAvatarPath;

    /**
     * Shared by every unit and filled by initTextPaint. textLineHeight is both the height of each
     * name strip and the band within which the icons are centered vertically.
     */
    private static TextPaint textPaint;
    private static Typeface defaultTypeface;
    private static int textLineHeight;
    
    /**
     * Each handle is non-null once its bitmap has been added to its layer and remembers that
     * bitmap's size. null means the next show call must build and add the bitmap again.
     */
    private PicHandle avatarHandle;
    private PicHandle nameHandle;
    private PicHandle borderLeftHandle;
    private PicHandle borderTopHandle;
    private PicHandle borderRightHandle;
    private PicHandle borderBottomHandle;
    private PicHandle audioOffHandle;

    private PicHandle networkHandle;
    private PicHandle watermarkHandle;

    /**
     * Static widths that the icon width helpers return as soon as they are positive, instead of
     * measuring the drawable.
     */
    private static int audioIconWidth;
    private static int networkIconWidth;
    
    /**
     * Each overlay has its own layer number so that removePic and movePic2 can address it
     * independently of the others.
     */
    private static final int LAYER_AVATAR = 0;
    private static final int LAYER_USER_NAME = 1;
    private static final int LAYER_AUDIO_OFF = 3;
    private static final int LAYER_WATERMARK = 4;
    private static final int LAYER_NETWORK = 5;
    private static final int LAYER_BORDER_LEFT = 6;
    private static final int LAYER_BORDER_TOP = 7;
    private static final int LAYER_BORDER_RIGHT = 8;
    private static final int LAYER_BORDER_BOTTOM = 9;

    /**
     * Values of videoQuality mapped to icons by createNetworkBitmap.
     */
    private static final int VIDEO_QUALITY_BAD = 0;
    private static final int VIDEO_QUALITY_NORMAL = 1;
    private static final int VIDEO_QUALITY_GOOD = 2;
    
    /**
     * Substituted when the session reports a negative video type, and the type at which an avatar
     * is taken down on idle.
     */
    private static final int DEFAULT_VIDEO_TYPE = 2;
    
    private static final int TEXT_SIZE_SP = 16;

    /**
     * Size limit passed to BitmapDecoder.decodeFile for every avatar file; 160000 equals a 400 x
     * 400 image.
     */
    private static final int MAX_AVATAR_PIXELS = 160000;

    /**
     * Only read by isMain.
     */
    private boolean   primary;
    /**
     * Set by onDestroy and cleared by onCreate; the overlay show and remove methods return early
     * while it is true.
     */
    private boolean   destroyed = false;
    /**
     * Last video type acted on. stopVideo sets -1 and pause sets 0, so the next refresh sees any
     * non-zero type as a change and acts on it again.
     */
    private long      lastVideoType = -1;
    
    /**
     * True from startVideo or a successful startPreview until stopVideo, or until stopPreview with
     * no user bound. setUser resubscribes when it is false.
     */
    private boolean   rendering = false;
    private boolean   previewing = false;
    
    private String    unitName = null;

    /**
     * Tile geometry in pixels, taken from RendererUnitInfo. The overlays are placed relative to
     * the tile, starting at 0,0.
     */
    private int       left;
    private int       top;
    private int       width;
    private int       height;
    
    /**
     * avatarShown is set by showAvatar and cleared only when removePic succeeds. myself is true
     * while the bound user is the local one.
     */
    private boolean avatarShown = false;
    private boolean borderShown = false;
    private boolean myself      = false;

    /**
     * Last color sent to the session; because it starts at 0, a first call with 0 is skipped.
     */
    private int backgroundColor = 0;

    /**
     * With a null unitInfo the geometry stays at zero until updateLayout supplies one.
     */
    public VideoRendererUnit(boolean primary, long hnd, RendererUnitInfo unitInfo) {
        this.primary = primary;
        this.rendererId = hnd;
        if (unitInfo != null) {
            left = unitInfo.left;
            top = unitInfo.top;
            width = unitInfo.width;
            height = unitInfo.height;
        }
    }

    /**
     * Must run before any name strip is built: createNameBitmap reads textPaint and
     * textLineHeight. Example: a font spanning 22 px plus 4dp at density 2 (8 px) gives a line
     * height of 30.
     */
    public static void initTextPaint() {
        textPaint = new TextPaint();
        defaultTypeface = new TextView(VideoBoxApplication.getInstance()).getTypeface();
        textPaint.setTypeface(defaultTypeface);
        textPaint.setTextSize(ZmUIUtils.sp2px(VideoBoxApplication.getInstance(), TEXT_SIZE_SP));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textLineHeight = (int) (fm.bottom - fm.top) + ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 4);
    }

    /**
     * Layout changes for this unit go through updateLayout, which also needs the screen size; this
     * override takes no action.
     */
    @Override
    public void updateUnitInfo(RendererUnitInfo unitInfo) {
    }

    /**
     * An empty or null name restores the plain class-name tag.
     */
    @Override
    public void setUnitName(String name) {
        unitName = name;
        if (ZmStringUtils.isEmptyOrNull(name)) {
            logTag = VideoRendererUnit.class.getSimpleName();
        } else {
            logTag = VideoRendererUnit.class.getSimpleName() + ":" + unitName;
        }
    }

    @Override
    public String getUnitName() {
        return unitName;
    }

    private boolean isMain() {
        return primary;
    }
    
    @Override
    public long getRendererInfo() {
        return rendererId;
    }

    /**
     * return the width of this render unit.
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * return the height of this render unit.
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * return x coordinate of the left top point of this render unit
     */
    @Override
    public int getLeft() {
        return left;
    }

    /**
     * return y coordinate of the left top point of this render unit
     */
    @Override
    public int getTop() {
        return top;
    }

    /**
     * return x coordinate of the right bottom point of this render unit
     */
    @Override
    public int getRight() {
        return left + width;
    }

    /**
     * return y coordinate of the right bottom point of this render unit
     */
    @Override
    public int getBottom() {
        return top + height;
    }

    /**
     * to know whether this render unit contains the point [x, y]
     */
    private boolean containsPoint(float x, float y) {
        if (x >= getLeft() && x<= getRight()
                && y >= getTop() && y <= getBottom()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set by setUser through confStatus.isMyself and cleared when the user is removed.
     */
    public final boolean isMyself() {
        return myself;
    }

    /**
     * Repeated calls have no effect. Video stops without clearing the renderer, and lastVideoType
     * 0 makes the next non-zero type count as new after resume.
     */
    @Override
    public void pause() {
        if (!paused) {
            paused = true;
            lastVideoType = 0;
            if (rendering) {
                stopVideo(false);
            }
        }
    }

    /**
     * A user requested while paused takes priority and goes through the full setUser path.
     * Otherwise the previously bound user is set again and video is started explicitly.
     */
    @Override
    public void resume() {
        if (paused) {
            paused = false;

            if (pendingUserId != 0) {
                setUser(pendingUserId);
            } else if (userId != 0) {
                setUser(userId);
                startVideo();
            }
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Changes visibility without resetting the network indicator or refreshing the video status.
     */
    private void setVisibleSilently(boolean visible) {
        setVisibleInternal(visible, false);
    }

    /**
     * set if this render unit is visible
     */
    public final void setVisible(boolean visible) {
        setVisibleInternal(visible, true);
    }

    /**
     * When layout is true the network indicator is switched off before refreshVideoStatus, so that
     * refresh removes the network icon. The name strip is only added or removed while a user is
     * bound.
     */
    private void setVisibleInternal(boolean visible, boolean layout) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (layout) {
            networkIndicatorOn = false;
        }
        if (userId != 0) {
            if (this.visible) {
                showUserName();
            } else {
                removeUserName();
            }
            if (layout) {
                refreshVideoStatus();
            }
        }
    }

    /**
     * return if this render unit is visible
     */
    private boolean isVisible() {
        return visible;
    }

    /**
     * set if the border of this render unit is shown
     */
    public final void setBorderEnabled(boolean enabled) {
        // Acts when either flag differs, so enabling again while the strips are not on screen
        // redraws them even though borderEnabled was already true.
        if (borderEnabled != enabled || borderShown != enabled) {
            borderEnabled = enabled;
            if (borderEnabled) {
                showBorder();
            } else {
                removeBorder();
            }
        }
    }

    /**
     * Drops all four border handles so that showBorder rebuilds the strips in the new color rather
     * than moving the old bitmaps.
     */
    private void setBorderColorMode(int mode) {
        if (borderColorMode == mode) {
            return;
        }
        borderLeftHandle = null;
        borderTopHandle = null;
        borderRightHandle = null;
        borderBottomHandle = null;

        borderColorMode = mode;
        if (borderEnabled) {
            showBorder();
        }
    }

    /**
     * set the background color of this render unit
     */
    public final void setBackgroundColor(int color) {
        // The color is recorded only after it was sent, so a call made while the session is
        // missing is retried the next time.
        if (color == backgroundColor) {
            return;
        }
        ZMLog.i(logTag, "setBackgroundColor: color=0x%08x", color);
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "setBackgroundColor: videoMgr is null");
            return;
        }

        videoObj.setRendererBackgroudColor(rendererId, color);
        backgroundColor = color;
    }

    /**
     * return if the border of this render unit is shown
     */
    private boolean isBorderEnabled() {
        return borderEnabled;
    }

    /**
     * set if this render unit is marked as video enabled
     */
    public final void setVideoEnabled(boolean enabled) {
        // The flag is stored even with no user bound; with a user bound, refreshAudioStatus
        // redraws the audio icon and the name strip under the new setting.
        videoEnabled = enabled;
        if (userId == 0) {
            return;
        }
        refreshAudioStatus();
    }

    private boolean isVideoEnabled() {
        return videoEnabled;
    }
    
    private boolean isNetworkIndicatorOn() {
        return networkIndicatorOn;
    }

    private void setSmallFrame(boolean enabled) {
        smallFrame = enabled;
    }

    private boolean isSmallFrame() {
        return smallFrame;
    }

    /**
     * Geometry is stored before the session check, so it updates even when the session is missing.
     * A pure move keeps every bitmap and only moves it; a size change, for example 320x180 to
     * 640x360, drops the handles of the size-dependent layers so they are rebuilt. The audio and
     * network icons keep their bitmaps and are only repositioned.
     */
    public final void updateLayout(int screenWidth, int screenHeight, RendererUnitInfo unitInfo) {
        if (unitInfo == null) {
            ZMLog.e(logTag, "updateUnitInfo: unitInfo is null");
            return;
        }
        if (isSameLayout(unitInfo)) {
            return;
        }
        // The decision uses the old size, so it must be made before the fields are overwritten.
        boolean sizeChanged = !(width == unitInfo.width && height == unitInfo.height);
        left = unitInfo.left;
        top = unitInfo.top;
        width = unitInfo.width;
        height = unitInfo.height;

        if (sizeChanged) {
            nameHandle = null;
            borderLeftHandle = null;
            borderTopHandle = null;
            borderRightHandle = null;
            borderBottomHandle = null;
            avatarHandle = null;
            watermarkHandle = null;
        }

        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "updateUnitInfo: videoMgr is null");
            return;
        }

        ZMLog.i(logTag, "updateUnitInfo: [%d, %d, %d, %d]", left, top, width, height);

        // Done before updateUnitLayout; showAvatar adds the avatar back at the new size further
        // down.
        if (sizeChanged && avatarShown) {
            videoObj.removePic(rendererId, LAYER_AVATAR);
        }
        videoObj.updateUnitLayout(rendererId, screenWidth, screenHeight, unitInfo);

        if (borderEnabled) {
            showBorder();
        }

        // Re-placing the audio icon also redraws the name strip, and with no user bound the icon
        // is removed.
        showAudioOff(userId != 0 && audioMuted && videoEnabled);
        
        boolean videoQualityValid = videoQuality == -1 ? false : true;
        // With refreshUserName false only the network icon is placed; the name strip is handled
        // just below.
        showNetworkStatus(userId != 0 && videoQualityValid && networkIndicatorOn, false);

        if (userId != 0 && visible) {
            showUserName();
        }
        if (avatarShown) {
            showAvatar();
        }
        // With the watermark off and no handle this returns at once; otherwise it is rebuilt or
        // moved for the new size.
        showWaterMark(watermarkEnabled);
    }

    private boolean isSameLayout(RendererUnitInfo unitInfo) {
        if (unitInfo == null) {
            return false;
        }
        return left == unitInfo.left
                && top == unitInfo.top
                && width == unitInfo.width
                && height == unitInfo.height;
    }

    /**
     * change the display mode of this render unit
     */
    public final void setDisplayMode(int mode) {
        // Video is not restarted here; startVideo reads the new mode at its next call. Only the
        // borders are redrawn.
        displayMode = mode;
        if (borderEnabled) {
            showBorder();
        }
    }

    private int getDisplayMode() {
        return displayMode;
    }

    @Override
    public long getUser() {
        return userId;
    }

    /**
     * A zero id is ignored. The first block refreshes a user whose video is already shown, and the
     * second subscribes when the video differs or nothing is rendering. Audio and video status are
     * then refreshed and the display name synced. Id 1 is always treated as selected and skips the
     * subscription check.
     */
    @Override
    public void setUser(long userId) {
        if (userId == 0) {
            return;
        }
        
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "setUser: videoMgr is null");
            return;
        }

        ZMLog.i(logTag, "setUser, userId=%d", userId);

        // Refresh path: only taken for the same video while not paused. An unselected user whose
        // type has not changed is left alone.
        if (videoObj.isSameVideo(this.userId, userId) && !isPaused()) {
            VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
            if (videoSession == null) {
                ZMLog.e(logTag, "updateRenderContainer: videoMgr is null");
            } else {
                CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();
                if (confStatus == null) {
                    ZMLog.e(logTag, "updateRenderContainer: confStatus is null");
                } else {
                    // Unlike the subscribe path, a negative type is not replaced here.
                    videoType = videoSession.getVideoTypeByID(userId);
                    boolean selected = userId == 1 || videoSession.isSelectedUser(userId);
                    // an unselected user whose video type did not change needs no update
                    if (selected || videoType != lastVideoType) {
                        if (selected) {
                            CmmUser user = ConfMgr.getInstance().getUserById(userId);
                            if (user != null) {
                                avatarHandle = null;
                                nameHandle = null;
                                userName = buildDisplayName(user);
                                smallAvatarPath = user.getSmallPicPath();
                                localAvatarPath = user.getLocalPicPath();
                                pureCallUser = user.isPureCallInUser();
                                h323User = user.isH323User();
                                ZMLog.i(logTag, "updateRenderContainer: mUserName=%s, fbid=%s, mAvatarBig=%s", userName, user.getUserFBID(), localAvatarPath);
                                if (visible) {
                                    showUserName();
                                }
                            }
                        }
                        // Uses the currently bound id, not the argument.
                        boolean isMySelf = confStatus.isMyself(this.userId);

                        int vtype = videoType;
                        // video type 0 shows the avatar (CMM_SHOW_AVATAR)
                        if (vtype == 0) {
                            // For the local user the camera video is stopped, and the avatar only
                            // goes up while the session reports neither started video nor a
                            // preview.
                            if (isMySelf) {
                                stopVideo(true);
                            }
                            clearRenderer();
                            ZMLog.i(logTag, "updateRenderContainer, CMM_SHOW_AVATAR, mIsMySelf=%b, isVideoStarted=%b, isPreviewing=%b", myself, videoSession.isVideoStarted(), videoSession.isPreviewing());
                            if (!isMySelf || (!videoSession.isVideoStarted() && !videoSession.isPreviewing())) {
                                lastVideoType = vtype;
                                this.showAvatar();
                            }
                        } else if (vtype != lastVideoType) {
                            lastVideoType = vtype;
                            if (isMySelf) {
                                this.startVideo();
                            }
                        }
                        ZMLog.i(logTag, "updateRenderContainer, mVideoType=%d", videoType);
                    }
                }
            }
        }

        // Subscribe path. It also runs for the same user when rendering is false, for example
        // after pause called stopVideo, so video is started again.
        if (!videoObj.isSameVideo(this.userId, userId) || !rendering) {
            ZMLog.e(logTag, "subscribeVideo: userId=%d", userId);
            if (userId != 0) {
                CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();
                if (confStatus == null) {
                    ZMLog.e(logTag, "subscribeVideo: confStatus is null");
                } else {
                    VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
                    if (videoSession != null) {
                        // Switching to a different video removes the old user entirely. Otherwise
                        // a running preview is stopped, and the renderer is cleared only when the
                        // new user is not the local one.
                        if (this.userId != 0 && !videoSession.isSameVideo(this.userId, userId)) {
                            removeUser();
                        } else if (previewing) {
                            removeUserInternal(!confStatus.isMyself(userId));
                        }

                        if (isPaused()) {
                            pendingUserId = userId;
                        } else {
                            pendingUserId = 0;
                            // When the session reports no subscription for the id, the unit is
                            // left with no user and nothing is started.
                            if (userId != 1 && !videoSession.querySubStatus(userId)) {
                                this.userId = 0;
                            } else {
                                this.userId = userId;
                                // Started before the user's details are read; startVideo uses
                                // this.userId, which has just been set.
                                startVideo();

                                // Dropping both handles forces the name and avatar to be rebuilt
                                // from the new user's data.
                                avatarHandle = null;
                                nameHandle = null;

                                CmmUser user = ConfMgr.getInstance().getUserById(userId);
                                if (user != null) {
                                    userName = buildDisplayName(user);
                                    smallAvatarPath = user.getSmallPicPath();
                                    localAvatarPath = user.getLocalPicPath();
                                    pureCallUser = user.isPureCallInUser();
                                    h323User = user.isH323User();
                                    ZMLog.i(logTag, "subscribeVideo: mUserName=%s, fbid=%s, mAvatarBig=%s, mAvatarSmall=%s", userName, user.getUserFBID(), localAvatarPath, smallAvatarPath);
                                }

                                if (this.userId == 0) {
                                    myself = false;
                                } else {
                                    myself = confStatus.isMyself(this.userId);
                                }

                                videoType = videoSession.getVideoTypeByID(this.userId);
                                // A negative type becomes 2, which is treated as showing video.
                                if (videoType < 0) {
                                    videoType = DEFAULT_VIDEO_TYPE;
                                }
                                int vtype = videoType;
                                if (vtype == 0) {
                                    clearRenderer();

                                    ZMLog.i(logTag, "subscribeVideo, CMM_SHOW_AVATAR, mIsMySelf=%b, isVideoStarted=%b, isPreviewing=%b", myself, videoSession.isVideoStarted(), videoSession.isPreviewing());
                                    if (!myself || (!videoSession.isVideoStarted() && !videoSession.isPreviewing())) {
                                        lastVideoType = vtype;
                                        this.showAvatar();
                                    }
                                } else {
                                    lastVideoType = vtype;
                                }

                                if (borderEnabled) {
                                    showBorder();
                                }

                                if (visible) {
                                    this.showUserName();
                                }

                                ZMLog.i(logTag, "subscribeVideo, userId=%d", this.userId);
                            }
                        }
                    }
                }
            }
        }

        // Both read status by this.userId, after either path above has run.
        refreshAudioStatus();

        refreshVideoStatus();

        // Looked up by the argument. A changed name drops nameHandle and replaces userName, and
        // the next showUserName draws the new text.
        CmmUser user = ConfMgr.getInstance().getUserById(userId);
        if (user != null) {
            String displayName = buildDisplayName(user);
            if (!ZmStringUtils.isSameString(displayName, userName)) {
                nameHandle = null;
                userName = displayName;
            }
        }
    }

    /**
     * Returns the screen name, or null for a null user. With full logging in active mode it
     * appends height and fps: a resolution of 0x02D00500 keeps bits 16 to 30, giving 720, and with
     * an fps of 30 the result is "Guest(720p@30)".
     */
    private String buildDisplayName(CmmUser user) {
        if (user == null) {
            return null;
        }
        String userName = user.getScreenName();
        if (PTApp.isEnableFullLog && displayMode == DISPLAY_MODE_ACTIVE) {
            ConfAppProtos.CmmVideoStatus videoStatus = user.getVideoStatusObj();
            if (videoStatus != null) {
                userName += "(" + ((int) (videoStatus.getResolution() & 0x7fff0000L) >> 16) + "p@" + (0xffL & videoStatus.getFps()) + ")";
            }
        }
        return userName;
    }

    /**
     * Does nothing while paused or when the session or conference status is missing. An unselected
     * user other than 1 is skipped when the reported type equals lastVideoType.
     */
    private void refreshUser(long userId) {
        if (isPaused()) {
            return;
        }

        VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (videoSession == null) {
            ZMLog.e(logTag, "updateRenderContainer: videoMgr is null");
            return;
        }

        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();
        if (confStatus == null) {
            ZMLog.e(logTag, "updateRenderContainer: confStatus is null");
            return;
        }

        videoType = videoSession.getVideoTypeByID(userId);
        if (userId != 1 && !videoSession.isSelectedUser(userId)) {
            if (videoType == lastVideoType) {
                return;
            }
        } else {
            // A selected user's details are reloaded and both handles dropped, so the name and
            // avatar reflect current data.
            CmmUser user = ConfMgr.getInstance().getUserById(userId);
            if (user != null) {

                avatarHandle = null;
                nameHandle = null;

                userName = buildDisplayName(user);
                smallAvatarPath = user.getSmallPicPath();
                localAvatarPath = user.getLocalPicPath();
                pureCallUser = user.isPureCallInUser();
                h323User = user.isH323User();

                ZMLog.i(logTag, "updateRenderContainer: mUserName=%s, fbid=%s, mAvatarBig=%s", userName, user.getUserFBID(), localAvatarPath);

                if (visible) {
                    showUserName();
                }
            }
        }
        // Decided from the bound id, while the type above came from the argument.
        boolean isMySelf = confStatus.isMyself(this.userId);


        int vtype = videoType;
        // Type 0: for the local user the camera is stopped first, then the renderer is cleared and
        // the avatar shown, unless local video or a preview is still running.
        if (vtype == 0) {
            if (isMySelf) {
                stopVideo(true);
            }
            clearRenderer();
            ZMLog.i(logTag, "updateRenderContainer, CMM_SHOW_AVATAR, mIsMySelf=%b, isVideoStarted=%b, isPreviewing=%b", myself, videoSession.isVideoStarted(), videoSession.isPreviewing());
            if (!isMySelf || (!videoSession.isVideoStarted() && !videoSession.isPreviewing())) {
                lastVideoType = vtype;
                this.showAvatar();
            }
        } else if (vtype != lastVideoType) {
            lastVideoType = vtype;

            if (isMySelf) {
                this.startVideo();
            }
        }
        ZMLog.i(logTag, "updateRenderContainer, mVideoType=%d", videoType);
    }

    /**
     * Does nothing for 0 or a missing status or session. While paused the id is only parked in
     * pendingUserId. Otherwise the previous user is replaced, video is started, details are loaded
     * and the avatar, border and name are drawn.
     */
    private void subscribeUser(long userId) {
        ZMLog.e(logTag, "subscribeVideo: userId=%d", userId);
        if (userId == 0) {
            return;
        }

        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();
        if (confStatus == null) {
            ZMLog.e(logTag, "subscribeVideo: confStatus is null");
            return ;
        }
        VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (videoSession == null) {
            return;
        }
        if (this.userId != 0 && !videoSession.isSameVideo(this.userId, userId)) {
            removeUser();
        } else if (previewing) {
            removeUserInternal(!confStatus.isMyself(userId));
        }

        if (isPaused()) {
            pendingUserId = userId;
        } else {
            pendingUserId = 0;
            // The subscription check is skipped for id 1. A failed check leaves the unit with no
            // user and returns before anything is started.
            if (userId != 1 && !videoSession.querySubStatus(userId)) {
                this.userId = 0;
                return;
            }
            this.userId = userId;
            startVideo();

            avatarHandle = null;
            nameHandle = null;

            CmmUser user = ConfMgr.getInstance().getUserById(userId);
            if (user != null) {
                userName = buildDisplayName(user);
                smallAvatarPath = user.getSmallPicPath();
                localAvatarPath = user.getLocalPicPath();
                pureCallUser = user.isPureCallInUser();
                h323User = user.isH323User();
                ZMLog.i(logTag, "subscribeVideo: mUserName=%s, fbid=%s, mAvatarBig=%s, mAvatarSmall=%s", userName, user.getUserFBID(), localAvatarPath, smallAvatarPath);
            }

            if (this.userId == 0) {
                myself = false;
            } else {
                myself = confStatus.isMyself(this.userId);
            }

            // A negative type falls back to 2; type 0 clears the renderer and shows the avatar
            // under the same local-video condition as in setUser.
            videoType = videoSession.getVideoTypeByID(this.userId);
            if (videoType < 0) {
                videoType = DEFAULT_VIDEO_TYPE;
            }
            int vtype = videoType;
            if (vtype == 0) {
                clearRenderer();

                ZMLog.i(logTag, "subscribeVideo, CMM_SHOW_AVATAR, mIsMySelf=%b, isVideoStarted=%b, isPreviewing=%b", myself, videoSession.isVideoStarted(), videoSession.isPreviewing());
                if (!myself || (!videoSession.isVideoStarted() && !videoSession.isPreviewing())) {
                    lastVideoType = vtype;
                    this.showAvatar();
                }
            } else {
                lastVideoType = vtype;
            }

            if (borderEnabled) {
                showBorder();
            }

            if (visible) {
                this.showUserName();
            }

            ZMLog.i(logTag, "subscribeVideo, userId=%d", this.userId);
        }
    }

    /**
     * Phone and h323 users get a square drawable sized to the smallest of tile width, tile height
     * and drawable width; for example a 320x180 tile and a 240-wide drawable give 180x180. Other
     * users decode the local path first, or the small path first when there is no local path.
     * Anything still null falls back to the no-avatar drawable, and null is returned only if that
     * allocation runs out of memory.
     */
    private Bitmap loadAvatarBitmap() {
        Bitmap bitmap = null;
        int defaultImageResourceId = 0;
        if (pureCallUser || h323User) {
            if (pureCallUser) {
                defaultImageResourceId = R.drawable.zm_phone_inmeeting;
            } else {
                defaultImageResourceId = R.drawable.zm_h323_inmeeting;
            }
            Drawable drawable = VideoBoxApplication.getInstance().getResources().getDrawable(defaultImageResourceId);
            int size = Math.min(getWidth(), getHeight());
            size = Math.min(size, drawable.getIntrinsicWidth());
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            avatarSource = AVATAR_SOURCE_DRAWABLE;
        } else {
            if (!ZmStringUtils.isEmptyOrNull(localAvatarPath)) {
                bitmap = BitmapDecoder.decodeFile(localAvatarPath, MAX_AVATAR_PIXELS, false, false);
                if (bitmap != null) {
                    // a loaded big avatar gets the same minimum size as a drawable one
                    avatarSource = AVATAR_SOURCE_DRAWABLE;
                } else if (!ZmStringUtils.isEmptyOrNull(smallAvatarPath)) {
                    // The small-path fallback is marked small even if it fails to decode; a null
                    // result then reaches the default branch, which resets the source.
                    bitmap = BitmapDecoder.decodeFile(smallAvatarPath, MAX_AVATAR_PIXELS, false, false);
                    avatarSource = AVATAR_SOURCE_SMALL;
                }
            } else if (!ZmStringUtils.isEmptyOrNull(smallAvatarPath)) {
                bitmap = BitmapDecoder.decodeFile(smallAvatarPath, MAX_AVATAR_PIXELS, false, false);
                if (bitmap != null) {
                    avatarSource = AVATAR_SOURCE_SMALL;
                } else if (!ZmStringUtils.isEmptyOrNull(localAvatarPath)) {
                    bitmap = BitmapDecoder.decodeFile(localAvatarPath, MAX_AVATAR_PIXELS, false, false);
                    avatarSource = AVATAR_SOURCE_SMALL;
                }
            }
        }
        // The placeholder is drawn at its intrinsic size and marked as the default source, so
        // showAvatar scales it to the 60dp minimum.
        if (bitmap == null) {
            defaultImageResourceId = R.drawable.zm_conf_no_avatar;
            Drawable drawable = VideoBoxApplication.getInstance().getResources().getDrawable(defaultImageResourceId);
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                ZMLog.e(logTag, e, "");
            }
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            }
            avatarSource = AVATAR_SOURCE_DEFAULT;
        }
        return bitmap;
    }

    /**
     * A null name yields null, and then no strip is drawn. The offset reserves room at the left
     * for each icon that will be shown. The recorded flags let showUserName notice when that room
     * no longer matches the live state.
     */
    private Bitmap createUserNameBitmap() {
        if (userName == null) {
            return null;
        }
        int offset = 0;
        if (audioMuted && videoEnabled) {
            // The static width is used when set; otherwise the current audio icon is measured.
            int audoiOffWidth = audioIconWidth > 0? audioIconWidth : getAudioIconWidth();
            offset += audoiOffWidth;
            audioIconShown = true;
        } else {
            audioIconShown = false;
        }
        if ((videoQuality != -1) && networkIndicatorOn) {
            offset += getNetworkIconWidth();
            networkIconShown = true;
        } else {
            networkIconShown = false;
        }

        return createNameBitmap(userName, offset, width);
    }

    /**
     * Measures the audio or phone icon, depending on audioType, and adds a 2dp gap.
     */
    private int getAudioIconWidth() {
        if (audioIconWidth > 0) {
            return audioIconWidth;
        }
        int audoiOffId = audioType == 0? R.drawable.zm_btn_unmute_audio_normal_small
                : R.drawable.zm_btn_unmute_phone_normal_small;
        Drawable audioOff = VideoBoxApplication.getInstance().getResources().getDrawable(audoiOffId);
        return audioOff.getIntrinsicWidth() + ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
    }

    /**
     * Always measures the good-quality icon and adds 2dp, whatever the current quality is.
     */
    private static int getNetworkIconWidth() {
        if (networkIconWidth > 0) {
            return networkIconWidth;
        }
        Drawable networkGood = VideoBoxApplication.getInstance().getResources().getDrawable(R.drawable.zm_network_good);
        return networkGood.getIntrinsicWidth() + ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
    }
    
    @Override
    public void removeUser() {
        removeUserInternal(true);
    }

    /**
     * Clears the pending user and stops any preview even when no user is bound. Then, for a bound
     * user, it stops video, forgets the identity, resets mute and quality, and takes down the
     * avatar, name, audio and network layers.
     */
    private void removeUserInternal(boolean clear) {
        ZMLog.i(logTag, "removeUser, mUserId=%d, clearRenderer=%b", userId, clear);
        pendingUserId = 0;
        if (previewing) {
            stopPreview(clear);
        }
        if (userId == 0) {
            return;
        }
        stopVideo(clear);
        long oldUserId = userId;
        userId = 0;
        userName = null;
        myself = false;

        audioMuted = false;
        videoQuality = -1;

        if (oldUserId != 0) {
            removeAvatar();
            removeUserName();
            showAudioOff(false);
            showNetworkStatus(false, false);
        }
    }

    private boolean isRendering() {
        return rendering;
    }

    /**
     * Sets rendering even with no user or an unknown mode, in which case nothing is shown. The
     * requested height is the tile height in dp unless a cap applies. Example: a 1080 px tile at
     * density 3 is 360dp, but 1080 px is at least 720, so active mode asks for 720. A 600 px tile
     * at density 2 asks for 300.
     */
    public final void startVideo() {
        ZMLog.i(logTag, "startVideo, mUserId=%d, mType=%d", userId, displayMode);
        
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "startVideo: videoMgr is null");
            return;
        }

        rendering = true;
        int height = (int) ZmUIUtils.px2dip(VideoBoxApplication.getInstance(), getHeight());
        switch (displayMode) {
            case DISPLAY_MODE_ATTENDEE:
                videoObj.showAttendeeVideo(rendererId, userId, lowResolution ? 90 : height, smallFrame);
                break;
            case DISPLAY_MODE_ACTIVE:
                if (smallFrame) {
                    height = 90;
                } else {
                    // Only reached in active mode without a small frame, before the height is
                    // chosen.
                    videoObj.enable180p(false);
                    if (lowResolution) {
                        height = 360;
                    } else {
                        // The pixel height is compared here, while the default request is the
                        // height in dp.
                        if (getHeight() >= 720) {
                            height = 720;
                        }
                    }
                }
                videoObj.showActiveVideo(rendererId, userId, height);
                break;
            default:
                break; 
        }
    }

    /**
     * rendering is only cleared when the session exists. stopShowVideo is sent only for a bound
     * user, and the renderer is cleared only on request and with a non-zero handle. Resetting
     * lastVideoType makes the next refresh act on any type.
     */
    public final void stopVideo(boolean clearRenderer) {
        ZMLog.i(logTag, "stopVideo, clearRenderer=%b, mUserId=%d", clearRenderer, userId);
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "stopVideo: videoMgr is null");
            return ;
        }

        rendering = false;
        if (userId != 0) {
            videoObj.stopShowVideo(rendererId);
        }

        lastVideoType = -1;
        if (clearRenderer && rendererId != 0) {
            videoObj.clearRenderer(rendererId);
        }
    }

    /**
     * With force, video is stopped and started again so the new cap applies at once; without it,
     * the next startVideo picks it up.
     */
    private void applyLowResolution(boolean lowRes, boolean force) {
        if (force) {
            stopVideo(false);
        }
        lowResolution = lowRes;
        if (force) {
            startVideo();
        }
    }

    /**
     * start preview a camera
     */
    public final void startPreview(String deviceId) {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "startPreview: videoMgr is null");
            return;
        }

        if (videoObj.startPreviewDevice(rendererId, deviceId)) {
            previewing = true;
            rendering = true;
        }
    }
    
    private void stopPreviewAndClear() {
        stopPreview(true);
    }

    /**
     * rendering stays true while a user is bound, because that user's video is separate from the
     * preview. The border strips are always removed, and the renderer is cleared only on request
     * with a non-zero handle.
     */
    private void stopPreview(boolean clean) {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "stopPreview: videoMgr is null");
            return;
        }
        videoObj.stopPreviewDevice(rendererId);
        if (userId == 0) {
            rendering = false;
        }
        previewing = false;

        removeBorder();

        if (clean && rendererId != 0) {
            videoObj.clearRenderer(rendererId);
        }
    }

    @Override
    public void clearRenderer() {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "clearRenderer: videoMgr is null");
            return;
        }
        videoObj.clearRenderer(rendererId);
    }

    /**
     * Once a bound, unpaused user's type is 2, the avatar is taken down. An enabled border that is
     * not on screen, for example after stopPreview removed it, is drawn again.
     */
    @Override
    public void onIdle() {
        if (userId != 0 && videoType == DEFAULT_VIDEO_TYPE &&
                avatarShown && !isPaused()) {
            removeAvatar();
        }

        if (borderEnabled && !borderShown) {
            showBorder();
        }
    }

    /**
     * Clearing the flag lets the overlay methods draw again after an earlier onDestroy.
     */
    @Override
    public void onCreate() {
        ZMLog.i(logTag, "onCreate");
        destroyed = false;
    }

    /**
     * Overlays are removed before destroyed is set, because every overlay method does nothing once
     * it is true. If the session is missing, the unit is neither released nor marked destroyed.
     */
    @Override
    public void onDestroy() {
        ZMLog.i(logTag, "onDestroy, mUserId=%d", userId);

        removeAvatar();
        removeBorder();
        removeUserName();
        showAudioOff(false);
        showNetworkStatus(false, false);
        showWaterMark(false);

        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "destroy: videoMgr is null");
            return;
        }
        videoObj.destroyVideoUnit(this);

        destroyed = true;
    }

    /**
     * Forwards the new size of the surrounding GL view to the session for this renderer.
     */
    @Override
    public void onGLViewSizeChanged(int glViewWidth, int glViewHeight) {
        ZMLog.i(logTag, "onGLViewSizeChanged, mUserId=%d", userId);
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "onGLViewSizeChanged: videoMgr is null");
            return;
        }
        videoObj.glViewSizeChanged(rendererId, glViewWidth, glViewHeight);
    }

    /**
     * Uses the cached size when a handle exists, otherwise loads a bitmap. It scales the avatar up
     * to a minimum side while keeping its proportions, then down to fit the tile, and centers it.
     * Example: a 100x100 small avatar at density 2 becomes 120x120. In a 320x100 tile that shrinks
     * to 100x100 at left 110, top 0.
     */
    private void showAvatar() {
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showAvatar: videoMgr is null(2)");
            return;
        }
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int avatarWidth = 0;
        int avatarHeight = 0;
        Bitmap bitmap = null;
        if (avatarHandle != null) {
            avatarWidth = avatarHandle.width;
            avatarHeight = avatarHandle.height;
        } else {
            bitmap = loadAvatarBitmap();
            if (bitmap == null) {
                return;
            }
            avatarWidth = bitmap.getWidth();
            avatarHeight = bitmap.getHeight();
        }

        // Guards the divisions below against a zero side.
        if (avatarWidth == 0 || avatarHeight == 0) {
            ZMLog.e(logTag, "showAvatar: avatar width or height is 0");
            return;
        }

        int minSideLength;
        if (avatarSource == AVATAR_SOURCE_DRAWABLE) {
            minSideLength = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 200);
        } else {
            minSideLength = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 60);
        }

        // Each side is raised in turn, and the other side scales with it, so a 50x100 image with a
        // minimum of 120 becomes 120x240.
        if (avatarWidth < minSideLength || avatarHeight < minSideLength) {
            if (avatarWidth < minSideLength) {
                avatarHeight = avatarHeight * minSideLength / avatarWidth;
                avatarWidth = minSideLength;
            }
            if (avatarHeight < minSideLength) {
                avatarWidth = avatarWidth * minSideLength / avatarHeight;
                avatarHeight = minSideLength;
            }
        }

        // Fitting to the tile runs after the minimum, so a tile smaller than the minimum still
        // wins.
        if (avatarWidth > width) {
            avatarHeight = avatarHeight * width / avatarWidth;
            avatarWidth = width;
        }
        if (avatarHeight > height) {
            avatarWidth = avatarWidth * height / avatarHeight;
            avatarHeight = height;
        }

        left = (width - avatarWidth) / 2;
        right = left + avatarWidth;
        top = (height - avatarHeight) / 2;
        bottom = top + avatarHeight;
        // The layer is cleared before adding so two avatars never stack. The bitmap is recycled
        // after addPic, and the handle keeps its unscaled size so the scaling is redone on every
        // move.
        if (avatarHandle == null) {
            videoObj.removePic(rendererId, LAYER_AVATAR);
            long dataHandle = videoObj.addPic(rendererId, LAYER_AVATAR, bitmap, 255, 0, left, top, right, bottom);
            if (dataHandle != 0) {
                avatarHandle = new PicHandle(dataHandle, bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap.recycle();
            ZMLog.i(logTag, "showAvatar, mUserId=%d, bounds=[%d,%d,%d,%d], dataHandle=%d", userId, left, top, right, bottom, dataHandle);
        } else {
            videoObj.movePic2(rendererId, LAYER_AVATAR, left, top, right, bottom);
        }
        avatarShown = true;
    }

    /**
     * Handle and flag are cleared only when removePic reports success, so a failed removal keeps
     * the unit treating the avatar as present.
     */
    private void removeAvatar() {
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "removeAvatar: videoMgr is null");
            return;
        }
        ZMLog.i(logTag, "removeAvatar, mUserId=%d", userId);
        if (videoObj.removePic(rendererId, LAYER_AVATAR)) {
            avatarHandle = null;
            avatarShown = false;
        }
    }

    /**
     * Rebuilds the strip when there is no handle, or when the icon gaps it was drawn with no
     * longer match the mute or quality state; otherwise it only moves the strip. The strip sits at
     * the bottom-left, with top at tile height minus strip height, and is added with alpha 128.
     */
    private void showUserName() {
        if (destroyed) {
            return;
        }

        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showUserName: videoMgr is null(2)");
            return;
        }
        int w = 0;
        int h = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        Bitmap bitmap = null;
        // Example: a strip built while unmuted has audioIconShown false. Once muted with video
        // enabled, the values differ and the strip is rebuilt with room for the icon.
        boolean audioStatusChanged = videoEnabled && (audioIconShown != audioMuted);
        boolean networkStatusChanged = networkIndicatorOn && (networkIconShown != (videoQuality != -1));
        if (nameHandle == null || audioStatusChanged || networkStatusChanged) {
            nameHandle = null;
            bitmap = createUserNameBitmap();
            if (bitmap == null) {
                return;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else {
            w = nameHandle.width;
            h = nameHandle.height;
        }
        
        top = getHeight() - h;
        bottom = top + h;
        right = w;
        if (nameHandle == null) {
            videoObj.removePic(rendererId, LAYER_USER_NAME);
            long dataHandle = videoObj.addPic(rendererId, LAYER_USER_NAME, bitmap, 128, 0, left, top, right, bottom);
            if (dataHandle != 0) {
                nameHandle = new PicHandle(dataHandle, bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap.recycle();
            ZMLog.i(logTag, "showUserName, mUserId=%d, dataHandle=%d", userId, dataHandle);
        } else {
            videoObj.movePic2(rendererId, LAYER_USER_NAME, left, top, right, bottom);
        }
    }

    /**
     * The text gets the tile width minus the icon room and a 6dp margin, and is ellipsized to fit.
     * The bitmap is as wide as text, margin and icon room, never wider than the tile. Example:
     * tile 300, icons 40 and margin 12 leave 248 for text, and 100 px of text gives a 152-wide
     * strip. Text starts after the icons plus half the margin, and a failed allocation returns
     * null.
     */
    private Bitmap createNameBitmap(String userName, int padding, int width) {
        TextPaint currentPaint = textPaint;
        Paint.FontMetrics fm = currentPaint.getFontMetrics();
        int horizontalPadding = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 6);
        String nameShown = ellipsizeName(userName, currentPaint, width - padding - horizontalPadding);
        int textWidth = (int) currentPaint.measureText(nameShown) + horizontalPadding + padding;
        int height = textLineHeight;

        if (textWidth <= width) {
            width = textWidth;
        }

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            ZMLog.e(logTag, t, null);
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(0, 0, width, height);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(rect, paint);

        int x = padding + horizontalPadding / 2;
        // Puts the middle of the font's top-to-bottom box on the bitmap's middle, so the glyphs
        // are centered vertically whatever the font's ascent.
        float y = canvas.getHeight() / 2 - ((fm.bottom - fm.top) / 2.0F + fm.top);
        canvas.drawText(nameShown, x, y, currentPaint);
        return bitmap;
    }

    /**
     * nameHandle is dropped only when the layer was actually removed.
     */
    private void removeUserName() {
        ZMLog.i(logTag, "removeUserName, mUserId=%d", userId);
        if (destroyed) {
            return;
        }

        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "removeUserName: videoMgr is null");
            return;
        }
        if (videoObj.removePic(rendererId, LAYER_USER_NAME)) {
            nameHandle = null;
        }
    }

    /**
     * Draws 2dp strips in tile coordinates. Example for 320x180 at density 2: left [0,0,4,180],
     * right [316,0,320,180], top [1,0,319,4], bottom [1,176,319,180]. Existing strips are only
     * moved, and then the top and bottom span the full width. A failed bitmap returns early with
     * borderShown unchanged.
     */
    private void showBorder() {
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showBorder: videoMgr is null");
            return;
        }
        int w = getWidth();
        int h = getHeight();
        Bitmap bitmapH = null;
        Bitmap bitmapV = null;

        int top = 0;
        int left = 0;
        int right = left;
        int bottom = top;
        long dataHandleLeft = 0;
        long dataHandleTop = 0;
        long dataHandleRight = 0;
        long dataHandleBottom = 0;

        right += w;
        bottom += h;
        // One vertical bitmap serves both side strips, so it is built when either side is missing.
        // Its width then becomes the thickness for all four strips.
        if (borderLeftHandle == null || borderRightHandle == null) {
            bitmapV = createVerticalBorderBitmap();
            if (bitmapV == null) {
                return;
            }
            w = bitmapV.getWidth();
        } else {
            w = borderLeftHandle.width;
        }
        if (borderLeftHandle == null) {
            videoObj.removePic(rendererId, LAYER_BORDER_LEFT);
            dataHandleLeft = videoObj.addPic(rendererId, LAYER_BORDER_LEFT, bitmapV, 255, 0, left, top, left + w, bottom);
            if (dataHandleLeft != 0) {
                borderLeftHandle = new PicHandle(dataHandleLeft, bitmapV.getWidth(), bitmapV.getHeight());
            }
        } else {
            dataHandleLeft = videoObj.movePic2(rendererId, LAYER_BORDER_LEFT, left, top, left + w, bottom);
        }

        if (borderRightHandle == null) {
            videoObj.removePic(rendererId, LAYER_BORDER_RIGHT);
            dataHandleRight = videoObj.addPic(rendererId, LAYER_BORDER_RIGHT, bitmapV, 255, 0, right - w, top, right, bottom);
            if (dataHandleRight != 0) {
                borderRightHandle = new PicHandle(dataHandleRight, bitmapV.getWidth(), bitmapV.getHeight());
            }
        } else {
            dataHandleRight = videoObj.movePic2(rendererId, LAYER_BORDER_RIGHT, right - w, top, right, bottom);
        }

        // Likewise one horizontal bitmap is shared by the top and bottom strips.
        if (borderTopHandle == null || borderBottomHandle == null) {
            bitmapH = createHorizontalBorderBitmap();
            if (bitmapH == null) {
                return;
            }
        }
        if (borderTopHandle == null) {
            videoObj.removePic(rendererId, LAYER_BORDER_TOP);
            dataHandleTop = videoObj.addPic(rendererId, LAYER_BORDER_TOP, bitmapH, 255, 0, left + 1, top, right - 1, top + w);
            if (dataHandleTop != 0) {
                borderTopHandle = new PicHandle(dataHandleTop, bitmapH.getWidth(), bitmapH.getHeight());
            }
        } else {
            dataHandleTop = videoObj.movePic2(rendererId, LAYER_BORDER_TOP, left, top, right, top + w);
        }

        if (borderBottomHandle == null) {
            videoObj.removePic(rendererId, LAYER_BORDER_BOTTOM);
            dataHandleBottom = videoObj.addPic(rendererId, LAYER_BORDER_BOTTOM, bitmapH, 255, 0, left + 1, bottom - w, right - 1, bottom);
            if (dataHandleBottom != 0) {
                borderBottomHandle = new PicHandle(dataHandleBottom, bitmapH.getWidth(), bitmapH.getHeight());
            }
        } else {
            dataHandleBottom = videoObj.movePic2(rendererId, LAYER_BORDER_BOTTOM, left, bottom - w, right, bottom);
        }

        ZMLog.i(logTag, "showBorder, mUserId=%d, dataHandleLeft=%d, dataHandleTop=%d, dataHandleRight=%d, dataHandleBottom=%d", userId, dataHandleLeft, dataHandleTop, dataHandleRight, dataHandleBottom);
        borderShown = true;

        if (bitmapV != null) {
            bitmapV.recycle();
        }
        if (bitmapH != null) {
            bitmapH.recycle();
        }
    }

    /**
     * The strip is as wide as the tile and 2dp thick, at least 1 px, and is filled with the color
     * for borderColorMode.
     */
    private Bitmap createHorizontalBorderBitmap() {
        int borderWidth =ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
        if (borderWidth <= 0) {
            borderWidth = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), borderWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int resId;
        switch (borderColorMode) {
        case 1:
            resId = R.color.zm_video_border_active;
            break;
        case 2:
            resId = R.color.zm_video_border_locked;
            break;
        default:
            resId = R.color.zm_video_border_normal;
            break;
        }
        int color = VideoBoxApplication.getInstance().getResources().getColor(resId);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * A strip 2dp wide and as tall as the tile, with both sizes held to at least 1 px so the
     * bitmap can be created.
     */
    private Bitmap createVerticalBorderBitmap() {
        int borderWidth = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
        if (borderWidth <= 0) {
            borderWidth = 1;
        }
        int height = getHeight();
        if (height <= 0) {
            height = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(borderWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int resId;
        switch (borderColorMode) {
        case 1:
            resId = R.color.zm_video_border_active;
            break;
        case 2:
            resId = R.color.zm_video_border_locked;
            break;
        default:
            resId = R.color.zm_video_border_normal;
            break;
        }
        int color = VideoBoxApplication.getInstance().getResources().getColor(resId);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * Nothing happens unless the strips are on screen. Each handle is cleared only when its layer
     * removal succeeds, and borderShown is cleared regardless.
     */
    private void removeBorder() {
        ZMLog.i(logTag, "removeBorder, mUserId=%d", userId);
        if (!borderShown) {
            return;
        }
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "removeBorder: videoMgr is null");
            return;
        }
        if (videoObj.removePic(rendererId, LAYER_BORDER_LEFT)) {
            borderLeftHandle = null;
        }
        if (videoObj.removePic(rendererId, LAYER_BORDER_TOP)) {
            borderTopHandle = null;
        }
        if (videoObj.removePic(rendererId, LAYER_BORDER_RIGHT)) {
            borderRightHandle = null;
        }
        if (videoObj.removePic(rendererId, LAYER_BORDER_BOTTOM)) {
            borderBottomHandle = null;
        }
        borderShown = false;
    }

    private static String ellipsizeName(String userName, TextPaint currentPaint, int width) {
        return ZmStringUtils.ellipseString(userName, width, currentPaint);
    }

    /**
     * The name strip is redrawn first so its reserved gap matches the icon. The icon sits 2dp from
     * the left, after the network icon when that is shown, centered in the name line. Example: a
     * 24 px icon in a 30 px line on a 180 px tile gives top 153 and bottom 177.
     */
    private void showAudioOff(boolean mute) {
        mute = videoEnabled && mute;
        if (visible && userId != 0) {
            showUserName();
        }
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showAudioOff: videoMgr is null");
            return;
        }
        // With video disabled or no mute, the icon layer is removed, and its handle is dropped
        // only if the removal succeeded.
        if (!mute) {
            if (videoObj.removePic(rendererId, LAYER_AUDIO_OFF)) {
                audioOffHandle = null;
            } else {
                ZMLog.i(logTag, "showAudioOff, removePic failed");
            }
            ZMLog.i(logTag, "showAudioOff, remove");
            return;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int w = -1;
        int h = -1;
        Bitmap bitmap = null;
        if (audioOffHandle != null) {
            w = audioOffHandle.width;
            h = audioOffHandle.height;
        } else {
            bitmap = createAudioOffBitmap();
            if (bitmap == null) {
                return;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }

        int padding = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
        left += padding;
        if (networkIndicatorOn && (videoQuality != -1)) {
            left += getNetworkIconWidth();
        }
        top += (textLineHeight - h) / 2;
        right = left + w;
        top = getHeight() - h - top;
        bottom = top + h;
        if (audioOffHandle == null) {
            videoObj.removePic(rendererId, LAYER_AUDIO_OFF);
            long hnd = videoObj.addPic(rendererId, LAYER_AUDIO_OFF, bitmap, 255, 0, left, top, right, bottom);
            if (hnd != 0) {
                audioOffHandle = new PicHandle(hnd, bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap.recycle();
            ZMLog.i(logTag, "showAudioOff, dataHandle=%d", hnd);
        } else {
            videoObj.movePic2(rendererId, LAYER_AUDIO_OFF, left, top, right, bottom);
        }
    }

    /**
     * Uses the audio icon when audioType is 0 and the phone icon otherwise, drawn at its intrinsic
     * size.
     */
    private Bitmap createAudioOffBitmap() {
        int resId = audioType == 0? R.drawable.zm_btn_unmute_audio_normal_small
                : R.drawable.zm_btn_unmute_phone_normal_small;
        Drawable audioOffDrawable = VideoBoxApplication.getInstance().getResources().getDrawable(resId);
        int w = audioOffDrawable.getIntrinsicWidth();
        int h = audioOffDrawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        audioOffDrawable.setBounds(0, 0, w, h);
        audioOffDrawable.draw(canvas);
        return bitmap;
    }

    private void refreshAudioIfVideoEnabled() {
        if (videoEnabled) {
            refreshAudioStatus();
        }
    }

    /**
     * Updates videoType for a bound user and takes the avatar down once the type is 2, unless
     * paused.
     */
    private void onVideoStatusChanged() {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "onUserVideoStatus: videoMgr is null");
            return;
        }
        if (userId != 0) {
            videoType = videoObj.getVideoTypeByID(userId);
            if (videoType == DEFAULT_VIDEO_TYPE &&
                    avatarShown && !isPaused()) {
                removeAvatar();
            }
        }
    }

    /**
     * Does nothing without user or audio status. A change in audio type drops the cached icon so
     * it is redrawn with the other drawable, and the icon and name strip are then refreshed.
     */
    private void refreshAudioStatus() {
        CmmUser user = ConfMgr.getInstance().getUserById(userId);
        if(user == null) {
            return;
        }

        ConfAppProtos.CmmAudioStatus audioStatus = user.getAudioStatusObj();
        if (audioStatus == null) {
            return;
        }

        long oldAudioType = audioType;
        audioType = audioStatus.getAudiotype();
        audioMuted = (audioStatus.getIsMuted() && audioType != 2);

        if (audioType != oldAudioType) {
            audioOffHandle = null;
        }

        showAudioOff(audioMuted);
    }

    /**
     * The video status is refreshed only while the network indicator is on. The name is rebuilt
     * only when logging is enabled and the tile is an active, visible one.
     */
    private void onUserUpdated() {
        if (networkIndicatorOn) {
            refreshVideoStatus();
        }
        
        if (ZMLog.isLogEnabled()) {
            if (displayMode == DISPLAY_MODE_ACTIVE && visible) {
                CmmUser userobj = ConfMgr.getInstance().getUserById(userId);
                if (userobj != null) {
                    String displayName = buildDisplayName(userobj);
                    if (!ZmStringUtils.isSameString(displayName, userName)) {
                        nameHandle = null;
                        userName = displayName;
                        showUserName();
                    }
                }
            }
        }
    }

    /**
     * The strip is redrawn only when the built name text actually differs from the one shown.
     */
    private void refreshDisplayName() {
        if (ZMLog.isLogEnabled()) {
            if (displayMode == DISPLAY_MODE_ACTIVE && visible) {
                CmmUser userobj = ConfMgr.getInstance().getUserById(userId);
                if (userobj != null) {
                    String displayName = buildDisplayName(userobj);
                    if (!ZmStringUtils.isSameString(displayName, userName)) {
                        nameHandle = null;
                        userName = displayName;
                        showUserName();
                    }
                }
            }
        }
    }

    /**
     * Does nothing without user or video status. Any change of quality drops the icon bitmap.
     * Crossing between -1 and a known value, for example -1 to 2, also redraws the name strip and
     * audio icon so their gaps follow; a change such as 0 to 2 only rebuilds the icon.
     */
    private void refreshVideoStatus() {
        CmmUser user = ConfMgr.getInstance().getUserById(userId);
        if(user == null) {
            return;
        }

        ConfAppProtos.CmmVideoStatus videoStatus = user.getVideoStatusObj();
        if (videoStatus == null) {
            return;
        }

        int oldQuality = videoQuality;
        videoQuality = videoStatus.getVideoQuality();

        if (videoQuality != oldQuality) {
            networkHandle = null;
        }
        
        boolean videoQualityChanged = ((oldQuality == -1 && videoQuality != -1)
                || (oldQuality != -1 && videoQuality == -1));
        showNetworkStatus(videoQuality != -1, videoQualityChanged);
    }

    /**
     * Forces the avatar to reload from the user's current picture paths, redrawing it only if it
     * is on screen.
     */
    private void refreshAvatarSource() {
        avatarHandle = null;
        CmmUser user = ConfMgr.getInstance().getUserById(userId);
        if(user != null) {
            smallAvatarPath = user.getSmallPicPath();
            localAvatarPath = user.getLocalPicPath();
        }

        if (avatarShown) {
            showAvatar();
        }
    }

    /**
     * refreshUserName redraws the name strip and, when muted with video enabled, the audio icon,
     * so both make room for or close the gap. The icon sits 2dp from the left, centered in the
     * name line at the bottom of the tile.
     */
    private void showNetworkStatus(boolean check, boolean refreshUserName) {

        check = networkIndicatorOn && check;

        if (visible && userId != 0 && refreshUserName) {
            showUserName();
        }
        if (audioMuted && videoEnabled && refreshUserName) {
            showAudioOff(true);
        }

        if (destroyed) {
            return;
        }
        
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showNetworkStatus: videoMgr is null");
            return;
        }

        if (!check) {
            if (videoObj.removePic(rendererId, LAYER_NETWORK)) {
                networkHandle = null;
            }
            ZMLog.i(logTag, "showNetworkStatus, remove");
            return;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        
        int w = -1;
        int h = -1;
        Bitmap bitmap = null;
        if (networkHandle != null) {
            w = networkHandle.width;
            h = networkHandle.height;
        } else {
            bitmap = createNetworkBitmap();
            if (bitmap == null) {
                return;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }

        int padding = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 2);
        left += padding;
        top += (textLineHeight - h) / 2;
        // Right edge is the 2dp padding plus the icon width, matching left.
        right += padding + w;
        top = getHeight() - h - top;
        bottom = top + h;
        if (networkHandle == null) {
            videoObj.removePic(rendererId, LAYER_NETWORK);
            long hnd = videoObj.addPic(rendererId, LAYER_NETWORK, bitmap, 255, 0, left, top, right, bottom);
            if (hnd != 0) {
                networkHandle = new PicHandle(hnd, bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap.recycle();
            ZMLog.i(logTag, "showNetworkStatus, dataHandle=%d", hnd);
        } else {
            videoObj.movePic2(rendererId, LAYER_NETWORK, left, top, right, bottom);
        }
    }

    /**
     * Quality 0 maps to the bad icon and 1 to the normal icon; any other value, including -1, uses
     * the good icon.
     */
    private Bitmap createNetworkBitmap() {
        int resId;
        switch (videoQuality) {
            case VIDEO_QUALITY_BAD:
                resId = R.drawable.zm_network_bad;
                break;
            case VIDEO_QUALITY_NORMAL:
                resId = R.drawable.zm_network_normal;
                break;
            default:
                resId = R.drawable.zm_network_good;
                break;
        }
        Drawable networkStatusDrawable = VideoBoxApplication.getInstance().getResources().getDrawable(resId);
        int w = networkStatusDrawable.getIntrinsicWidth();
        int h = networkStatusDrawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        networkStatusDrawable.setBounds(0, 0, w, h);
        networkStatusDrawable.draw(canvas);
        return bitmap;
    }

    public final boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    /**
     * The flag is stored before drawing, so updateLayout redraws the watermark at later sizes.
     */
    public final void setWatermarkEnabled(boolean enabled) {
        watermarkEnabled = enabled;
        showWaterMark(watermarkEnabled);
    }

    /**
     * With the watermark off and no handle, nothing happens. Otherwise the text bitmap is kept
     * within 1/32 of the tile area and placed top-right with a 1% margin. Example: tile 640x360
     * gives a limit of 7200, and a 300x60 bitmap shrinks to 189x37 at left 445, top 4.
     */
    private void showWaterMark(boolean check) {
        if (!check && watermarkHandle == null) {
            return;
        }
        if (destroyed) {
            return;
        }
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (videoObj == null) {
            ZMLog.e(logTag, "showWaterMark: videoMgr is null");
            return;
        }
        if (!check) {
            if (videoObj.removePic(rendererId, LAYER_WATERMARK)) {
                watermarkHandle = null;
            }
            ZMLog.i(logTag, "showWaterMark, remove");
            return;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int w = -1;
        int h = -1;
        Bitmap bitmap = null;
        if (watermarkHandle != null) {
            w = watermarkHandle.width;
            h = watermarkHandle.height;
        } else {
            bitmap = createWatermarkBitmap();
            if (bitmap == null) {
                return;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }

        /*
         * if ((w*h) > (1/32) * (getWidth() * getHeight())
         * w = sqrt((getWidth() * getHeight() * w)/(32 * h))
         * h = (w * h1) / w1
         */
        if (w * h > (getWidth() * getHeight()) / 32) {
            // The cached handle keeps the unscaled size, so this shrink is applied again on each
            // move.
            int scaledWidth = (int) (Math.sqrt((getWidth() * getHeight() * w) / (32 * h)));
            h = (h * scaledWidth) / w;
            w = scaledWidth;
        }

        double paddingHor = 0.01;
        double paddingVer = 0.01;

        left = getWidth() - Math.round((float) (getWidth() * paddingHor)) - w;
        top = Math.round((float) (getHeight() * paddingVer));
        right = left + w;
        bottom = top + h;
        if (watermarkHandle == null) {
            videoObj.removePic(rendererId, LAYER_WATERMARK);
            long hnd = videoObj.addPic(rendererId, LAYER_WATERMARK, bitmap, 255, 0, left, top, right, bottom);
            if (hnd != 0 && bitmap != null) {
                watermarkHandle = new PicHandle(hnd, bitmap.getWidth(), bitmap.getHeight());
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            ZMLog.i(logTag, "showWaterMark, dataHandle=%d", hnd);
        } else {
            videoObj.movePic2(rendererId, LAYER_WATERMARK, left, top, right, bottom);
        }
    }

    /**
     * Returns null when the conference context, the SDK context or the custom text is missing or
     * empty, so no watermark is drawn. The text may use up to two thirds of the tile width.
     */
    private Bitmap createWatermarkBitmap() {
        CmmConfContext confContext = ConfMgr.getInstance().getConfContext();
        if(confContext == null) {
            return null;
        }
        SDKConfContext sdkconfContext = confContext.getSDKConfContext();
        if (sdkconfContext == null) {
            return null;
        }
        String watermarkText = sdkconfContext.getCustomizedWaterMarkText();
        if (ZmStringUtils.isEmptyOrNull(watermarkText)) {
            return null;
        }
        int maxWidth = width * 2 / 3;
        return createTextBitmap(watermarkText, maxWidth);
    }

    /**
     * Adds 4dp of padding on each side and sizes the bitmap to the measured text width plus
     * padding, rounded. Its height is that of a centered StaticLayout, and a failed allocation
     * returns null.
     */
    private Bitmap createTextBitmap(String text, int maxWidth) {
        SpannableString spanString = new SpannableString(text);
        int padding = ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), 4) * 2;
        TextPaint textPaint = createTextPaint(spanString, maxWidth - padding);
        int w = (int) (StaticLayout.getDesiredWidth(spanString, textPaint) + padding + 0.5f);
        StaticLayout layout = new StaticLayout(spanString, textPaint, w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        int h = layout.getHeight();
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            ZMLog.e(logTag, t, null);
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Bold, semi-transparent white text. The size steps down one unit at a time while the text is
     * wider than maxWidth, stopping at 1.
     */
    private TextPaint createTextPaint(SpannableString spanString, int maxWidth) {
        int size = getTextSizeForScreen();
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), size));
        paint.setColor(0x80FFFFFF);
        paint.setAntiAlias(true);

        while (size > 1 && StaticLayout.getDesiredWidth(spanString, paint) > maxWidth) {
            paint.setTextSize(ZmUIUtils.dip2px(VideoBoxApplication.getInstance(), size));
            size--;
        }
        return paint;
    }

    /**
     * Picks a base size from the tile's longer side in dp, then scales it by 72/160 and rounds.
     * Example: a 1280 px side at density 2 is 640dp, which gives 24 and then 11.
     */
    private int getTextSizeForScreen() {
        float dp = ZmUIUtils.px2dip(VideoBoxApplication.getInstance(), width <= height ? height : width);
        float size;
        if (dp >= 720) {
            size = 36.0F;
        } else if (dp >= 480) {
            size = 24.0F;
        } else if (dp >= 360) {
            size = 21.0F;
        } else if (dp >= 180) {
            size = 18.0F;
        } else {
            size = 15.0F;
        }
        return (int) (size * 72.0F / 160.0F + 0.5F);
    }
}
