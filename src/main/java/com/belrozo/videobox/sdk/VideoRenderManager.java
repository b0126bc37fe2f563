/*
 * Keeps a registry of renderer slots, one per GL view id. Each slot holds its own video unit plus
 * optional preview, active, per-user and share units, and the code enforces which of these may
 * coexist. A slot is registered by createSlotVideoUnit, and the preview, active, user and share
 * create methods then dereference that entry, so registration has to come first. Create and update
 * calls turn percentage layouts into pixel rectangles, configure units through the conference
 * video session and store them in the slot; remove, clear and destroy calls tear them down again.
 * setSlotVisible moves a watermark flag between slots toward the tallest candidate unit, and the
 * refresh and start/stop methods walk the stored user units to rebind or toggle them.
 */
package com.belrozo.videobox.sdk;

import com.belrozo.videobox.conference.helper.ActiveUserHelper;
import com.belrozo.videobox.conference.helper.ConfStateHelper;
import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.CmmUserList;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.IRendererUnit;
import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.confapp.ShareSessionMgr;
import com.belrozo.videobox.confapp.VideoSessionMgr;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.utils.meeting.MeetingViewUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import us.zoom.sdk.MobileRTCRenderInfo;
import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;

/**
 * Manages the video and share renderer units of each GL view slot.
 */
public class VideoRenderManager {
    private static final String TAG = VideoRenderManager.class.getSimpleName();

    /**
     * Created lazily by getInstance. Only that method is synchronized; the slot map below is read
     * and written without a lock.
     */
    private static VideoRenderManager instance = null;

    /**
     * Keyed by GL view id. An entry appears only through createSlotVideoUnit and disappears
     * through destroySlot or releaseAll. Most lookups treat a missing entry as nothing to do.
     */
    private Map<Integer, RendererSlot> rendererSlots = new HashMap<>();

    // The renderer slot
    final class RendererSlot {
        // The slot's own video unit, created together with the GL view.
        VideoRendererUnit videoUnit;

        // The video slot to render camera preview.
        VideoRendererUnit previewUnit;

        // The video slot to render active users video, which is auto-assigned.
        VideoRendererUnit activeUnit;

        // The video slot to render users(include myself).
        Map<Long, VideoRendererUnit> userUnits = new HashMap<>();

        // The share slot, only one share unit per slot.
        ShareUnit shareUnit;

        // The current visible state.
        boolean visible = true;

        // The watermark state.
        boolean watermarked = false;
    }

    /**
     * Get the singleton instance.
     *
     * @return the singleton instance.
     */
    public static synchronized VideoRenderManager getInstance() {
        // Only instance creation is guarded: the first caller builds the manager, and every later
        // caller gets the same object.
        if (null == instance) {
            instance = new VideoRenderManager();
        }
        return instance;
    }

    private VideoRenderManager() {
        // Runs once per process, because the constructor is private and is reached only from
        // getInstance.
        VideoRendererUnit.initTextPaint();
    }

    /**
     * Create an camera preview renderer unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     * @return true for success, false otherwise.
     */
    public final boolean createPreviewUnit(MobileRTCVideoUnitRenderInfo renderInfo, int width, int height, int slot) {
        // Without a conference video session there is nothing to create units on, so the call
        // fails before it touches the slot.
        VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (null == videoSession)
            return false;
        // A slot holds at most one preview unit, and a share unit excludes every other unit kind,
        // so either case rejects the request with false.
        if (hasPreviewUnit(slot) || hasShareUnit(slot)) {
            return false;
        }
        // Clamps the percentages in renderInfo in place and scales them to pixels; for example,
        // xPercent 10 on a width of 1280 gives x 128.
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        // Yields null while the conference state blocks rendering, which falls through to the
        // false result below.
        VideoRendererUnit previewUnit = createVideoUnit2(unitInfo, width, height, slot);
        if (null != previewUnit) {
            previewUnit.setUnitName("MyPreview_" + slot);
            previewUnit.setBorderEnabled(renderInfo.is_border_visible);
            previewUnit.setBackgroundColor(renderInfo.backgroud_color);
            previewUnit.setVideoEnabled(renderInfo.is_show_audio_off);
            // Aspect mode is applied through the session, using the unit's renderer handle rather
            // than a setter on the unit.
            videoSession.setAspectMode(previewUnit.getRendererInfo(), renderInfo.aspect_mode);
            previewUnit.onCreate();
            previewUnit.setVisible(MeetingViewUtils.isNameLabelVisible(false));
            // rendererSlots.get(slot) is dereferenced without a check, so createSlotVideoUnit must
            // already have registered this slot. The unit is stored only after it is fully
            // configured and created.
            rendererSlots.get(slot).previewUnit = previewUnit;
            return true;
        }
        return false;
    }

