/*
 * Runs the validation sheet. On start it previews the barcode or the rotated photo, and it exits
 * when neither was handed on. On send it asks the advice server and chooses a view from the
 * answer. On request it sends feedback. The photo comes from ScannedImage, which the scan
 * presenter fills. Answers are observed with the view's lifecycle owner, so callbacks end with the
 * sheet.
 */
package nl.dalsatra.android.ecoscan.core.presentation.scan.validation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import javax.inject.Inject
import nl.dalsatra.android.core.extensions.Result
import nl.dalsatra.android.ecoscan.core.domain.scan.AdviceClient
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScannedImage
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality

class ScanValidationPresenter @Inject constructor(
    private val view: ScanValidationContract.View,
    private val navigator: ScanValidationContract.Navigator,
    private val adviceClient: AdviceClient
) : ScanValidationContract.Presenter {

    /** The photo under validation; a barcode validation has none. */
    private val image: ByteArray?
        get() = ScannedImage.image.takeIf { this.view.functionality == Functionality.OBJECTS }

    override fun onImproveAdviceClicked(send: Boolean, email: String, message: String) {
        if (!send) return
        // The LiveData first holds LOADING, which is skipped. Only SUCCESS counts as sent, and any
        // ERROR reports false.
        this.adviceClient.sendFeedback(email, message, this.view.barcode, this.image).observe(this.view.getLifecycleOwner()) {
            if (it.status != Result.Status.LOADING) this.view.showResultImproveAdvice(it.status == Result.Status.SUCCESS)
        }
    }

    override fun onInfoClicked() {
        this.view.showImproveAdviceFeedback()
    }

    override fun onSendClicked() {
        this.view.showLoading()
        val isBarcode = this.view.functionality == Functionality.BARCODE
        val answer = if (isBarcode) {
            // A barcode view without a barcode sends an empty string.
            this.adviceClient.barcodeAdvice(this.view.barcode.orEmpty(), this.view.barcodeFormat)
        } else {
            // With no photo, an empty array is sent.
            this.adviceClient.imageAdvice(this.image ?: ByteArray(0), this.view.barcode, this.view.recognitionType)
        }
        answer.observe(this.view.getLifecycleOwner()) { result ->
            val advice = result.data
            // Order matters because an ERROR has null data. A 429 refusal shows the not-allowed
            // view before the null-data check could show a plain error, and any other ERROR shows
            // its code and message, both possibly null.
            when {
                result.status == Result.Status.LOADING -> Unit
                result.code == HTTP_TOO_MANY_REQUESTS -> this.view.showNotAllowedView()
                advice == null -> this.view.showError(result.code, result.message)
                advice.wasteCategories.isNotEmpty() -> this.view.showResults(advice)
                // No categories: the server doesn't know the barcode, or recognised nothing in the photo.
                isBarcode -> this.view.showBarcodeFeedback(advice)
                else -> this.view.showEmptyView()
            }
        }
    }

    override fun startPresenting() {
        val barcode = this.view.barcode
        val image = this.image
        when {
            // A barcode sheet without a barcode falls through. The image getter is null outside
            // OBJECTS, so such a sheet exits.
            this.view.functionality == Functionality.BARCODE && barcode != null -> this.view.showPreviewBarcode(barcode)
            image != null -> {
                val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                // The photo is rotated by the rotation saved with it; for example, 90 turns an 800
                // by 600 bitmap into 600 by 800, filtered.
                val matrix = Matrix().apply { this.postRotate(ScannedImage.rotation.toFloat()) }
                this.view.showPreviewObjects(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
            }
            // Nothing was handed on to validate.
            else -> this.navigator.exit()
        }
    }

    override fun stopPresenting() {
        // Answers are observed with the view's lifecycle, so nothing is left running to stop.
    }

    private companion object {
        /** The server's answer once the day's image tries are used up. */
        const val HTTP_TOO_MANY_REQUESTS = 429
    }
}
