package com.ralnevan.global.android.image;

/**
 * The size that a loaded image needs: its largest width and height in pixels, where 0 sets no limit
 * (new ImageOptions(128, 0) is for an image shown at most 128 pixels wide).
 */
public class ImageOptions {
    private final int maxWidth;
    private final int maxHeight;

    public ImageOptions(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
