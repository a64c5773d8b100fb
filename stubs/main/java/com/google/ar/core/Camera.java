/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

public class Camera {
    private final CameraFeed feed;

    Camera(CameraFeed feed) { this.feed = feed; }

    public TrackingState getTrackingState() { return feed != null ? TrackingState.TRACKING : TrackingState.PAUSED; }

    public Pose getPose() {
        return feed != null ? feed.pose : new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});
    }

    public CameraIntrinsics getImageIntrinsics() {
        return feed != null ? feed.intrinsics : new CameraIntrinsics(500, 500, 320, 240, 640, 480);
    }
}
