package com.belrozo.videobox.confapp;

/**
 * Kinds of meeting tips; the name tags the tip's dialog.
 */
public enum TipMessageType {
    TIP_VOTE_SUBMITTED
}
