package nl.dalsatra.ecoscan.opzet.scan.validation

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Shows the captured photo as a thumbnail in the sheet, shifted down by the given translation. */
class BottomSheetScrimView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun updateWithThumbnailTranslate(thumbnail: Bitmap, translate: Float) {
        this.setImageBitmap(thumbnail)
        this.translationY = translate
    }
}
