/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    public enum FacingDirection { BACK }

    private final Size imageSize;

    CameraConfig(Size imageSize) { this.imageSize = imageSize; }

    public Size getImageSize() { return imageSize; }

    public String getCameraId() { return "0"; }
}
