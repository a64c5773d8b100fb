/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

/** A rigid pose: translation and unit quaternion (x, y, z, w), camera axes x right, y up, -z forward. */
public class Pose {
    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    /** Column-major 4x4 matrix of this pose into dest[offset..offset+15]. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] m = {
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
            t[0], t[1], t[2], 1,
        };
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
