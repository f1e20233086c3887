/*
 * Declares the scan screen's three roles. The presenter receives clicks, permission answers and
 * lifecycle calls. It drives the camera and the scan mode through the View, and hands a read
 * barcode or a taken photo to the Navigator. The Navigator opens the matching validation or closes
 * the screen.
 */
package nl.dalsatra.android.ecoscan.core.presentation.scan

import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality

interface ScanContract {

    interface View {
        /**
         * Together with functionality, this is set again when validation hands back a barcode, and
         * it is kept while the camera resumes.
         */
        var barcode: String?
        var deepLinkUrl: String?
        var functionality: Functionality?

        fun captureImage()
        fun disableBarcodeScan()
        fun enableBarcodeScan()
        fun finishedLoading()
        fun hasCameraPermission(): Boolean
        fun hideAds()
        fun requestCameraPermission()
        /**
         * Restarts the camera after validation; the barcode is the one handed back, or null.
         */
        fun resumeCamera(barcode: String?)
        fun selectFunctionality(functionality: Functionality)
        fun setTotalCreditsToday(totalCredits: Int)
        fun showAds()
        fun showMessagePermissionDenied()
        fun showPushNotificationDialog()
        fun startCameraView()
        fun stopCameraView()
    }

    interface Navigator {
        fun close()
        fun openBarcodeValidation(barcode: String, barcodeFormat: BarcodeFormat)
        fun openImageValidation(barcode: String?)
    }

    interface Presenter {
        fun onCameraClicked()
        fun onPermissionDeniedClicked(permissionDeniedForever: Boolean)
        fun onPermissionDeniedInfoButtonClicked()
        fun onPermissionGrantedClicked()
        /**
         * Called when validation closes; a non-null barcode switches the screen to photographing
         * objects.
         */
        fun resumePresenting(barcode: String?)
        fun startPresenting()
        fun stopPresenting()
        fun validateBarcode(barcode: String, barcodeFormat: BarcodeFormat)
        fun validateImage(image: ByteArray, barcode: String?, rotation: Int)
    }
}
