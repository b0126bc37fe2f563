package com.brivitra.patientengagement.authentication.login.models;

/**
 * The sign-in service's reply as the authentication component reads it: how it went and how the
 * session ticket is protected.
 */
public class AuthenticateResponse {

    /** How the session ticket is stored on the device. */
    public enum TicketEncryptionMethod {
        /**
         * These ints are the codes getEnum maps back from, so each must stay unique.
         */
        NO_ENCRYPTION(0),
        AES128_ENCRYPTION(1);

        private final int value;

        TicketEncryptionMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The method with the value; no encryption for an unknown value. */
        public static TicketEncryptionMethod getEnum(int value) {
            // An unknown value, such as 2, reads as no encryption instead of failing.
            for (TicketEncryptionMethod method : values()) {
                if (method.value == value) {
                    return method;
                }
            }
            return NO_ENCRYPTION;
        }
    }

    /** The outcome of a sign-in. */
    public enum LoginStatus {
        Success, Failed, PasswordExpired, LoginInactive, LoginDeleted, LoginExpired, UnauthorizedWebsite, NonHomeAccess,
        ReHomeOrMergeInProgress, RemotelyAuthorized, RemoteAuthorizationFailed, RemoteProxyLogin, RemoteProxySelfLogin,
        PointerMisMatch, ProxyOnly, MaxAttemptsExceeded, RedirectToHome, LoginServerError, AppVersionTooLow,
        SecondaryLoginUnknownError, SecondaryLoginInvalidAuthToken, SecondaryLoginPasswordChanged,
        SecondaryLoginDeviceInActive, SecondaryLoginDeviceNotFound
    }
}
