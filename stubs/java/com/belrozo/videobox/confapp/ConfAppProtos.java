package com.belrozo.videobox.confapp;

// Stand-in for the engine's protobuf messages of a user's video and audio state.
public class ConfAppProtos {
    public static class CmmVideoStatus {
        private final long resolution;
        private final long fps;
        private final int videoQuality;

        /** resolution holds the frame height in bits 16 to 30. */
        CmmVideoStatus(long resolution, long fps, int videoQuality) {
            this.resolution = resolution;
            this.fps = fps;
            this.videoQuality = videoQuality;
        }

        public long getResolution() {
            return resolution;
        }

        public long getFps() {
            return fps;
        }

        public int getVideoQuality() {
            return videoQuality;
        }
    }

    public static class CmmAudioStatus {
        private final long audioType;
        private final boolean muted;

        CmmAudioStatus(long audioType, boolean muted) {
            this.audioType = audioType;
            this.muted = muted;
        }

        /** 0 computer audio, 1 phone, 2 none. */
        public long getAudiotype() {
            return audioType;
        }

        public boolean getIsMuted() {
            return muted;
        }
    }
}
