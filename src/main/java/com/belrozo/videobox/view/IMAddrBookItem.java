package com.belrozo.videobox.view;

/**
 * A contact of the address book that a chat session is with.
 */
public class IMAddrBookItem {
}
