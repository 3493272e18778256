/*
 * Empty abstract base for detection results; it declares no members.
 */
package com.talrerel.corners.result;

public abstract class DetectionResultBase {
}
