/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

import android.content.Context;
import android.util.Size;
import java.util.Collections;
import java.util.List;

public class Session {
    private CameraConfig cameraConfig = new CameraConfig(new Size(640, 480));
    private boolean displayGeometryChanged;
    private long lastTimestamp;

    public Session(Context context) { }

    /** One back-facing config, of the fed image's size. */
    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        CameraFeed f = CameraFeed.current;
        return Collections.singletonList(f != null ? new CameraConfig(new Size(f.width, f.height)) : cameraConfig);
    }

    public CameraConfig getCameraConfig() { return cameraConfig; }
    public void setCameraConfig(CameraConfig config) { cameraConfig = config; }
    public void configure(Config config) { }
    public void resume() { }
    public void pause() { }
    public void close() { }
    public void setCameraTextureName(int textureId) { }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) { displayGeometryChanged = true; }

    /** The current camera feed as a frame; timestamp 0 while nothing is fed. */
    public Frame update() {
        CameraFeed f = CameraFeed.current;
        long ts = 0;
        if (f != null) ts = lastTimestamp = Math.max(lastTimestamp + 1, System.nanoTime());
        Frame frame = new Frame(f, ts, displayGeometryChanged);
        displayGeometryChanged = false;
        return frame;
    }
}
