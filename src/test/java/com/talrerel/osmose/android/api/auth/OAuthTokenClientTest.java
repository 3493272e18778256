/*
 * Checks OAuthTokenClient against a mock token endpoint. A password grant refused twice succeeds
 * on its third attempt, and a refresh grant then uses the refresh token it returned. A refused
 * refresh raises AuthException. Replies are served in queue order, and the recorded requests are
 * read back in that same order to see what each attempt sent.
 */
package com.talrerel.osmose.android.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token endpoint: password grant with its Basic-auth retries, then the refresh grant. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTokenClientTest {

    @Rule public MockWebServer server = new MockWebServer();

    @Test
    public void passwordGrantRetriesWithBasicAuthThenRefreshes() throws Exception {
        // Two 401 replies send the client through its first two attempts, so the third reply is
        // the one it parses.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        // A URL-encoded answer gives expires_in as text (the Integer cast failed on it).
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/x-www-form-urlencoded")
            .setBody("access_token=a1&token_type=bearer&refresh_token=r1&expires_in=3600"));
        // The refresh reply comes as XML, so the client has to read the token fields from that
        // format too.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/xml")
            .setBody("<token><access_token>a2</access_token><token_type>bearer</token_type>"
                + "<refresh_token>r2</refresh_token><expires_in>1800</expires_in></token>"));
        final OAuthRequest request = new OAuthRequest(server.url("/oauth/token").toString(),
            "app", "secret", null, "password", "demo", "pw");

        // The token comes from the third, form-encoded reply, with expires_in turned from the text
        // 3600 into a number.
        final OAuthToken token = OAuthTokenClient.requestAccessToken(request);
        assertEquals("a1", token.accessToken);
        assertEquals("r1", token.refreshToken);
        assertEquals(3600, token.expiresIn);
        // The first attempt carries the user credentials and the client id and secret in the form
        // body, with no Authorization header. The second sends the user credentials as Basic auth,
        // and the third sends the client's.
        RecordedRequest post = server.takeRequest();
        assertEquals("grant_type=password&username=demo&password=pw&client_id=app&client_secret=secret",
            post.getBody().readUtf8());
        assertNull(post.getHeader("Authorization"));
        assertEquals(Credentials.basic("demo", "pw"), server.takeRequest().getHeader("Authorization"));
        assertEquals(Credentials.basic("app", "secret"), server.takeRequest().getHeader("Authorization"));

        // The refresh sends the earlier token's refresh token r1 and takes its values from the XML
        // reply, including expires_in 1800.
        final OAuthToken refreshed = OAuthTokenClient.refreshAccessToken(token, request);
        assertEquals("a2", refreshed.accessToken);
        assertEquals(1800, refreshed.expiresIn);
        assertEquals("grant_type=refresh_token&refresh_token=r1&client_id=app&client_secret=secret",
            server.takeRequest().getBody().readUtf8());
    }

    @Test(expected = AuthException.class)
    public void aRefusedRefreshIsAnAuthException() throws Exception {
        // With the refresh answered by 400, and a 401 queued after it, the call ends in
        // AuthException instead of returning a token.
        server.enqueue(new MockResponse().setResponseCode(400));
        server.enqueue(new MockResponse().setResponseCode(401));
        OAuthTokenClient.refreshAccessToken(new OAuthToken(0, "bearer", "r", "a"),
            new OAuthRequest(server.url("/oauth/token").toString(), "app", "secret", null, "password", "demo", "pw"));
    }
}
