/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A YUV_420_888 image of a CameraFeed: its luma, and chroma planes of 128 at half resolution. As
 * with a camera's image, its planes can't be read once it is closed.
 */
final class FeedImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;
    private volatile boolean closed;

    FeedImage(CameraFeed f, long timestamp) {
        width = f.width; height = f.height; this.timestamp = timestamp;
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[] chroma = new byte[cw * ch];
        Arrays.fill(chroma, (byte) 128);
        planes = new Plane[] {
            new FeedPlane(Arrays.copyOf(f.luma, width * height), width),
            new FeedPlane(chroma.clone(), cw),
            new FeedPlane(chroma, cw),
        };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { checkOpen(); return planes; }
    @Override public void close() { closed = true; }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Image is already closed");
    }

    private final class FeedPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FeedPlane(byte[] bytes, int rowStride) {
            buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes).flip();
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { checkOpen(); return rowStride; }
        @Override public int getPixelStride() { checkOpen(); return 1; }
        @Override public ByteBuffer getBuffer() { checkOpen(); return buffer; }
    }
}
