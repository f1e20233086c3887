/*
 * Runs the ObjectDetector on a bitmap inside resultOf, off the main thread, and wraps each Rect it
 * returns as a DetectedObject; any exception ends in an ERROR.
 */
package nl.dalsatra.android.ecoscan.core.domain.scan

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import javax.inject.Inject
import nl.dalsatra.android.core.extensions.Result
import nl.dalsatra.android.core.extensions.resultOf
import nl.dalsatra.android.ecoscan.core.domain.scan.model.ObjectDetectionInfo
import stubs.detector.ObjectDetector

class DetectObjects @Inject constructor() {

    private val detector = ObjectDetector()

    operator fun invoke(bitmap: Bitmap): LiveData<Result<ObjectDetectionInfo>> = resultOf {
        ObjectDetectionInfo(this.detector.process(bitmap).map { ObjectDetectionInfo.DetectedObject(it) })
    }
}
