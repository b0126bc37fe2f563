package com.belrozo.videobox.utils.chat;

import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

public class ChatSessionHelper {
    /** "Say hi" is offered in one-to-one chats only. */
    public static boolean isSayHiAllowed(String sessionId) {
        ZoomMessenger messenger = PTApp.getInstance().getZoomMessenger();
        ZoomChatSession session = messenger == null ? null : messenger.findSessionById(sessionId);
        return session != null && !session.isGroup();
    }
}
