/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

/**
 * What the stand-in's camera sees, set by whoever runs it (a test): a luma image (row-major,
 * width x height), the camera's pose in the world and its intrinsics. While it is set, frames
 * track with that pose; while it is not, tracking is paused.
 */
public final class CameraFeed {
    static volatile CameraFeed current;

    final byte[] luma;
    final int width;
    final int height;
    final Pose pose;
    final CameraIntrinsics intrinsics;

    private CameraFeed(byte[] luma, int width, int height, Pose pose, CameraIntrinsics intrinsics) {
        this.luma = luma; this.width = width; this.height = height;
        this.pose = pose; this.intrinsics = intrinsics;
    }

    public static void set(byte[] luma, int width, int height, Pose pose, CameraIntrinsics intrinsics) {
        if (luma.length < width * height) throw new IllegalArgumentException("luma smaller than width x height");
        current = new CameraFeed(luma.clone(), width, height, pose, intrinsics);
    }

    public static void clear() { current = null; }
}
