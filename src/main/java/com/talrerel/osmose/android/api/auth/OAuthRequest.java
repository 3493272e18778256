package com.talrerel.osmose.android.api.auth;

/**
 * What a token request sends to the token endpoint at url; clientId, clientSecret and scope may be
 * blank.
 */
public final class OAuthRequest {
    private final String url;
    public final String clientId;
    public final String clientSecret;
    public final String scope;
    public final String grantType;
    public final String username;
    public final String password;

    public OAuthRequest(String url, String clientId, String clientSecret, String scope, String grantType,
        String username, String password) {
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.grantType = grantType;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }
}
