/*
 * Receives dial-out status changes as an int; as an IListener it can be held in a ListenerList.
 */
package us.zoom.sdk;

import us.zoom.androidlib.util.IListener;

public interface DialOutStatusListener extends IListener {
    void onDialOutStatusChanged(int status);
}
