package com.belrozo.videobox.ptapp;

// Stand-in for the messenger's protobuf messages of a pinned chat message.
public class IMProtos {
    public static class MessageInfo {
        private final String guid;

        public MessageInfo(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    public static class PinMessageInfo {
        private final MessageInfo message;
        private final String pinner;
        private final boolean topPin;

        public PinMessageInfo(MessageInfo message, String pinner, boolean topPin) {
            this.message = message;
            this.pinner = pinner;
            this.topPin = topPin;
        }

        public MessageInfo getMessage() {
            return message;
        }

        public String getPinner() {
            return pinner;
        }

        public boolean getIsTopPin() {
            return topPin;
        }
    }
}
