package com.talrerel.osmose.android.api.auth;

/**
 * A token answered by the OAuth token endpoint; expiresIn is in seconds.
 */
public final class OAuthToken {
    public final long expiresIn;
    public final String tokenType;
    public final String refreshToken;
    public final String accessToken;

    public OAuthToken(long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }
}
