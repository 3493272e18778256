package com.talrerel.osmose.core.database;

import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;

/**
 * The settings the server's version row gives the app.
 */
public final class VersionUtils {

    public static final VersionUtils instance = new VersionUtils();

    public final VersionSettings settings = new VersionSettings();

    private VersionUtils() {
    }

    public static final class VersionSettings {

        /** The stored version row's settings; all off when there is none. */
        public Settings current() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                final boolean present = row.moveToNext();
                // Columns of the version table: displayed_marker_url 1, marker_url 2,
                // display_advanced_settings 4, display_cart 5, display_poic 7, display_poii 8,
                // projects 10, display_web_link_in_3d 12, ar_on_room 14, multimeuble 16,
                // enable_physics 18, enable_poi_hiding 19, pro_app 20, allow_user_captures 21.
                return new Settings(present && row.getBoolean(5), new Features(
                        present && row.getBoolean(21), present && row.getBoolean(10),
                        present && row.getBoolean(18), present && row.getBoolean(16),
                        present && row.getBoolean(19), present && row.getBoolean(12),
                        present && row.getBoolean(7), present && row.getBoolean(8),
                        present && row.getBoolean(4), present && row.getBoolean(20)),
                        present && row.getBoolean(14), present ? row.getString(2) : null,
                        present ? row.getString(1) : null);
            } finally {
                row.close();
            }
        }

        /** The catalog starts from the main categories (display_main_categories, column 6). */
        public boolean useMainCategories() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                return row.moveToNext() && row.getBoolean(6);
            } finally {
                row.close();
            }
        }

        /** What the version row says of the home page: video_url 3, display_primary_button 9, display_secondary_button 11. */
        public HomePageSettings homePage() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                final boolean present = row.moveToNext();
                return new HomePageSettings(present && row.getString(3) != null ? row.getString(3) : "",
                        present && row.getBoolean(9), present && row.getBoolean(11));
            } finally {
                row.close();
            }
        }

        /** Whether the server sent a version this app reads: only those are stored. */
        public boolean isAllowed() {
            final QueryResult row = CacheContext.getInstance().catalogDatabase.dimensionDao().selectAll();
            try {
                return row.moveToNext();
            } finally {
                row.close();
            }
        }
    }

    public static final class Settings {
        public final boolean enableMultimeuble;
        /** AR is offered on a project's room too. */
        public final boolean enableArOnRooms;
        /** The AR marker to print, and the address shown for it. */
        public final String markerUrl;
        public final String displayedMarkerUrl;
        private final boolean displayCart;
        private final Features features;

        Settings(boolean displayCart, Features features, boolean enableArOnRooms, String markerUrl,
                 String displayedMarkerUrl) {
            this.enableMultimeuble = features.enableMultimeuble;
            this.displayCart = displayCart;
            this.features = features;
            this.enableArOnRooms = enableArOnRooms;
            this.markerUrl = markerUrl;
            this.displayedMarkerUrl = displayedMarkerUrl;
        }

        public boolean hasCart() {
            return displayCart;
        }

        public Features features() {
            return features;
        }
    }

    /** The features the server's version row turns on. */
    public static final class Features {
        public final boolean enableUserCaptures;
        public final boolean displayProjects;
        public final boolean enablePhysics;
        public final boolean enableMultimeuble;
        public final boolean enablePoiHiding;
        /** The configurator's web, points of interest and advanced settings buttons. */
        public final boolean displayWebLinkIn3d;
        public final boolean displayPoic;
        public final boolean displayPoii;
        public final boolean displayAdvancedSettings;
        /** The professional app: the settings offer the catalogs' price coefficients. */
        public final boolean enableProApp;

        Features(boolean enableUserCaptures, boolean displayProjects, boolean enablePhysics,
                 boolean enableMultimeuble, boolean enablePoiHiding, boolean displayWebLinkIn3d,
                 boolean displayPoic, boolean displayPoii, boolean displayAdvancedSettings, boolean enableProApp) {
            this.enableProApp = enableProApp;
            this.displayWebLinkIn3d = displayWebLinkIn3d;
            this.displayPoic = displayPoic;
            this.displayPoii = displayPoii;
            this.displayAdvancedSettings = displayAdvancedSettings;
            this.enableUserCaptures = enableUserCaptures;
            this.displayProjects = displayProjects;
            this.enablePhysics = enablePhysics;
            this.enableMultimeuble = enableMultimeuble;
            this.enablePoiHiding = enablePoiHiding;
        }
    }

    /** The home page's help video and navigation buttons. */
    public static final class HomePageSettings {
        public final String videoUrl;
        public final boolean displayPrimaryButton;
        public final boolean displaySecondaryButton;

        HomePageSettings(String videoUrl, boolean displayPrimaryButton, boolean displaySecondaryButton) {
            this.videoUrl = videoUrl;
            this.displayPrimaryButton = displayPrimaryButton;
            this.displaySecondaryButton = displaySecondaryButton;
        }
    }
}
