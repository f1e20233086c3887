package nl.dalsatra.android.ecoscan.core.domain.scan.model

import android.graphics.Rect

data class ObjectDetectionInfo(val objects: List<DetectedObject>) {
    /** Bounds in the pixel coordinates of the analysed bitmap. */
    data class DetectedObject(val bounds: Rect)
}
