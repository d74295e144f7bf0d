/*
 * Builder checks the buffer, its size and its format before storing them in a new Frame, and build
 * refuses a frame without image data.
 */
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for com.google.android.gms.vision.Frame (play-services-vision, not served by the
 * registry here): one camera image, given as a YUV buffer (NV16, NV21 or YV12, whose first
 * width * height bytes are the luminance plane), with its metadata.
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The luminance plane, one byte a pixel, row by row. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    /**
     * In this stub only width and height can be read back; the library's Metadata also has getters
     * for id, timestamp, rotation and format.
     */
    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format = -1;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null)
                throw new IllegalArgumentException("Null image data supplied.");
            if (data.capacity() < width * height)
                throw new IllegalArgumentException("Invalid image data size.");
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12)
                throw new IllegalArgumentException("Unsupported image format: " + format);
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.data == null)
                throw new IllegalStateException("Missing image data.  Call setImageData to specify the image");
            return frame;
        }
    }
}
