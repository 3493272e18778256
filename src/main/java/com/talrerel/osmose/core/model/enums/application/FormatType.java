package com.talrerel.osmose.core.model.enums.application;

/** How ModelApp.formatText styles a text: on screen or in an e-mail. */
public enum FormatType {
    BOLD, BOLD_EMAIL, ITALIC, ITALIC_EMAIL
}
