/*
 * Chooses a camera preview size from the sizes the camera reports, picking the one closest to a
 * target resolution and falling back to the camera's current preview size.
 */
package com.peltero.libfaceapi.utils;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public final class CameraPreviewUtils {

    private static final String TAG = CameraPreviewUtils.class.getSimpleName();

    private static final int MIN_PREVIEW_PIXELS = 480 * 640;
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    private static final int desiredWidth = 640;
    private static final int desiredHeight = 480;

    public static Point getBestPreview(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        }
         List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
        Camera.Size previewSize = null;
        int bestGap = Integer.MAX_VALUE;
        // pick the supported size closest to the requested resolution
        for (Camera.Size supportedSize : supportedPreviewSizes) {
            // The gap is the summed width and height difference. For a 720x1280 target, 640x480
            // scores 80+800=880 and 1280x720 scores 560+560=1120, so 640x480 wins. Because the
            // test is a strict <, the earliest size is kept on ties.
            int gap = Math.abs(supportedSize.width - screenResolution.x) + Math.abs(supportedSize.height - screenResolution.y);
            if (gap < bestGap) {
                previewSize = supportedSize;
                bestGap = gap;
            }
        }
        // This is null only when the supported list was empty; in that case the current preview
        // size is returned, just as for a null list.
        if (previewSize != null) {
            return new Point(previewSize.width, previewSize.height);
        }
        Camera.Size defaultSize = parameters.getPreviewSize();
        return new Point(defaultSize.width, defaultSize.height);
    }
}
