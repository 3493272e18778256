package com.talrerel.osmose.core.controller.ui.configurator.state;

/**
 * Keys of the configurator's state maps: the extras it is opened with (opening mode, opening
 * action, state to load) and what it saves to be restored (dialogs, screenshot file, toolbox,
 * the exposure correction's pending state).
 */
public enum StateKey {
    OPENING_MODE,
    HAS_OPENING_ACTION,
    STATE_TO_LOAD,
    DIALOG_CLOSE_ON_RESTART,
    DIALOG_OPENED,
    SCREENSHOT_FILE,
    UI_MULTISELECTION_ENABLED,
    UI_POIC_ENABLED,
    UI_POII_ENABLED,
    UI_TOOLBOX,
    UI_POI,
    EXPOSURE_TEMP_FILE,
    EXPOSURE_RESET_CAPTURE,
    EXPOSURE_CAPTURE
}
