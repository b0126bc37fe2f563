package epic.mychart.android.library.googlefit;

/**
 * The fitness provider's tokens for the signed-in account: the long-lived refresh token and a
 * current access token with its expiry (milliseconds since the epoch).
 */
class GoogleFitTokens {
    private final String refreshToken;
    private final String accessToken;
    private final long expiry;

    /**
     * Values are kept as given; nothing here checks for null or for an expiry already past.
     */
    GoogleFitTokens(String refreshToken, String accessToken, long expiry) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiry = expiry;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    long getExpiry() {
        return expiry;
    }
}
