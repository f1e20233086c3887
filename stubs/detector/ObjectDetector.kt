/*
 * Stand-in for the object detection model: one object, the bounds of the pixels whose colour differs
 * from the background, the top-left pixel.
 */
package stubs.detector

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.abs

class ObjectDetector(private val tolerance: Int = 48) {

    fun process(bitmap: Bitmap): List<Rect> {
        val width = bitmap.width
        val pixels = IntArray(width * bitmap.height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
        val background = pixels.firstOrNull() ?: return listOf()
        val bounds = Rect()
        pixels.forEachIndexed { index, pixel ->
            if (this.distance(pixel, background) > this.tolerance) {
                // Bounds grow to take in the pixel; right and bottom are exclusive.
                bounds.union(index % width, index / width, index % width + 1, index / width + 1)
            }
        }
        return if (bounds.isEmpty) listOf() else listOf(bounds)
    }

    private fun distance(a: Int, b: Int): Int =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
}
