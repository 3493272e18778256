/*
 * Obtains and refreshes OAuth access tokens over HTTP POST with the shared application OkHttp
 * client. Each request method builds a form body once and reuses it across fallback attempts that
 * add a Basic Authorization header. Any status of 400 or above counts as a failed attempt. The
 * accepted response is decoded by parseBody into a flat map by content type (JSON, URL-encoded or
 * XML), and its expires_in, token_type, refresh_token and access_token entries become an
 * OAuthToken.
 */
package com.talrerel.osmose.android.api.auth;

import android.util.Base64;

import com.google.common.base.Charsets;
import com.talrerel.osmose.android.TalrerelApplication;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class OAuthTokenClient {
    /**
     * grant_type is sent as given, already encoded, while OkHttp form-encodes username and
     * password. The client id, secret and scope are added only when not blank. Up to three POSTs
     * are made; if the third also returns 400 or more, AuthException names the user and the
     * finally block closes that body.
     */
    public static OAuthToken requestAccessToken(OAuthRequest oAuthRequest) throws AuthException, IOException, JSONException {
        String clientId = oAuthRequest.clientId;
        String clientSecret = oAuthRequest.clientSecret;
        String scope = oAuthRequest.scope;
        FormBody.Builder builder = new FormBody.Builder().addEncoded("grant_type", oAuthRequest.grantType).add("username", oAuthRequest.username).add("password", oAuthRequest.password);
        if (isNotBlank(clientId)) {
            builder.addEncoded("client_id", clientId);
        }
        if (isNotBlank(clientSecret)) {
            builder.addEncoded("client_secret", clientSecret);
        }
        if (isNotBlank(scope)) {
            builder.addEncoded("scope", scope);
        }
        Response response = TalrerelApplication.defaultClient.newCall(new Request.Builder().url(oAuthRequest.getUrl()).post(builder.build()).build()).execute();
        try {
            // Retry with the user's credentials, then with the client's credentials, as Basic auth
            if (isErrorResponse(response)) {
                // Each failed body is closed before its response is replaced, so the finally block
                // only closes the latest response.
                response.body().close();
                response = TalrerelApplication.defaultClient.newCall(new Request.Builder().url(oAuthRequest.getUrl()).post(builder.build()).addHeader("Authorization", basicAuthHeader(oAuthRequest.username, oAuthRequest.password)).build()).execute();
                if (isErrorResponse(response)) {
                    response.body().close();
                    response = TalrerelApplication.defaultClient.newCall(new Request.Builder().url(oAuthRequest.getUrl()).post(builder.build()).addHeader("Authorization", basicAuthHeader(oAuthRequest.clientId, oAuthRequest.clientSecret)).build()).execute();
                    if (isErrorResponse(response)) {
                        throw new AuthException("Could not retrieve access token for user: " + oAuthRequest.username);
                    }
                }
            }
            // Token fields are read by name; expires_in is a number in JSON and text in the
            // URL-encoded and XML bodies.
            Map values = parseBody(response);
            // For example, a JSON body with expires_in 3600 becomes the string "3600" and parses
            // to 3600L. If the key is absent, the string is "null" and parseLong throws
            // NumberFormatException.
            OAuthToken oAuthToken = new OAuthToken(Long.parseLong(String.valueOf(values.get("expires_in"))), (String) values.get("token_type"), (String) values.get("refresh_token"), (String) values.get("access_token"));
            return oAuthToken;
        } finally {
            response.body().close();
        }
    }

    /**
     * Exchanges the token's refresh token for a new one, using the same client id and secret rules
     * as requestAccessToken. Only two attempts are made: plain, then Basic auth from the client id
     * and secret. The failure message still names the request's username.
     */
    public static OAuthToken refreshAccessToken(OAuthToken oAuthToken, OAuthRequest oAuthRequest) throws AuthException, IOException, JSONException {
        String clientId = oAuthRequest.clientId;
        String clientSecret = oAuthRequest.clientSecret;
        FormBody.Builder builder = new FormBody.Builder().addEncoded("grant_type", "refresh_token").add("refresh_token", oAuthToken.refreshToken);
        if (isNotBlank(clientId)) {
            builder.addEncoded("client_id", clientId);
        }
        if (isNotBlank(clientSecret)) {
            builder.addEncoded("client_secret", clientSecret);
        }
        Response response = TalrerelApplication.defaultClient.newCall(new Request.Builder().url(oAuthRequest.getUrl()).post(builder.build()).build()).execute();
        try {
            if (isErrorResponse(response)) {
                response.body().close();
                response = TalrerelApplication.defaultClient.newCall(new Request.Builder().url(oAuthRequest.getUrl()).post(builder.build()).addHeader("Authorization", basicAuthHeader(oAuthRequest.clientId, oAuthRequest.clientSecret)).build()).execute();
                if (isErrorResponse(response)) {
                    throw new AuthException("Could not retrieve access token for user: " + oAuthRequest.username);
                }
            }
            Map values = parseBody(response);
            OAuthToken refreshedToken = new OAuthToken(Long.parseLong(String.valueOf(values.get("expires_in"))), (String) values.get("token_type"), (String) values.get("refresh_token"), (String) values.get("access_token"));
            return refreshedToken;
        } finally {
            response.body().close();
        }
    }

    /**
     * Any 4xx or 5xx status counts as failure; codes below 400 are accepted and parsed.
     */
    private static boolean isErrorResponse(Response response) {
        return response.code() >= 400;
    }

    /**
     * Chooses a parser by substring match on the Content-Type, so "application/json;
     * charset=utf-8" still takes the JSON branch. A missing content type is treated as JSON, and
     * an unsupported one throws RuntimeException. JSON values keep their parsed types, so numbers
     * stay numeric until the token is built.
     */
    private static Map parseBody(Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, JSONException, IOException {
        String contentType = "application/json";
        if (response.body().contentType() != null) {
            contentType = response.body().contentType().toString();
        }
        Map values;
        if (contentType.contains("application/json")) {
            JSONObject json = new JSONObject(response.body().string());
            values = new HashMap();
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                values.put(key, json.get(key));
            }
        } else if (contentType.contains("application/x-www-form-urlencoded")) {
            values = parseUrlEncoded(response);
        } else if (contentType.contains("application/xml")) {
            values = parseXml(response);
        } else {
            throw new RuntimeException("Cannot handle " + contentType + " content type. Supported me types include JSON, XML and URLEncoded");
        }
        return values;
    }

    private static Map<String, String> parseUrlEncoded(Response response) {
        // Scans every available charset and keeps the one equal to UTF-8, whose name is then used
        // to decode keys and values.
        Map<String, Charset> charsets = Charset.availableCharsets();
        Map hashMap = new HashMap();
        Charset charset = null;
        for (Map.Entry<String, Charset> entry : charsets.entrySet()) {
            charset = ((Charset) entry.getValue()).equals(Charsets.UTF_8) ? (Charset) entry.getValue() : charset;
        }
        try {
            Scanner scanner = new Scanner(response.body().string());
            scanner.useDelimiter("&");
            while (scanner.hasNext()) {
                // Each &-separated pair must split into one or two parts: "a=1" gives a→"1", while
                // "b" and "b=" give b→null because split drops trailing empty strings. "=" (zero
                // parts) and "a=1=2" (three parts) throw IllegalArgumentException.
                String[] split = scanner.next().split("=");
                if (split.length == 0 || split.length > 2) {
                    throw new IllegalArgumentException("bad parameter");
                }
                hashMap.put(URLDecoder.decode(split[0], charset.name()), split.length == 2 ? URLDecoder.decode(split[1], charset.name()) : null);
            }
            return hashMap;
        } catch (IOException e) {
            throw new RuntimeException("Could not parse URLEncoded Response");
        }
    }

    private static Map<String, String> parseXml(Response response) {
        Map<String, String> hashMap = new HashMap();
        try {
            // The body is read fully into a string first, because an OkHttp body can be consumed
            // only once and the parser reads from a StringReader.
            String body = response.body().string();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Never resolve external entities of the server response
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(body));
            // Starting with a null element makes collectXmlFields walk from the document's
            // top-level nodes. Any failure in setup or parsing is printed and rethrown as
            // RuntimeException.
            collectXmlFields(null, documentBuilder.parse(inputSource), hashMap);
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Exception occurred while parsing XML response");
        }
    }

    /**
     * Flattens the XML tree into tag-name to text entries: only element nodes (type 1) that have
     * children are recorded, each with the concatenated text of all its descendants, and then
     * recursed into. For <token><access_token>abc</access_token></token> the map gets token→"abc"
     * and access_token→"abc". A repeated tag keeps the last value visited, and an empty element
     * such as <scope/> is skipped.
     */
    private static void collectXmlFields(Element element, Document document, Map<String, String> map) {
        NodeList childNodes;
        if (element == null) {
            childNodes = document.getChildNodes();
        } else {
            childNodes = element.getChildNodes();
        }
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == (short) 1) {
                Element childElement = (Element) childNodes.item(i);
                if (childElement.hasChildNodes()) {
                    map.put(childElement.getTagName(), childElement.getTextContent());
                    collectXmlFields(childElement, null, map);
                }
            }
        }
    }

    private static String basicAuthHeader(String username, String password) {
        // Encodes "username:password" with the platform default charset and Base64 flag 2
        // (NO_WRAP), so the header has no line breaks. For user "a" and password "b" the result is
        // "Basic YTpi".
        byte[] encoded = Base64.encode((username + ":" + password).getBytes(), 2);
        return "Basic " + new String(encoded);
    }

    /**
     * Null, empty and whitespace-only strings count as blank, so a value of "  " leaves an
     * optional field out of the form.
     */
    private static boolean isNotBlank(String value) {
        return (value == null || value.trim().isEmpty()) ? false : true;
    }
}
