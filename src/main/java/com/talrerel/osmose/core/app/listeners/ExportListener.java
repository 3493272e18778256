package com.talrerel.osmose.core.app.listeners;

/**
 * Registers an object for screenshotator exports; it declares no callback of its own.
 */
public interface ExportListener {
}
