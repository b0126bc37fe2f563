package com.belrozo.videobox.confapp;

import us.zoom.androidlib.data.ListenerList;
import us.zoom.androidlib.util.IListener;

/**
 * Hands the conference engine's callbacks to the SDK's listeners, in the order they were added.
 * Also counts the GL jobs still to run before the conference may be cleaned up.
 */
public class SdkConfUIBridge {
    private static SdkConfUIBridge instance;
    private static int glRunTaskCount;
    private final ListenerList listeners = new ListenerList();

    public interface ISDKConfUIListener extends IListener {
        boolean onUserStatusChanged(int status, long userId, int userActionResult);

        boolean onUserEvent(int event, long userId, long newValue, int result);

        boolean onConfStatusChanged(int status);

        boolean onConfStatusChanged2(int status, long value);

        void onJoinConfConfirmPasswordValidateResult(boolean isPasswordValid, boolean isWaitingForHost);
    }

    public static class SimpleSDKConfUIListener implements ISDKConfUIListener {
        public boolean onUserStatusChanged(int status, long userId, int userActionResult) {
            return false;
        }

        public boolean onUserEvent(int event, long userId, long newValue, int result) {
            return false;
        }

        public boolean onConfStatusChanged(int status) {
            return false;
        }

        public boolean onConfStatusChanged2(int status, long value) {
            return false;
        }

        public void onJoinConfConfirmPasswordValidateResult(boolean isPasswordValid, boolean isWaitingForHost) {
        }
    }

    public static synchronized SdkConfUIBridge getInstance() {
        if (instance == null) {
            instance = new SdkConfUIBridge();
        }
        return instance;
    }

    /** Adding a listener that is already there keeps one entry. */
    public void addListener(ISDKConfUIListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ISDKConfUIListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void incrementGLRunTaskCount() {
        glRunTaskCount++;
    }

    public static synchronized void decrementGLRunTaskCount() {
        glRunTaskCount--;
    }

    public static synchronized int getGLRunTaskCount() {
        return glRunTaskCount;
    }

    // Callbacks from the engine.

    public void onUserStatusChanged(int status, long userId, int userActionResult) {
        for (IListener l : listeners.getAll()) {
            ((ISDKConfUIListener) l).onUserStatusChanged(status, userId, userActionResult);
        }
    }

    public void onUserEvent(int event, long userId, long newValue, int result) {
        for (IListener l : listeners.getAll()) {
            ((ISDKConfUIListener) l).onUserEvent(event, userId, newValue, result);
        }
    }

    public void onConfStatusChanged(int status) {
        for (IListener l : listeners.getAll()) {
            ((ISDKConfUIListener) l).onConfStatusChanged(status);
        }
    }

    public void onConfStatusChanged2(int status, long value) {
        for (IListener l : listeners.getAll()) {
            ((ISDKConfUIListener) l).onConfStatusChanged2(status, value);
        }
    }

    public void onJoinConfConfirmPasswordValidateResult(boolean isPasswordValid, boolean isWaitingForHost) {
        for (IListener l : listeners.getAll()) {
            ((ISDKConfUIListener) l).onJoinConfConfirmPasswordValidateResult(isPasswordValid, isWaitingForHost);
        }
    }
}
