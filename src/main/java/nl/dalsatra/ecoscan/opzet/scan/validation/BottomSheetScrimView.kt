/*
 * An image view that shows a thumbnail and shifts it vertically by the given translation in one
 * call.
 */
package nl.dalsatra.ecoscan.opzet.scan.validation

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class BottomSheetScrimView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun updateWithThumbnailTranslate(thumbnail: Bitmap, translate: Float) {
        this.setImageBitmap(thumbnail)
        this.translationY = translate
    }
}
