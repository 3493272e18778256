/*
 * Declares the contract each screen follows: lifecycle-named callbacks, state saved to and
 * restored from a Bundle, attaching a BaseActivity, and a back-press hook that answers with a
 * boolean. ScreenType names each kind of screen. It pairs each one with an integer controller key
 * from ControllerKeys and a flag telling whether it sits in a drawer. Several types share one key.
 * ControllerKeys holds the fourteen keys and hands out copies of the full list.
 */
package com.talrerel.osmose.android.ui.screen;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.BaseActivity;

public interface ScreenFragment {

    void onStart();

    void restoreState(Bundle savedInstanceState);

    void attachActivity(BaseActivity activity);

    void onStop();

    void saveState(Bundle outState);

    void onResume();

    void onPause();

    void onDestroy();

    boolean handleBackPress();

    /**
     * Types and keys are not one-to-one: the seven CATALOG types all return key 4, the five
     * DATASHEET types key 8 and the three RECAP types key 9, so code that needs the exact screen
     * must compare the type. Only the six types whose names end in IN_DRAWER report isInDrawer
     * true.
     */
    enum ScreenType {
        BARCODES(ControllerKeys.barcodesKey, false),
        BOOKMARKS_IN_ACTIVITY(ControllerKeys.bookmarksKey, false),
        BOOKMARKS_IN_DRAWER(ControllerKeys.bookmarksKey, true),
        CART_IN_ACTIVITY(ControllerKeys.cartKey, false),
        CATALOG_IN_ACTIVITY(ControllerKeys.catalogKey, false),
        CATALOG_IN_DRAWER(ControllerKeys.catalogKey, true),
        CATALOG_SEARCH_IN_DRAWER(ControllerKeys.catalogKey, true),
        CATALOG_IN_HOME_PRIMARY(ControllerKeys.catalogKey, false),
        CATALOG_IN_HOME_SECONDARY(ControllerKeys.catalogKey, false),
        CATALOG_IN_VISUALIZATION(ControllerKeys.catalogKey, false),
        CATALOG_REPLACEMENT_IN_VISUALIZATION(ControllerKeys.catalogKey, false),
        CHOOSER_ACCESSORIES(ControllerKeys.chooserAccessoriesKey, false),
        CHOOSER_SHADES(ControllerKeys.chooserShadesKey, false),
        DATASHEET_IN_ACTIVITY(ControllerKeys.datasheetKey, false),
        DATASHEET_IN_DRAWER(ControllerKeys.datasheetKey, true),
        DATASHEET_SEARCH_IN_DRAWER(ControllerKeys.datasheetKey, true),
        DATASHEET_IN_VISUALIZATION(ControllerKeys.datasheetKey, false),
        DATASHEET_REPLACEMENT_IN_VISUALIZATION(ControllerKeys.datasheetKey, false),
        CHOOSER_THEMES(ControllerKeys.chooserThemesKey, false),
        RECAP_CART(ControllerKeys.recapKey, false),
        RECAP_ONLY(ControllerKeys.recapKey, false),
        RECAP_SEND(ControllerKeys.recapKey, false),
        HOME(ControllerKeys.homeKey, false),
        PROJECTS_IN_ACTIVITY(ControllerKeys.projectsKey, false),
        PROJECTS_IN_DRAWER(ControllerKeys.projectsKey, true),
        SENDER_IN_ACTIVITY(ControllerKeys.senderKey, false),
        SETTINGS_IN_ACTIVITY(ControllerKeys.settingsKey, false),
        SETTINGS_IN_VISUALIZATION(ControllerKeys.settingsKey, false),
        VISUALIZATION(ControllerKeys.visualizationKey, false);

        private final int controllerKey;
        private final boolean isInDrawer;

        ScreenType(final int controllerKey, final boolean isInDrawer) {
            this.controllerKey = controllerKey;
            this.isInDrawer = isInDrawer;
        }

        /**
         * Returns the ControllerKeys value given at declaration, for example 4 for
         * CATALOG_IN_DRAWER or 14 for VISUALIZATION.
         */
        public final int key() {
            return controllerKey;
        }

        public final boolean isInDrawer() {
            return isInDrawer;
        }
    }

    // Integer keys of the controllers handling each screen type.
    final class ControllerKeys {
        /**
         * The values run from 1 to 14 with no gaps or repeats, and a new key must also be added to
         * allKeys to be listed by getAllKeys.
         */
        public static final int barcodesKey = 1;
        public static final int bookmarksKey = 2;
        public static final int cartKey = 3;
        public static final int catalogKey = 4;
        public static final int chooserAccessoriesKey = 5;
        public static final int chooserShadesKey = 6;
        public static final int chooserThemesKey = 7;
        public static final int datasheetKey = 8;
        public static final int recapKey = 9;
        public static final int homeKey = 10;
        public static final int projectsKey = 11;
        public static final int senderKey = 12;
        public static final int settingsKey = 13;
        public static final int visualizationKey = 14;
        /**
         * Lists every key once, in declaration order.
         */
        private static final int[] allKeys = new int[] {
            barcodesKey, bookmarksKey, cartKey, catalogKey, chooserAccessoriesKey, chooserShadesKey,
            chooserThemesKey, datasheetKey, recapKey, homeKey, projectsKey, senderKey,
            settingsKey, visualizationKey,
        };

        /**
         * Returns a copy, so a caller that changes the array leaves allKeys intact for later
         * calls.
         */
        public static int[] getAllKeys() {
            return allKeys.clone();
        }

        protected ControllerKeys() {
        }
    }
}
