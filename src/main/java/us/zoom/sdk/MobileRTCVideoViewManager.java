/*
 * Wraps one view and its renderer slot number. Each add method wraps its renderer call in a
 * Runnable and sends it through addUnit. While the view has no size, those Runnables wait in
 * pendingUnits, and onViewSizeChanged replays them.
 */
package us.zoom.sdk;

import android.view.View;

import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.sdk.VideoRenderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes the video units of one video view (a renderer slot). Units asked for before
 * the view has a size are added once it has one.
 */
public class MobileRTCVideoViewManager {
    private final View view;
    private final int slot;
    private final List<Runnable> pendingUnits = new ArrayList<>();

    public MobileRTCVideoViewManager(View view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public void addAttendeeVideoUnit(final long userId, final MobileRTCVideoUnitRenderInfo renderInfo) {
        addUnit(new Runnable() {
            @Override
            public void run() {
                VideoRenderManager.getInstance().createUserVideoUnit(renderInfo, view.getWidth(), view.getHeight(), slot, userId);
            }
        });
    }

    public void addActiveVideoUnit(final MobileRTCVideoUnitRenderInfo renderInfo) {
        addUnit(new Runnable() {
            @Override
            public void run() {
                VideoRenderManager.getInstance().createActiveVideoUnit(renderInfo, view.getWidth(), view.getHeight(), slot);
            }
        });
    }

    public void addShareVideoUnit(final long userId, final MobileRTCVideoUnitRenderInfo renderInfo) {
        addUnit(new Runnable() {
            @Override
            public void run() {
                int w = view.getWidth();
                int h = view.getHeight();
                // Percents become pixels, multiplying before dividing so that integer division
                // loses less. In a 1080 by 1920 view, x 10 and width 50 give 108 and 540.
                RendererUnitInfo unitInfo = new RendererUnitInfo(renderInfo.xPercent * w / 100, renderInfo.yPercent * h / 100,
                        renderInfo.widthPercent * w / 100, renderInfo.heightPercent * h / 100);
                VideoRenderManager.getInstance().startShareUnit(unitInfo, w, h, slot, userId);
            }
        });
    }

    public void removeAllVideoUnits() {
        // Clearing the queue as well keeps units asked for before the view had a size from being
        // added later.
        pendingUnits.clear();
        VideoRenderManager.getInstance().clearSlot(slot);
    }

    /** Called by the video view when its size changes. */
    public void onViewSizeChanged(int width, int height) {
        VideoRenderManager.getInstance().notifyViewSizeChanged(width, height, slot);
        // addUnit can put units back in pendingUnits while the view still has no size, so the list
        // is copied and emptied first. Looping over it directly would throw
        // ConcurrentModificationException.
        List<Runnable> units = new ArrayList<>(pendingUnits);
        pendingUnits.clear();
        for (Runnable unit : units) {
            addUnit(unit);
        }
    }

    private void addUnit(Runnable unit) {
        // A width or height of 0 means the view is not laid out yet. The size is read again when
        // the unit runs.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            pendingUnits.add(unit);
            return;
        }
        VideoRenderManager manager = VideoRenderManager.getInstance();
        // The slot's base unit is created with the view's size if it is missing. If creating it
        // fails, the unit is dropped, not queued.
        if (manager.hasSlotVideoUnit(slot) || manager.createSlotVideoUnit(view.getWidth(), view.getHeight(), slot)) {
            unit.run();
        }
    }
}
