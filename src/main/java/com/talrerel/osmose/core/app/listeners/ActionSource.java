/*
 * Receives the configurator's user actions one at a time, each as a constant of ActionType. The
 * enum is the full set of actions a caller can pass to onAction.
 */
package com.talrerel.osmose.core.app.listeners;

/**
 * Receives the user actions of the configurator (toolbox buttons, menus, screenshotator tools).
 */
public interface ActionSource {

    /**
     * Called once per triggered action. The argument is one ActionType constant.
     */
    void onAction(ActionType action);

    /**
     * The actions a user can trigger.
     */
    enum ActionType {
        /**
         * Constants are in alphabetical order, and related actions share a prefix such as
         * DRAWING_, EXPOSURE_FIX_, SCREENSHOTATOR_ or WHITEPAGE_. A new action placed among its
         * kind keeps the groups together.
         */
        ADD_FURNITURE,
        ADD_TO_CART,
        CART,
        DIRECT_SEND,
        DIRECT_SEND_MAIL,
        DIRECT_SEND_QUOTE,
        DRAWING_BEGIN,
        DRAWING_CLEAR,
        DRAWING_REDO,
        DRAWING_UNDO,
        DRAWING_VALIDATE,
        EDIT_CAPTURE,
        EMPTY_CLICK,
        EXPOSURE_FIX_APPLY,
        EXPOSURE_FIX_CANCEL,
        EXPOSURE_FIX_RESET,
        EXPOSURE_FIX_VALIDATE,
        PHOTO,
        POIC,
        POII,
        PROJECT_CREATE,
        PROJECT_EDIT,
        PROJECT_TOP_CURRENT_SELECTION,
        PROJECT_TOP_LABEL,
        PROJECT_TOP_MULTISELECTION,
        PROJECT_TOP_PRICE,
        REMOVE_FURNITURE,
        REPLACE_FURNITURE,
        RESET,
        SCREENSHOTATOR_EXPORT_BLENDER,
        SCREENSHOTATOR_EXPORT_JSON,
        SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL,
        SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT,
        SCREENSHOTATOR_SCREENSHOTS_FURNITURES,
        SCREENSHOTATOR_SCREENSHOTS_THEMES,
        SCREENSHOTATOR_TOOLS_OPENING,
        SETTINGS,
        SWITCH_3D,
        THEMES,
        VERTICALITY_BEGIN,
        VERTICALITY_VALIDATE,
        WEB,
        WHITEPAGE_BEGIN,
        WHITEPAGE_CANCEL,
        WHITEPAGE_OPEN_CAMERA,
        WHITEPAGE_TAKE_PHOTO,
        WHITEPAGE_VALIDATE
    }
}
