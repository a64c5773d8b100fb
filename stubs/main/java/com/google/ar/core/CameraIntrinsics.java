/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

/** Pinhole intrinsics in pixels of an image of the given dimensions. */
public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;
    private final int[] imageDimensions;

    public CameraIntrinsics(float fx, float fy, float cx, float cy, int width, int height) {
        focalLength = new float[] {fx, fy};
        principalPoint = new float[] {cx, cy};
        imageDimensions = new int[] {width, height};
    }

    public float[] getFocalLength() { return focalLength.clone(); }
    public float[] getPrincipalPoint() { return principalPoint.clone(); }
    public int[] getImageDimensions() { return imageDimensions.clone(); }
}
