package com.belrozo.videobox.conference.media;

// Stand-in for the meeting's audio and video devices: paused or running, and whether this app
// holds the microphone.
public class ConfMediaController {
    private static final ConfMediaController instance = new ConfMediaController();
    private boolean paused;
    private boolean microphoneHeld;

    public static ConfMediaController getInstance() {
        return instance;
    }

    public void pause() {
        paused = true;
        microphoneHeld = false;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The microphone can be taken back only while the media runs. */
    public boolean retrieveMicrophone() {
        microphoneHeld = !paused;
        return microphoneHeld;
    }
}
