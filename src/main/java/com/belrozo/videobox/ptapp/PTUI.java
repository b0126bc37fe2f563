package com.belrozo.videobox.ptapp;

import us.zoom.androidlib.data.ListenerList;
import us.zoom.androidlib.util.IListener;

/**
 * Hands the main (PT) app engine's callbacks to the SDK's listeners.
 */
public class PTUI {
    private static PTUI instance;
    private final ListenerList confFailListeners = new ListenerList();
    private final ListenerList callOutListeners = new ListenerList();
    private final ListenerList ptUIListeners = new ListenerList();

    public interface IConfFailListener extends IListener {
        void onConfFail(int errorCode, int internalErrorCode);
    }

    public interface IInviteByCallOutListener extends IListener {
        void onCallOutStatusChanged(int status);
    }

    public interface IPTUIListener extends IListener {
        void onDataNetworkStatusChanged(boolean isConnected);

        void onPTAppCustomEvent(int event, long result);

        void onPTAppEvent(int event, long result);
    }

    public static synchronized PTUI getInstance() {
        if (instance == null) {
            instance = new PTUI();
        }
        return instance;
    }

    public void addConfFailListener(IConfFailListener listener) {
        confFailListeners.add(listener);
    }

    public void addInviteByCallOutListener(IInviteByCallOutListener listener) {
        callOutListeners.add(listener);
    }

    public void addPTUIListener(IPTUIListener listener) {
        ptUIListeners.add(listener);
    }

    // Callbacks from the engine.

    public void onConfFail(int errorCode, int internalErrorCode) {
        for (IListener l : confFailListeners.getAll()) {
            ((IConfFailListener) l).onConfFail(errorCode, internalErrorCode);
        }
    }

    public void onCallOutStatusChanged(int status) {
        for (IListener l : callOutListeners.getAll()) {
            ((IInviteByCallOutListener) l).onCallOutStatusChanged(status);
        }
    }

    public void onPTAppEvent(int event, long result) {
        for (IListener l : ptUIListeners.getAll()) {
            ((IPTUIListener) l).onPTAppEvent(event, result);
        }
    }
}
