package com.belrozo.videobox.ptapp;

// Stand-in for the engine's protobuf message of a meeting's info, as the meeting server sends it.
public class MeetingInfoProtos {
    public static class MeetingInfoProto {
        private final long meetingNumber;
        private final String meetingId;
        private final String joinMeetingUrl;
        public int supportCallOutType = 1;
        public boolean telephonyOff;
        public boolean h323Enabled;

        public MeetingInfoProto(long meetingNumber, String meetingId, String joinMeetingUrl) {
            this.meetingNumber = meetingNumber;
            this.meetingId = meetingId;
            this.joinMeetingUrl = joinMeetingUrl;
        }

        public long getMeetingNumber() {
            return meetingNumber;
        }

        public String getId() {
            return meetingId;
        }

        public String getJoinMeetingUrl() {
            return joinMeetingUrl;
        }

        public int getSupportCallOutType() {
            return supportCallOutType;
        }

        public boolean getTelephonyOff() {
            return telephonyOff;
        }

        public boolean getIsH323Enabled() {
            return h323Enabled;
        }
    }
}
