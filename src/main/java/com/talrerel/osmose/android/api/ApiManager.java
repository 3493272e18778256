package com.talrerel.osmose.android.api;

import android.content.Context;

import com.google.common.base.Strings;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.auth.OAuthRequest;
import com.talrerel.osmose.android.api.auth.OAuthTokenClient;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;

import io.reactivex.Single;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point of the server API: the base URL (the api_base_url setting), the path of each API
 * type (api/{name}, with /diff and /removed for the incremental sync), the overrides that the
 * endpoint list (JSONS) gives for the cached mode, and the session token of DIRECT calls.
 */
public final class ApiManager {
    private static final String SETTINGS_PATH = "api/settings";
    private static final String TOKEN_PATH = "oauth/token";

    private static final Session session = new Session();
    private static final Map<ApiType, String> endpoints = new EnumMap<>(ApiType.class);
    private static String baseUrl;
    private static String defaultLogin;
    private static String defaultPassword;

    private ApiManager() {
    }

    public static void init(Context context) {
        defaultLogin = context.getString(R.string.default_login);
        defaultPassword = context.getString(R.string.default_password);
        resetEndpoints(context);
    }

    /**
     * DIRECT calls go through a client adding the session token, signing in first when the session
     * has none; CACHED calls fetch plain files.
     */
    public static Single<ApiService> getService(ConnectionMode mode) {
        return Single.fromCallable(() -> {
            if (mode == ConnectionMode.DIRECT) {
                signIn();
            }
            return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mode == ConnectionMode.DIRECT ? TalrerelApplication.createClient(session.token) : TalrerelApplication.defaultClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
        });
    }

    /**
     * Signs in at the token endpoint with the built-in credentials (when both are given), else the
     * saved ones, then saves them and keeps the token. A refusal throws AuthException.
     */
    private static synchronized void signIn() throws Exception {
        if (session.token != null) {
            return;
        }
        final boolean builtIn = !defaultLogin.isEmpty() && !defaultPassword.isEmpty();
        final String login = builtIn ? defaultLogin : Strings.nullToEmpty(AppSettings.getLogin().orNull());
        final String password = builtIn ? defaultPassword : Strings.nullToEmpty(AppSettings.getPassword().orNull());
        final String token = OAuthTokenClient.requestAccessToken(
            new OAuthRequest(baseUrl + TOKEN_PATH, null, null, null, "password", login, password)).accessToken;
        AppSettings.saveCredentials(login, password);
        session.token = token;
    }

    public static String getName(ApiType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /** The endpoint list's URL for the type when one was given, else its path under the base URL. */
    public static String getDefaultPath(ApiType type) {
        synchronized (endpoints) {
            String endpoint = endpoints.get(type);
            return endpoint != null ? endpoint : "api/" + getName(type);
        }
    }

    public static String getDiffPath(ApiType type) {
        return "api/" + getName(type) + "/diff";
    }

    public static String getRemovePath(ApiType type) {
        return "api/" + getName(type) + "/removed";
    }

    public static void resetEndpoints(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
        synchronized (endpoints) {
            endpoints.clear();
        }
    }

    public static void updateEndpoints(Context context, Map<ApiType, String> typeEndpoints) {
        synchronized (endpoints) {
            endpoints.putAll(typeEndpoints);
        }
    }

    public static Session getSession() {
        return session;
    }

    public static Single<Map> fetchSettings(ConnectionMode mode) {
        return getService(mode).flatMap(service ->
            Single.fromPublisher(service.object(SETTINGS_PATH, TalrerelApplication.getApplicationId())));
    }

    public enum ConnectionMode { DIRECT, CACHED }

    /** The server's APIs: the sync stages, which the endpoint list must all name, then the others. */
    public enum ApiType {
        ACCESSORIES, ASSEMBLY_CONFIGURATIONS, ASSEMBLY_LINKS, ASSEMBLY_LOCATIONS, ASSEMBLY_LOCATION_LINKS,
        ASSEMBLY_THEMES, ASSEMBLY_THEME_LINKS, CATALOGS, CATEGORIES, CATEGORY_CAPTURES_LINKS, COLLECTIONS,
        COMMENTS, COMPANIES, DOCUMENTS, DRESSING_SHADE_LINKS, DRESSING_CONFIGURATION,
        ECOLIX_CONFIGURATION_MATCHING, ECOLIX_OPTIONS, FURNITURES, FURNITURE_VARIANTS, FURNITURE_VARIANT_LINKS,
        HOMEPAGES, OPTIONS, OPTION_ITEM, POIS, PPOIS, PRICE_CONFIGURATION, PRICE_CONFIGURATION_LINK,
        SERVER_CAPTURES, SHADES, STRUCTURES, TAGS, TAG_LINKS, THEMES, THEME_LINKS, TRENDS, VERSION, ZONES,
        ZONE_LINKS,
        JSONS, TIME, SECURITY, CART_CONNECTOR;

        public static int requiredApisCount() {
            return JSONS.ordinal();
        }

        /** The type of an endpoint name, or null for a name the app does not know. */
        public static ApiType from(String endpointName) {
            for (ApiType type : values()) {
                if (getName(type).equals(endpointName)) return type;
            }
            return null;
        }

        /** Whether the API answers an array of objects (else one object). */
        public boolean isList() {
            return this != VERSION && this != TIME && this != SECURITY && this != CART_CONNECTOR;
        }
    }

    /** The signed-in session: its token goes with every DIRECT call. */
    public static final class Session {
        public String token;
    }
}
