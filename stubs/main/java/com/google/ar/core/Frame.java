/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

import android.media.Image;
import java.nio.FloatBuffer;

public class Frame {
    private final CameraFeed feed;
    private final long timestamp;
    private final boolean displayGeometryChanged;

    Frame(CameraFeed feed, long timestamp, boolean displayGeometryChanged) {
        this.feed = feed; this.timestamp = timestamp; this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() { return new Camera(feed); }
    public long getTimestamp() { return timestamp; }
    public boolean hasDisplayGeometryChanged() { return displayGeometryChanged; }

    /** NDC (x, y) to texture (u, v) for a display at rotation 0: the only pair this app asks for. */
    public void transformCoordinates2d(Coordinates2d inType, FloatBuffer in, Coordinates2d outType, FloatBuffer out) {
        if (inType != Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES || outType != Coordinates2d.TEXTURE_NORMALIZED) {
            throw new IllegalArgumentException(inType + " -> " + outType);
        }
        while (in.remaining() >= 2) {
            float x = in.get(), y = in.get();
            out.put((x + 1) / 2).put((1 - y) / 2);
        }
    }

    /** The fed image as YUV_420_888 with neutral chroma. */
    public Image acquireCameraImage() {
        if (feed == null) throw new IllegalStateException("no camera image yet");
        return new FeedImage(feed, timestamp);
    }
}
