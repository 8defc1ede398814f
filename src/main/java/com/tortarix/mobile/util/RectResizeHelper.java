package com.tortarix.mobile.util;

import android.hardware.Camera;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortarix.mobile.audiorecord.ViewRect;

import java.util.List;

/**
 * Sizes for the capture screen: the camera's preview and picture sizes chosen for the screen, and
 * control frames given on a 1080 x 1920 portrait layout, scaled to the current frame.
 */
public class RectResizeHelper {

    public static final float LAYOUT_WIDTH = 1080.0f;
    public static final float LAYOUT_HEIGHT = 1920.0f;

    /**
     * The largest supported preview size that fits the screen, compared long side to long side
     * (the preview is shown turned by 90 degrees). If none fits, the smallest. Null when the
     * camera lists no preview sizes.
     */
    public static Camera.Size getBestPreviewSize(Camera camera, int screenWidth, int screenHeight) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        int screenLong = Math.max(screenWidth, screenHeight);
        int screenShort = Math.min(screenWidth, screenHeight);
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = s;
            }
            boolean fits = Math.max(s.width, s.height) <= screenLong && Math.min(s.width, s.height) <= screenShort;
            if (fits && (best == null || area > best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * The preview's frame: as wide as the screen and as tall as the turned preview's shape asks,
     * or as tall as the screen and narrower when that would not fit.
     */
    public static ViewRect getBestPreviewFrameSize(Camera.Size previewSize, int screenWidth, int screenHeight) {
        int longSide = Math.max(previewSize.width, previewSize.height);
        int shortSide = Math.min(previewSize.width, previewSize.height);
        float height = (float) screenWidth * longSide / shortSide;
        if (height <= screenHeight) {
            return new ViewRect(screenWidth, height);
        }
        return new ViewRect((float) screenHeight * shortSide / longSide, screenHeight);
    }

    /**
     * The size whose short side is nearest fitSize (the first on a tie); null for no sizes.
     */
    public static Camera.Size getBestPictureSize(List<Camera.Size> sizes, int fitSize) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size s : sizes) {
            if (best == null || Math.abs(Math.min(s.width, s.height) - fitSize)
                    < Math.abs(Math.min(best.width, best.height) - fitSize)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * A frame at (x, y) of width x height on the layout, all scaled by the current width.
     */
    public static ViewGroup.LayoutParams calculateFrameByCurrentWidth(int x, int y, int width, int height, int currentWidth) {
        float s = scaleWidth(currentWidth);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * s), (int) (height * s),
                Gravity.TOP | Gravity.LEFT);
        lp.setMargins((int) (x * s), (int) (y * s), 0, 0);
        return lp;
    }

    /**
     * A frame of width x height on the layout (scaled by the current width), centred across and
     * bottom pixels above the bottom edge (scaled by the current height).
     */
    public static ViewGroup.LayoutParams calculateHorizontalCenterByCurrent(int bottom, int width, int height,
                                                                            int currentWidth, int currentHeight) {
        float s = scaleWidth(currentWidth);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * s), (int) (height * s),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (bottom * scaleHeight(currentHeight));
        return lp;
    }

    public static float scaleWidth(int currentWidth) {
        return currentWidth / LAYOUT_WIDTH;
    }

    public static float scaleHeight(int currentHeight) {
        return currentHeight / LAYOUT_HEIGHT;
    }
}
