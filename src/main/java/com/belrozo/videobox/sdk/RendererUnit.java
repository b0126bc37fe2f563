package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.IRendererUnit;
import com.belrozo.videobox.confapp.RendererUnitInfo;

/**
 * A video unit drawn by the engine's renderer in a GL view.
 */
public interface RendererUnit extends IRendererUnit {
    void updateUnitInfo(RendererUnitInfo unitInfo);

    void setUnitName(String name);

    String getUnitName();

    long getRendererInfo();

    int getWidth();

    int getHeight();

    int getLeft();

    int getTop();

    int getRight();

    int getBottom();

    void pause();

    void resume();

    boolean isPaused();

    long getUser();

    void setUser(long userId);

    void removeUser();

    void clearRenderer();

    void onIdle();

    void onCreate();

    void onDestroy();
}
