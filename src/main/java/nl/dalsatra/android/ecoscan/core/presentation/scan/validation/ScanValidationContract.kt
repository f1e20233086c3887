/*
 * Declares the validation sheet's roles. The View supplies what is validated, which is the barcode
 * and its format or a photo with a recognition type. It also supplies the lifecycle owner under
 * which answers are observed, and it offers one show method per outcome. The presenter maps advice
 * answers onto those outcomes.
 */
package nl.dalsatra.android.ecoscan.core.presentation.scan.validation

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner
import nl.dalsatra.android.ecoscan.core.domain.scan.model.AdviceResult
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality

interface ScanValidationContract {

    interface View {
        val barcode: String?
        val barcodeFormat: BarcodeFormat
        val functionality: Functionality
        /**
         * Sent unchanged with a photo as the request's recognitionType.
         */
        val recognitionType: String

        fun getLifecycleOwner(): LifecycleOwner
        fun showBarcodeFeedback(adviceResult: AdviceResult)
        fun showEmptyView()
        /**
         * errorCode is null when the failure carried no HTTP status, such as a failed connection.
         */
        fun showError(errorCode: Int?, message: String?)
        fun showImproveAdviceFeedback()
        fun showLoading()
        fun showMessage(message: String)
        fun showNotAllowedView()
        fun showPreviewBarcode(text: String)
        fun showPreviewObjects(bitmap: Bitmap)
        fun showResultImproveAdvice(result: Boolean)
        fun showResults(adviceResult: AdviceResult)
    }

    interface Navigator {
        fun exit()
    }

    interface Presenter {
        fun onImproveAdviceClicked(send: Boolean, email: String, message: String)
        fun onInfoClicked()
        fun onSendClicked()
        fun startPresenting()
        fun stopPresenting()
    }
}
