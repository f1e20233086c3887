/*
 * Shows a bitmap, optionally zoomed to a crop rectangle and outlined, and cuts that rectangle out.
 * cropRect is in bitmap pixels. onDraw maps it through the image matrix into view coordinates.
 * With auto zoom it scales the canvas so the crop fills the view, centred, and draws the outline
 * in that same scaled space.
 */
package nl.dalsatra.android.ecoscan.core.ui.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

class CropImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var autoZoomEnabled = true
    private var bitmap: Bitmap? = null
    private val overlayPaint = Paint().apply { this.style = Paint.Style.STROKE; this.strokeWidth = 6F; this.color = Color.WHITE }

    /** In the pixel coordinates of the shown bitmap. */
    var cropRect: Rect? = null
        set(value) { field = value; this.invalidate() }

    var isShowCropOverlay: Boolean = false
        set(value) { field = value; this.invalidate() }

    override fun setImageBitmap(bm: Bitmap?) {
        // The bitmap is kept here for getCroppedImage.
        this.bitmap = bm
        super.setImageBitmap(bm)
    }

    fun setAutoZoomEnabled(enabled: Boolean) {
        this.autoZoomEnabled = enabled
        this.invalidate()
    }

    fun getCroppedImage(reqWidth: Int, reqHeight: Int): Bitmap? {
        val bitmap = this.bitmap ?: return null
        val rect = this.cropRect ?: return null
        // The rectangle must lie inside the bitmap, or createBitmap throws.
        val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
        // The crop is only ever shrunk. For example, a 600 by 300 crop into 300 by 300 gives a
        // scale of min(1, 0.5, 1) = 0.5, so 300 by 150; a crop smaller than the request comes back
        // unscaled.
        val scale = minOf(1F, reqWidth.toFloat() / rect.width(), reqHeight.toFloat() / rect.height())
        if (scale == 1F) return cropped
        // Sizes are rounded and kept at least 1, since createScaledBitmap rejects zero.
        val width = (rect.width() * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(cropped, width, (rect.height() * scale).roundToInt().coerceAtLeast(1), true)
    }

    override fun onDraw(canvas: Canvas) {
        val area = this.cropRect?.let { RectF(it) }
        // The crop area in view coordinates, where the image matrix has placed the bitmap.
        area?.let { this.imageMatrix.mapRect(it) }
        if (this.autoZoomEnabled && area != null) {
            val view = RectF(0F, 0F, this.width.toFloat(), this.height.toFloat())
            canvas.concat(Matrix().apply { this.setRectToRect(area, view, Matrix.ScaleToFit.CENTER) })
        }
        super.onDraw(canvas)
        // Drawn after the zoom, so the outline sits on the crop's edges as shown.
        if (this.isShowCropOverlay && area != null) canvas.drawRect(area, this.overlayPaint)
    }
}
