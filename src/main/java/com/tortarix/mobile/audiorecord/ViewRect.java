package com.tortarix.mobile.audiorecord;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The size a preview view takes in its FrameLayout: the given width and height, at the top and
 * centred across.
 */
public class ViewRect {

    private float width;
    private float height;

    public ViewRect(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public ViewGroup.LayoutParams getFrameLayoutParams() {
        return new FrameLayout.LayoutParams((int) width, (int) height,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }
}