    /**
     * Update an camera preview renderer unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     */
    public final void updatePreviewUnit(
            MobileRTCVideoUnitRenderInfo renderInfo, int width, int height, int slot) {
        // Update methods never create a unit. If the session, the slot or the preview unit is
        // missing, the call is ignored.
        final VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (null == videoSession)
            return;
        // Conversion runs before the slot lookup, so the clamped percentages are written back into
        // renderInfo even when there is no unit to update.
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.previewUnit != null) {
            // Unlike the create path, this update does not touch name visibility or the
            // video-enabled flag of the preview unit.
            rendererSlot.previewUnit.updateLayout(width, height, unitInfo);
            rendererSlot.previewUnit.setBorderEnabled(renderInfo.is_border_visible);
            rendererSlot.previewUnit.setBackgroundColor(renderInfo.backgroud_color);
            videoSession.setAspectMode(rendererSlot.previewUnit.getRendererInfo(), renderInfo.aspect_mode);
        }
    }

    /**
     * Release the camera preview renderer Unit.
     *
     * @param slot The GL view id.
     */
    public final void removePreviewUnit(int slot) {
        // Teardown order is detach the user, clear the renderer, then destroy. The field is nulled
        // last, so hasPreviewUnit reports false afterwards and a new preview can be created.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.previewUnit != null) {
            rendererSlot.previewUnit.removeUser();
            rendererSlot.previewUnit.clearRenderer();
            rendererSlot.previewUnit.onDestroy();
            rendererSlot.previewUnit = null;
        }
    }

    /**
     * Create an active video renderer Unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     * @return true for success, false otherwise.
     */
    public final boolean createActiveVideoUnit(MobileRTCVideoUnitRenderInfo renderInfo, int width, int height, int slot) {
        // A missing video session fails the call before any slot state is read.
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (null == videoObj) {
            return false;
        }
        // Only one active unit per slot is allowed, and none while the slot shows a share.
        if (hasActiveVideoUnit(slot) || hasShareUnit(slot)) {
            return false;
        }
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        VideoRendererUnit activeVideoUnit = createVideoUnit2(unitInfo, width, height, slot);
        if (null != activeVideoUnit) {
            activeVideoUnit.setUnitName("ActiveVideo_" + slot);
            activeVideoUnit.setVisible(renderInfo.is_username_visible);
            activeVideoUnit.setBorderEnabled(renderInfo.is_border_visible);
            activeVideoUnit.setBackgroundColor(renderInfo.backgroud_color);
            activeVideoUnit.setVideoEnabled(renderInfo.is_show_audio_off);
            videoObj.setAspectMode(activeVideoUnit.getRendererInfo(), renderInfo.aspect_mode);
            activeVideoUnit.onCreate();
            // Binds the unit to a user chosen from the meeting state before the unit is stored;
            // assignDefaultUser shows how that user is picked.
            assignDefaultUser(activeVideoUnit);
            // Dereferences the slot entry without a check, so the slot must have been registered
            // by createSlotVideoUnit.
            rendererSlots.get(slot).activeUnit = activeVideoUnit;
            return true;
        }
        return false;
    }

    /**
     * Update an active video renderer Unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     */
    public final void updateActiveVideoUnit(
            MobileRTCVideoUnitRenderInfo renderInfo, int width, int height, int slot) {
        // Unlike the preview update, this reapplies name visibility and the video-enabled flag as
        // well as layout, border, background and aspect mode.
        VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (null == videoSession)
            return;
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.activeUnit != null) {
            rendererSlot.activeUnit.updateLayout(width, height, unitInfo);
            rendererSlot.activeUnit.setVisible(renderInfo.is_username_visible);
            rendererSlot.activeUnit.setBorderEnabled(renderInfo.is_border_visible);
            rendererSlot.activeUnit.setBackgroundColor(renderInfo.backgroud_color);
            rendererSlot.activeUnit.setVideoEnabled(renderInfo.is_show_audio_off);
            videoSession.setAspectMode(rendererSlot.activeUnit.getRendererInfo(), renderInfo.aspect_mode);
        }
    }

    /**
     * Release the active video renderer Unit.
     *
     * @param slot The GL view id.
     */
    public final void removeActiveVideoUnit(int slot) {
        // A missing slot or active unit makes this a no-op, so it is called unconditionally from
        // clearSlot and destroySlot.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.activeUnit != null) {
            rendererSlot.activeUnit.removeUser();
            rendererSlot.activeUnit.clearRenderer();
            rendererSlot.activeUnit.onDestroy();
            // If the destroyed unit carried the watermark, the slot flag is cleared, so
            // setSlotVisible no longer sees this slot as the holder and another candidate can take
            // the watermark.
            if (rendererSlot.activeUnit.isWatermarkEnabled()) {
                rendererSlot.watermarked = false;
            }
            rendererSlot.activeUnit = null;
        }
    }

    /**
     * Create an user video  renderer Unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     * @param userId The user id.
     * @return true for success, false otherwise.
     */
    public final boolean createUserVideoUnit(MobileRTCVideoUnitRenderInfo renderInfo, int width, int height,
                                             int slot, long userId) {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (null == videoObj) {
            return false;
        }
        RendererSlot rendererSlot = rendererSlots.get(slot);
        // A user may appear only once per slot. A second request for the same id in the same slot
        // returns false, while the same user in a different slot is allowed.
        if ((rendererSlot != null) && rendererSlot.userUnits.containsKey(userId)) {
            return false;
        }
        // User units may coexist with preview and active units, but not with a share unit.
        if (hasShareUnit(slot)) {
            return false;
        }
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        VideoRendererUnit userVideoUnit = createVideoUnit2(unitInfo, width, height, slot);
        if (null != userVideoUnit) {
            // Display mode 0 is set here, whereas assignDefaultUser sets 1 on active units.
            userVideoUnit.setDisplayMode(0);
            userVideoUnit.setUnitName("Video_" + slot + "_" + userId);
            userVideoUnit.setVisible(renderInfo.is_username_visible);
            userVideoUnit.setBorderEnabled(renderInfo.is_border_visible);
            userVideoUnit.setBackgroundColor(renderInfo.backgroud_color);
            userVideoUnit.setVideoEnabled(renderInfo.is_show_audio_off);
            videoObj.setAspectMode(userVideoUnit.getRendererInfo(), renderInfo.aspect_mode);
            userVideoUnit.onCreate();
            // The unit is bound directly to the requested id, with no lookup in the user list.
            userVideoUnit.setUser(userId);
            // Stored under the boxed id. This dereferences the slot entry, so the slot must be
            // registered first.
            rendererSlots.get(slot).userUnits.put(Long.valueOf(userId), userVideoUnit);
            return true;
        }
        return false;
    }

    /**
     * Update an user video renderer Unit.
     *
     * @param renderInfo
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     * @param userId The user id.
     */
    public final void updateUserVideoUnit(
            MobileRTCVideoUnitRenderInfo renderInfo, int width, int height, int slot, long userId) {
        VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
        if (null == videoSession)
            return;
        RendererUnitInfo unitInfo = toRendererUnitInfo(renderInfo, width, height);
        RendererSlot rendererSlot = rendererSlots.get(slot);
        // Only an existing unit for this user in this slot is updated; an unknown user id or slot
        // does nothing.
        if (rendererSlot != null && rendererSlot.userUnits.containsKey(userId)) {
            VideoRendererUnit userVideoUnit = rendererSlot.userUnits.get(userId);
            if (null != userVideoUnit) {
                userVideoUnit.updateLayout(width, height, unitInfo);
                userVideoUnit.setVisible(renderInfo.is_username_visible);
                userVideoUnit.setBorderEnabled(renderInfo.is_border_visible);
                userVideoUnit.setBackgroundColor(renderInfo.backgroud_color);
                userVideoUnit.setVideoEnabled(renderInfo.is_show_audio_off);
                videoSession.setAspectMode(userVideoUnit.getRendererInfo(), renderInfo.aspect_mode);
            }
        }
    }

    /**
     * Release the user video renderer Unit.
     *
     * @param userId The user id.
     * @param slot   The GL view id.
     */
    public final void removeUserVideoUnit(long userId, int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        // The map entry is removed even if its value were null, so afterwards hasUserVideoUnit
        // reports false for this user.
        if (rendererSlot != null && rendererSlot.userUnits.containsKey(userId)) {
            VideoRendererUnit userVideoUnit = rendererSlot.userUnits.get(userId);
            if (null != userVideoUnit) {
                userVideoUnit.removeUser();
                userVideoUnit.clearRenderer();
                userVideoUnit.onDestroy();

                // Clears the slot's watermark flag when the removed unit held it, so the watermark
                // can be placed again by a later setSlotVisible.
                if (userVideoUnit.isWatermarkEnabled()) {
                    rendererSlot.watermarked = false;
                }
            }
            rendererSlot.userUnits.remove(userId);
        }
    }

    /**
     * Release all user video renderer Unit.
     *
     * @param slot The GL view id.
     */
    public final void removeAllUserVideoUnits(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null) {
            // Each user unit is torn down in the map's iteration order, and the slot flag is
            // cleared if any of them held the watermark.
            for (Map.Entry<Long, VideoRendererUnit> entry : rendererSlot.userUnits.entrySet()) {
                VideoRendererUnit userVideoUnit = entry.getValue();
                if (null != userVideoUnit) {
                    userVideoUnit.removeUser();
                    userVideoUnit.clearRenderer();
                    userVideoUnit.onDestroy();

                    if (userVideoUnit.isWatermarkEnabled()) {
                        rendererSlot.watermarked = false;
                    }
                }
            }
            // Clearing once after the loop, instead of removing entries inside it, keeps the
            // entry-set iteration valid.
            rendererSlot.userUnits.clear();
        }
    }

    /**
     * Create an share renderer Unit. Only one sharing source allowed in one slot, starting a new one when the slot
     * already holds any renderer unit will be rejected.
     *
     * @param renderUnit The renderer unit information.
     * @param width      The GL view width in pixel.
     * @param height     The GL view height in pixel.
     * @param slot       The GL view id.
     * @param userId     The user id.
     * @return the renderer info of the new share unit, or -1 on failure.
     */
    public final long startShareUnit(RendererUnitInfo renderUnit, int width, int height, int slot, long userId) {
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (null == videoObj) {
            return -1;
        }
        // A share needs a slot with no other unit: any preview, active or user unit, or an
        // existing share, makes the call return -1. The slot's own video unit does not count.
        if (hasPreviewUnit(slot) || hasActiveVideoUnit(slot) || hasUserVideoUnits(slot) || hasShareUnit(slot)) {
            return -1;
        }
        // Created through the share session rather than the video session. A blocked render state
        // or a missing share session yields null, and so -1.
        ShareUnit shareUnit = createSdkShareUnit(renderUnit, width, height, slot);
        if (shareUnit != null) {
            shareUnit.onCreate();
            shareUnit.setUser(userId);
            // Stored only after onCreate and setUser. The slot entry is dereferenced without a
            // check, so the slot must be registered.
            RendererSlot rendererSlot = rendererSlots.get(slot);
            rendererSlot.shareUnit = shareUnit;
            // The handle reported by the share unit is returned to the caller; -1 is reserved for
            // failure.
            return rendererSlot.shareUnit.getRendererInfo();
        }
        return -1;
    }

    /**
     * Update a share renderer Unit.
     *
     * @param unit The renderer unit information.
     * @param width  The GL view width in pixel.
     * @param height The GL view height in pixel.
     * @param slot   The GL view id.
     */
    public final long updateShareUnit(RendererUnitInfo unit, int width, int height, int slot) {
        // The unit info is already in pixels, and no percentage conversion or clamping applies to
        // share units.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.shareUnit != null) {
            rendererSlot.shareUnit.updateUnitInfo(unit, width, height);
            return rendererSlot.shareUnit.getRendererInfo();
        }
        // A missing slot or share unit yields 0, which is a different value from the -1 that
        // startShareUnit returns on failure.
        return 0;
    }

    /**
     * Release the share renderer Unit.
     *
     * @param slot The GL view id.
     */
    public final void removeShareUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.shareUnit != null) {
            // Share units are only destroyed here, without the removeUser and clearRenderer steps
            // the video units go through.
            rendererSlot.shareUnit.onDestroy();
            rendererSlot.shareUnit = null;
        }
    }

    // Release all slots.
    private void releaseAll() {
        // Iterate over a copy, destroySlot removes entries from the map.
        Set<Integer> slots = new HashSet<>(rendererSlots.keySet());
        Iterator<Integer> iterator = slots.iterator();
        while (iterator.hasNext()) {
            destroySlot(iterator.next());
        }

        // Leaves the map empty whatever destroySlot did for each key.
        rendererSlots.clear();
    }

    /**
     * Release all renderer Units in a slot.
     *
     * @param slot the slot id.
     */
    public final void clearSlot(int slot) {
        // Unlike destroySlot, this keeps the slot entry and its own video unit registered, so new
        // units can be added without calling createSlotVideoUnit again. The visible flag also
        // survives.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (null == rendererSlot) {
            return;
        }

        // The active unit goes first, then preview, user units and share. Each remove is a no-op
        // when its unit is absent.
        removeActiveVideoUnit(slot);
        removePreviewUnit(slot);
        removeAllUserVideoUnits(slot);
        removeShareUnit(slot);
    }

    /**
     * Release all renderer Units and the slot itself.
     *
     * @param slot the slot id.
     */
    public final void destroySlot(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (null != rendererSlot) {
            removeActiveVideoUnit(slot);
            removePreviewUnit(slot);
            removeAllUserVideoUnits(slot);
            removeShareUnit(slot);

            // The slot's own video unit is destroyed only after every other unit, and through the
            // video session rather than through an onDestroy call on the unit.
            destroySlotVideoUnit(slot);
        }
        // The map entry is removed even when no slot was registered, so the call does nothing
        // harmful for unknown ids.
        rendererSlots.remove(slot);
    }

    /**
     * Shared factory for preview, active and user units. It returns null while rendering is
     * blocked and does not null-check the session itself; each caller returns early when
     * getVideoObj is null.
     */
    private static VideoRendererUnit createVideoUnit2(RendererUnitInfo unit, int width, int height, int slot) {
        if (ConfStateHelper.getInstance().isRenderBlocked())
            return null;
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        // Passes false here, where createSlotVideoUnit passes true for the slot's own unit.
        return videoObj.createVideoUnit(false, width, height, unit, slot);
    }

    private static ShareUnit createSdkShareUnit(RendererUnitInfo renderUnit, int width, int height, int slot) {
        // The same render-block gate as the video factory applies before the share session is
        // consulted.
        if (ConfStateHelper.getInstance().isRenderBlocked())
            return null;
        ShareSessionMgr shareObj = ConfMgr.getInstance().getShareObj();
        if (null == shareObj)
            return null;
        return shareObj.createSDKShareUnit(width, height, renderUnit, slot);
    }

    // Creates the slot's own video unit and registers the slot.
    public final boolean createSlotVideoUnit(int width, int height, int slot) {
        // While rendering is blocked no slot can be registered, and every later create call on
        // this id then has no slot entry to store into.
        if (ConfStateHelper.getInstance().isRenderBlocked())
            return false;
        VideoSessionMgr videoObj = ConfMgr.getInstance().getVideoObj();
        if (null == videoObj) {
            return false;
        }
        // The slot's own unit uses a fixed RendererUnitInfo instead of a converted percentage
        // layout.
        RendererUnitInfo unitInfo = new RendererUnitInfo(0, 0, 1, 1);
        VideoRendererUnit videoUnit = videoObj.createVideoUnit(
                true, width, height, unitInfo, slot);
        if (null != videoUnit) {
            RendererSlot rendererSlot = new RendererSlot();
            // If the slot already exists, its entry is reused, so its other units and flags
            // survive and only videoUnit is replaced. Otherwise the fresh RendererSlot starts
            // visible and without watermark.
            if (rendererSlots.containsKey(slot)) {
                RendererSlot temp = rendererSlots.get(slot);
                if (null != temp) {
                    rendererSlot = temp;
                }
            }
            rendererSlot.videoUnit = videoUnit;
            // For a reused entry this put writes back the same object.
            rendererSlots.put(slot, rendererSlot);
            return true;
        }
        return false;
    }

    private void destroySlotVideoUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.videoUnit != null) {
            VideoSessionMgr videoSession = ConfMgr.getInstance().getVideoObj();
            // Without a video session nothing is destroyed and videoUnit stays set.
            if (null == videoSession)
                return;
            videoSession.destroyVideoUnit(rendererSlot.videoUnit);
            rendererSlot.videoUnit = null;
        }
    }

    private boolean isSlotInUse(int slot) {
        // Counts only the added units; the slot's own video unit does not make a slot in use.
        return hasPreviewUnit(slot) || hasActiveVideoUnit(slot) || hasUserVideoUnits(slot)
                || hasShareUnit(slot);
    }

    /**
     * True only after createSlotVideoUnit succeeded for this id and before the slot's own unit is
     * destroyed or the slot removed.
     */
    public final boolean hasSlotVideoUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        return (rendererSlot != null) && (rendererSlot.videoUnit != null);
    }

    private boolean hasPreviewUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        return (rendererSlot != null) && (rendererSlot.previewUnit != null);
    }

    private boolean hasActiveVideoUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        return (rendererSlot != null) && (rendererSlot.activeUnit != null);
    }

    private boolean hasShareUnit(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        return (rendererSlot != null) && (rendererSlot.shareUnit != null);
    }

    private boolean hasUserVideoUnits(int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        // An empty map counts as no user units. userUnits is created with each RendererSlot and is
        // never reassigned in this class.
        return (rendererSlot != null) && (rendererSlot.userUnits.size() > 0);
    }

    private boolean hasUserVideoUnit(int slot, long userId) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        return (rendererSlot != null) && (rendererSlot.userUnits.containsKey(userId));
    }

    public final void updateShareUnitArea(int areaWidth, int areaHeight, int shareWidth, int shareHeight, int slot) {
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.shareUnit != null) {
            // Passes the drawing area and the shared content size straight to the share unit;
            // without a share unit in the slot nothing happens.
            rendererSlot.shareUnit.updateShareSize(areaWidth, areaHeight, shareWidth, shareHeight);
        }
    }

    /**
     * Clamps each percentage to 0..100 by writing back into renderInfo, so the caller's object is
     * changed, then scales against the view size. For example, xPercent 50, yPercent -5,
     * widthPercent 120 and heightPercent 40 on a 1080x1920 view give x 540, y 0, w 1080 and h 768.
     */
    private static RendererUnitInfo toRendererUnitInfo(MobileRTCRenderInfo renderInfo, int width, int height) {
        if (renderInfo.xPercent < 0) {
            renderInfo.xPercent = 0;
        } else if (renderInfo.xPercent > 100) {
            renderInfo.xPercent = 100;
        }
        if (renderInfo.yPercent < 0) {
            renderInfo.yPercent = 0;
        } else if (renderInfo.yPercent > 100) {
            renderInfo.yPercent = 100;
        }
        if (renderInfo.widthPercent < 0) {
            renderInfo.widthPercent = 0;
        } else if (renderInfo.widthPercent > 100) {
            renderInfo.widthPercent = 100;
        }
        if (renderInfo.heightPercent < 0) {
            renderInfo.heightPercent = 0;
        } else if (renderInfo.heightPercent > 100) {
            renderInfo.heightPercent = 100;
        }
        // Multiplying before dividing keeps precision, and integer division truncates; for
        // example, 33 percent of 1001 is 33033/100, which gives 330.
        int x = renderInfo.xPercent * width / 100;
        int y = renderInfo.yPercent * height / 100;
        int w = renderInfo.widthPercent * width / 100;
        int h = renderInfo.heightPercent * height / 100;
        return new RendererUnitInfo(x, y, w, h);
    }

    /**
     * Chooses the user an active unit shows. With no user list, only a webinar attendee gets a
     * binding. Otherwise the count of clients not on hold decides: one leaves the unit unbound,
     * two binds the peer, and more binds either the manually selected user or the value 1.
     */
    private static void assignDefaultUser(VideoRendererUnit videoUnit) {
        // Starts from the active user id, which is replaced only in the view-only and two-client
        // cases.
        long userId = ActiveUserHelper.getInstance().getActiveUserId();
        CmmUserList userList = ConfMgr.getInstance().getUserList();
        if (userList == null) {
            if (ConfMgr.getInstance().isWebinarAttendee()) {
                videoUnit.setDisplayMode(1);
                videoUnit.setUser(1);
            }
            return;
        }

        int count = ConfMgr.getInstance().getClientWithoutOnHoldUserCount(true);
        // In a view-only meeting the count-based early exits are skipped: an active id of 0
        // aborts, and any other id becomes 1.
        if (ConfMgr.getInstance().isViewOnlyMeeting()) {
            if (0 == userId)
                return;
            userId = 1;
        } else if (count == 1) {
            return;
        } else if (count == 2) {
            // With exactly two clients the peer's node id is used; if no peer is found, the active
            // user id stays.
            CmmUser peerUser = userList.getPeerUser(false, true);
            if (peerUser != null)
                userId = peerUser.getNodeId();
        }

        // A non-positive id, such as an active id of 0 in a two-client meeting with no peer found,
        // leaves the unit unbound.
        if (userId <= 0) {
            return;
        }
        if (null != videoUnit) {
            videoUnit.setDisplayMode(1);
            VideoSessionMgr sessionMgr = ConfMgr.getInstance().getVideoObj();
            // Only the two-client case binds the computed userId; otherwise the id only has to
            // pass the > 0 gate. For example, with five clients, active id 42 and no manual mode,
            // the unit is bound to 1.
            if (count == 2) {
                videoUnit.setUser(userId);
            } else if (sessionMgr != null && sessionMgr.isManualMode()) {
                long selectedUser = sessionMgr.getSelectedUser();
                videoUnit.setUser(selectedUser);
            } else {
                videoUnit.setUser(1);
            }
        }
    }

    /**
     * Set the renderer slot visibility.
     *
     * @param slot the renderer slot.
     * @param visible the visibility.
     */
    public final void setSlotVisible(int slot, boolean visible) {
        // Records the slot's visibility, idles its active and user units and, when watermarking is
        // required, tries to place the watermark on the tallest candidate. Hiding a slot strips
        // the watermark from all its units and clears its flag first, so the search below never
        // picks it.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (null != rendererSlot) {
            rendererSlot.visible = visible;

            // Ignore Preview Unit.
            VideoRendererUnit activeUnit = null;
            // These locals describe the slot that currently holds the watermark. They stay null or
            // 0 when no slot carries the flag.
            int watermarkedUnitHeight = 0;
            RendererSlot watermarkSlot = null;
            VideoRendererUnit watermarkedUnit = null;

            VideoRendererUnit myselfUnit = null;
            VideoRendererUnit otherUserUnit = null;

            // Idle the active video unit.
            if (rendererSlot.activeUnit != null) {
                // onIdle runs both when showing and when hiding; only hiding also strips the
                // watermark.
                rendererSlot.activeUnit.onIdle();

                if (!visible) {
                    // A hidden renderer Unit keeps no watermark.
                    rendererSlot.activeUnit.setWatermarkEnabled(false);
                }
            }

            // Idle the user units.
            for (Map.Entry<Long, VideoRendererUnit> entry : rendererSlot.userUnits.entrySet()) {
                VideoRendererUnit userUnit = entry.getValue();
                if (null != userUnit) {
                    userUnit.onIdle();

                    if (!visible) {
                        // A hidden renderer Unit keeps no watermark.
                        userUnit.setWatermarkEnabled(false);
                    }

                    // Among user units the local user's unit is kept, together with the first
                    // other unit met in HashMap iteration order, which is not a stable order.
                    if (userUnit.isMyself()) {
                        myselfUnit = userUnit;
                    } else if (otherUserUnit == null) {
                        otherUserUnit = userUnit;
                    }
                }
            }

            // Because the flag is cleared before the search below, a hidden slot is never treated
            // as the current watermark holder.
            if (!visible) {
                rendererSlot.watermarked = false;
            }

            // If EnableWaterMark, then watermark the hightest resolution video.
            if (PTApp.getInstance().isSdkNeedWaterMark()) {
                // Finds the first slot in map iteration order that has the watermark flag, and the
                // loop always stops there.
                for (RendererSlot slotItem : rendererSlots.values()) {
                    if (!slotItem.watermarked) {
                        // Not Watermark in this slot.
                        continue;
                    }

                    // Get the Watermarked Unit and its height in this slot.
                    if (slotItem.activeUnit != null) {
                        // activeUnit is assigned only here, so if the marked slot has no active
                        // unit it stays null and the recorded height stays 0.
                        activeUnit = slotItem.activeUnit;
                        watermarkedUnitHeight = activeUnit.getHeight();
                    }
                    watermarkedUnit = activeUnit;
                    if (slotItem.userUnits != null) {
                        for (VideoRendererUnit unit : slotItem.userUnits.values()) {
                            // A user unit replaces the active unit as the recorded holder only if
                            // it has the watermark and is taller, and the scan stops at the first
                            // such unit.
                            if (unit.isWatermarkEnabled() && unit.getHeight() > watermarkedUnitHeight) {
                                watermarkedUnit = unit;
                                watermarkedUnitHeight = watermarkedUnit.getHeight();
                                break;
                            }
                        }
                    }
                    watermarkSlot = slotItem;
                    break;
                }

                // Only a slot that is becoming visible competes; hiding ends once the flags are
                // cleared above.
                if (visible) {
                    // Only a slot without watermark takes one.
                    if (!rendererSlot.watermarked) {
                        // Another slot holds the watermark, so this slot takes it only with a
                        // strictly taller candidate. For example, if the marked slot's active unit
                        // is 360 high and this slot has no active unit but a myself unit 720 high,
                        // then 720 > 360, so the myself unit gets the watermark, this flag is set,
                        // and the old slot's flag and unit watermark are cleared.
                        if (watermarkSlot != null) {
                            // If the ActiveUnit is higher than watermarked， replace it.
                            if (rendererSlot.activeUnit != null) {
                                if (rendererSlot.activeUnit.getHeight() > watermarkedUnitHeight) {
                                    rendererSlot.activeUnit.setWatermarkEnabled(true);
                                    rendererSlot.watermarked = true;
                                    watermarkSlot.watermarked = false;
                                    // watermarkedUnit is null when the marked slot had neither an
                                    // active unit nor a taller watermarked user unit, and then
                                    // only the slot flags move.
                                    if (watermarkedUnit != null) {
                                        watermarkedUnit.setWatermarkEnabled(false);
                                    }
                                }
                            } else {
                                if (myselfUnit != null) {
                                    if (myselfUnit.getHeight() > watermarkedUnitHeight) {
                                        myselfUnit.setWatermarkEnabled(true);
                                        rendererSlot.watermarked = true;
                                        watermarkSlot.watermarked = false;
                                        if (watermarkedUnit != null) {
                                            watermarkedUnit.setWatermarkEnabled(false);
                                        }
                                    }
                                } else if (otherUserUnit != null) {
                                    if (otherUserUnit.getHeight() > watermarkedUnitHeight) {
                                        otherUserUnit.setWatermarkEnabled(true);
                                        rendererSlot.watermarked = true;
                                        watermarkSlot.watermarked = false;
                                        if (watermarkedUnit != null) {
                                            watermarkedUnit.setWatermarkEnabled(false);
                                        }
                                    }
                                }
                            }
                        } else {
                            // No slot is marked, so the first candidate in the same ranking takes
                            // the watermark regardless of height. A slot with no candidate stays
                            // unmarked.
                            if (rendererSlot.activeUnit != null) {
                                rendererSlot.activeUnit.setWatermarkEnabled(true);
                                rendererSlot.watermarked = true;
                            } else {
                                if (myselfUnit != null) {
                                    myselfUnit.setWatermarkEnabled(true);
                                    rendererSlot.watermarked = true;
                                } else if (otherUserUnit != null) {
                                    otherUserUnit.setWatermarkEnabled(true);
                                    rendererSlot.watermarked = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean hasWatermarkedSlot() {
        // Returns true as soon as any registered slot carries the watermark flag, and skips null
        // entries.
        for (Map.Entry<Integer, RendererSlot> entry : rendererSlots.entrySet()) {
            RendererSlot slot = entry.getValue();
            if (null != slot && slot.watermarked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notify the GL view size changed.
     *
     * @param width    The new view width in pixel.
     * @param height   The new view height in pixel.
     * @param slot     The GL view id.
     */
    public final void notifyViewSizeChanged(int width, int height, int slot) {
        // Every unit in the slot, including the slot's own video unit, is told the new GL view
        // size; unknown slots are ignored.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (null == rendererSlot) {
            return;
        }
        if (rendererSlot.videoUnit != null) {
            rendererSlot.videoUnit.onGLViewSizeChanged(width, height);
        }
        if (rendererSlot.previewUnit != null) {
            rendererSlot.previewUnit.onGLViewSizeChanged(width, height);
        }
        if (rendererSlot.activeUnit != null) {
            rendererSlot.activeUnit.onGLViewSizeChanged(width, height);
        }
        if (rendererSlot.shareUnit != null) {
            rendererSlot.shareUnit.onGLViewSizeChanged(width, height);
        }
        for (Map.Entry<Long, VideoRendererUnit> entry : rendererSlot.userUnits.entrySet()) {
            // User units are reached through the IRendererUnit interface, which is all this
            // notification needs.
            IRendererUnit userVideoUnit = entry.getValue();
            if (null != userVideoUnit) {
                userVideoUnit.onGLViewSizeChanged(width, height);
            }
        }
    }

    /**
     * Stop my self video.
     */
    public final void stopMyselfVideo() {
        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();

        // Without conference status the local user cannot be identified, so nothing changes.
        if (confStatus == null) {
            return;
        }

        Iterator<Map.Entry<Integer, RendererSlot>> entries;
        for (entries = rendererSlots.entrySet().iterator(); entries.hasNext(); ) {
            Iterator<Map.Entry<Long, VideoRendererUnit>> unitEntries;
            RendererSlot entry = entries.next().getValue();
            if (entry == null || entry.userUnits == null) {
                continue;
            }
            unitEntries = entry.userUnits.entrySet().iterator();
            // In each slot at most one user unit is stopped, namely the first whose key isMyself
            // accepts. Every slot is still visited.
            while (unitEntries.hasNext()) {
                Map.Entry<Long, VideoRendererUnit> unitEntry = unitEntries.next();
                if (confStatus.isMyself(unitEntry.getKey())) {
                    unitEntry.getValue().stopVideo(false);
                    break;
                }
            }
        }
    }

    /**
     * start my self video.
     */
    public final void startMyselfVideo() {
        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();

        // Mirrors stopMyselfVideo: it exits without status and otherwise starts video on the first
        // local-user unit found in each slot.
        if (confStatus == null) {
            return;
        }

        Iterator<Map.Entry<Integer, RendererSlot>> entries;
        for (entries = rendererSlots.entrySet().iterator(); entries.hasNext(); ) {
            Iterator<Map.Entry<Long, VideoRendererUnit>> unitEntries;
            RendererSlot entry = entries.next().getValue();
            if (entry == null || entry.userUnits == null) {
                continue;
            }
            unitEntries = entry.userUnits.entrySet().iterator();
            while (unitEntries.hasNext()) {
                Map.Entry<Long, VideoRendererUnit> unitEntry = unitEntries.next();
                // The search stops at the first match per slot, so a second unit keyed to the
                // local user in the same slot is not started.
                if (confStatus.isMyself(unitEntry.getKey())) {
                    unitEntry.getValue().startVideo();
                    break;
                }
            }
        }
    }

    public final void refreshActiveVideo(int slot) {
        // Reruns the default-user choice for the slot's active unit; a slot without an active unit
        // is left alone.
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.activeUnit != null) {
            assignDefaultUser(rendererSlot.activeUnit);
        }
    }

    /**
     * Rebinds the first user unit in the slot whose key isSameUser matches userNode. The unit is
     * set to its stored key, not to userNode.
     */
    private void assignUserToSlot(long userNode, int slot) {
        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();

        if (confStatus == null) {
            return;
        }

        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.userUnits != null) {
            Iterator<Map.Entry<Long, VideoRendererUnit>> iterator;
            Map.Entry<Long, VideoRendererUnit> entry;
            for (iterator = rendererSlot.userUnits.entrySet().iterator(); iterator.hasNext(); ) {
                entry = iterator.next();
                if (confStatus.isSameUser(userNode, (long) entry.getKey())) {
                    // Only one unit per call is rebound, because the loop breaks on the first
                    // match.
                    entry.getValue().setUser((long) entry.getKey());
                    break;
                }
            }
        }
    }

    public final void refreshUserVideo(long mUserNode, int slot) {
        // The active unit is refreshed first, even when conference status is missing and the
        // user-unit pass below is skipped.
        refreshActiveVideo(slot);

        CmmConfStatus confStatus = ConfMgr.getInstance().getConfStatusObj();

        if (confStatus == null) {
            return;
        }
        RendererSlot rendererSlot = rendererSlots.get(slot);
        if (rendererSlot != null && rendererSlot.userUnits != null) {
            Iterator<Map.Entry<Long, VideoRendererUnit>> iterator;
            Map.Entry<Long, VideoRendererUnit> entry;
            for (iterator = rendererSlot.userUnits.entrySet().iterator(); iterator.hasNext(); ) {
                entry = iterator.next();
                // The same matching as assignUserToSlot: the first unit whose key isSameUser
                // matches mUserNode is rebound to its own key.
                if (confStatus.isSameUser(mUserNode, (long) entry.getKey())) {
                    entry.getValue().setUser((long) entry.getKey());
                    break;
                }
            }
        }
    }

    public final void refreshMyselfUser() {
        ConfMgr mgr = ConfMgr.getInstance();

        CmmConfStatus confStatus = mgr.getConfStatusObj();
        if (confStatus == null) {
            return;
        }
        // A missing local user record ends the call with no change.
        CmmUser myself = mgr.getMyself();
        if (myself == null) {
            return;
        }
        int uNodeId = (int) myself.getNodeId();
        Iterator<Map.Entry<Long, VideoRendererUnit>> iterator;
        Map.Entry<Long, VideoRendererUnit> entry;
        // Every slot is scanned, and in each one at most the first unit matching the local user's
        // node id is rebound to its stored key.
        for (RendererSlot rendererSlot : rendererSlots.values()) {
            if (rendererSlot != null && rendererSlot.userUnits != null) {
                for (iterator = rendererSlot.userUnits.entrySet().iterator(); iterator.hasNext(); ) {
                    entry = iterator.next();
                    if (confStatus.isSameUser(uNodeId, (long) entry.getKey())) {
                        entry.getValue().setUser((long) entry.getKey());
                        break;
                    }
                }
            }
        }
    }
}
