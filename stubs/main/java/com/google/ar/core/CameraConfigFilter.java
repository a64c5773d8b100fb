/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

public class CameraConfigFilter {
    public CameraConfigFilter(Session session) { }

    public CameraConfigFilter setFacingDirection(CameraConfig.FacingDirection direction) { return this; }
}
