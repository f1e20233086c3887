/*
 * Polls the camera device on the main thread's handler about every 200 ms. Each frame is decoded
 * and shown in this view. While barcode scanning is enabled, the frame is also passed through
 * ZXing, and a found code is reported to the ResultListener. Polling runs from startCamera until
 * stopCamera, and frames are skipped while the owner's lifecycle is below STARTED. takePhoto posts
 * one capture to the same handler and reports the bytes with the device orientation, or the
 * IOException.
 */
package nl.dalsatra.android.ecoscan.core.ui.camera

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.IOException
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import stubs.camera.CameraDevice

/** Shows what the camera sees, takes photos, and reads barcodes while barcode scanning is enabled. */
class CameraView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface ResultListener {
        fun handleError(ex: Exception)
        fun handleImage(data: ByteArray, orientation: Int)
        fun handleResult(barcode: String, barcodeFormat: BarcodeFormat)
    }

    private val device = CameraDevice()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks find and cancel a pending frame.
     */
    private val frameTask = Runnable { this.readFrame() }
    private val reader = MultiFormatReader()
    private var barcodeScanEnabled = false
    private var listener: ResultListener? = null
    private var owner: LifecycleOwner? = null

    fun disableBarcodeScan() {
        this.barcodeScanEnabled = false
    }

    fun enableBarcodeScan() {
        this.barcodeScanEnabled = true
    }

    fun setResultListener(listener: ResultListener) {
        this.listener = listener
    }

    fun startCamera(owner: LifecycleOwner) {
        this.owner = owner
        // Removing first keeps repeated starts from running two polling loops.
        this.handler.removeCallbacks(this.frameTask)
        this.handler.post(this.frameTask)
    }

    fun stopCamera() {
        this.owner = null
        this.handler.removeCallbacks(this.frameTask)
    }

    fun takePhoto() {
        this.handler.post {
            try {
                val photo = this.device.capture()
                this.listener?.handleImage(photo, this.device.orientation)
            } catch (ex: IOException) {
                this.listener?.handleError(ex)
            }
        }
    }

    private fun readFrame() {
        // Rescheduling before any check keeps the loop alive through skipped or failed frames, so
        // only stopCamera ends it.
        this.handler.postDelayed(this.frameTask, 200)
        // Frames are only shown and read while the screen that started the camera is visible.
        if (this.owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return
        val frame = try { this.device.capture() } catch (ex: IOException) { return }
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return
        this.setImageBitmap(bitmap)
        if (!this.barcodeScanEnabled) return
        // getPixels fills ARGB ints row by row with a stride of the bitmap width, the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // ReaderException means no code in this frame. A code left in view is read again on each
        // frame and reported each time until scanning is disabled or the camera stops.
        val decoded = try { this.reader.decodeWithState(image) } catch (ex: ReaderException) { return }
        // Formats other than the four known ones arrive as UNKNOWN.
        this.listener?.handleResult(decoded.text, BarcodeFormat.findItemBySystemName(decoded.barcodeFormat.name))
    }
}
