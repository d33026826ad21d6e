/*
 * Holds the duration, size in pixels and first frame read from a picked video; when it cannot be
 * read these are zero and null.
 */
package com.example.caiyi.ui.publish;

import android.graphics.Bitmap;

public class VideoMeta {
    public final long durationMs;
    public final int width;
    public final int height;
    public final Bitmap firstFrame;

    public VideoMeta(long durationMs, int width, int height, Bitmap firstFrame) {
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
        this.firstFrame = firstFrame;
    }
}
