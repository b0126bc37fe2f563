package com.belrozo.videobox.confapp;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belrozo.videobox.sdk.VideoRendererUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the native video engine and renderer: it keeps, per renderer handle, whose video
// is shown and which overlay pictures lie on which layer, and draws nothing.
public class VideoSessionMgr {
    private long nextRenderer = 1;
    private long nextPic = 1;
    private final Map<Long, Long> shownUsers = new HashMap<>();
    private final Map<Long, Map<Integer, Rect>> pics = new HashMap<>();
    private final Set<Long> previews = new HashSet<>();
    private final List<VideoRendererUnit> units = new ArrayList<>();
    private long selectedUser;

    public VideoRendererUnit createVideoUnit(boolean primary, int width, int height, RendererUnitInfo unitInfo, int slot) {
        VideoRendererUnit unit = new VideoRendererUnit(primary, nextRenderer++, unitInfo);
        units.add(unit);
        return unit;
    }

    /** The units not yet destroyed. */
    public List<VideoRendererUnit> getVideoUnits() {
        return new ArrayList<>(units);
    }

    public void destroyVideoUnit(VideoRendererUnit unit) {
        units.remove(unit);
        shownUsers.remove(unit.getRendererInfo());
        pics.remove(unit.getRendererInfo());
        previews.remove(unit.getRendererInfo());
    }

    /** The user whose video the renderer shows; 1 stands for the active speaker, 0 for none. */
    public long getShownUser(long renderer) {
        Long user = shownUsers.get(renderer);
        return user == null ? 0 : user;
    }

    /** Where the picture on the layer lies, or null when the layer is empty. */
    public Rect getPic(long renderer, int layer) {
        Map<Integer, Rect> layers = pics.get(renderer);
        return layers == null ? null : layers.get(layer);
    }

    public long addPic(long renderer, int layer, Bitmap bitmap, int alpha, int zOrder, int left, int top, int right, int bottom) {
        if (bitmap == null) {
            return 0;
        }
        Map<Integer, Rect> layers = pics.get(renderer);
        if (layers == null) {
            layers = new HashMap<>();
            pics.put(renderer, layers);
        }
        layers.put(layer, new Rect(left, top, right, bottom));
        return nextPic++;
    }

    public long movePic2(long renderer, int layer, int left, int top, int right, int bottom) {
        Rect rect = getPic(renderer, layer);
        if (rect == null) {
            return 0;
        }
        rect.set(left, top, right, bottom);
        return 1;
    }

    public boolean removePic(long renderer, int layer) {
        Map<Integer, Rect> layers = pics.get(renderer);
        return layers != null && layers.remove(layer) != null;
    }

    public void setAspectMode(long renderer, int aspectMode) {
    }

    public void setRendererBackgroudColor(long renderer, int color) {
    }

    public void updateUnitLayout(long renderer, int width, int height, RendererUnitInfo unitInfo) {
    }

    public void glViewSizeChanged(long renderer, int width, int height) {
    }

    public void enable180p(boolean enable) {
    }

    public void clearRenderer(long renderer) {
    }

    public boolean isManualMode() {
        return selectedUser != 0;
    }

    public long getSelectedUser() {
        return selectedUser;
    }

    public boolean isSelectedUser(long userId) {
        return userId != 0 && userId == selectedUser;
    }

    public boolean isSameVideo(long userA, long userB) {
        return userA == userB;
    }

    /** 2 when the user (or, for 1, the active speaker) sends video, 0 when the avatar shows. */
    public int getVideoTypeByID(long userId) {
        CmmUser user = ConfMgr.getInstance().getUserById(userId == 1 ? ConfMgr.getInstance().getActiveSpeakerId() : userId);
        return user != null && user.videoOn ? 2 : 0;
    }

    public boolean querySubStatus(long userId) {
        return ConfMgr.getInstance().getUserById(userId) != null;
    }

    public boolean isVideoStarted() {
        CmmUser myself = ConfMgr.getInstance().getMyself();
        return myself != null && myself.videoOn;
    }

    public boolean isPreviewing() {
        return !previews.isEmpty();
    }

    public void showAttendeeVideo(long renderer, long userId, int height, boolean smallFrame) {
        shownUsers.put(renderer, userId);
    }

    public void showActiveVideo(long renderer, long userId, int height) {
        shownUsers.put(renderer, userId);
    }

    public void stopShowVideo(long renderer) {
        shownUsers.remove(renderer);
    }

    public boolean startPreviewDevice(long renderer, String deviceId) {
        return previews.add(renderer);
    }

    public void stopPreviewDevice(long renderer) {
        previews.remove(renderer);
    }
}
