package nl.dalsatra.android.ecoscan.core.presentation.scan

import javax.inject.Inject
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality

class ScanPresenter @Inject constructor(
    private val view: ScanContract.View,
    private val navigator: ScanContract.Navigator
) : ScanContract.Presenter {

    private var permissionDeniedForever = false

    override fun onCameraClicked() = this.view.captureImage()

    override fun onPermissionDeniedClicked(permissionDeniedForever: Boolean) {
        this.permissionDeniedForever = permissionDeniedForever
        this.view.showMessagePermissionDenied()
    }

    override fun onPermissionDeniedInfoButtonClicked() {
        // A permanent denial is never asked again by the system, so without a camera the screen closes.
        if (this.permissionDeniedForever) this.navigator.close() else this.view.requestCameraPermission()
    }

    override fun onPermissionGrantedClicked() = this.startCamera()

    override fun resumePresenting(barcode: String?) {
        // A barcode handed back is one the server didn't know: a photo of the product goes with it.
        barcode?.let {
            this.view.barcode = it
            this.view.functionality = Functionality.OBJECTS
        }
        this.startCamera()
    }

    override fun startPresenting() {
        if (this.view.hasCameraPermission()) this.startCamera() else this.view.requestCameraPermission()
    }

    override fun stopPresenting() = this.view.stopCameraView()

    override fun validateBarcode(barcode: String, barcodeFormat: BarcodeFormat) {
        this.view.stopCameraView()
        this.navigator.openBarcodeValidation(barcode, barcodeFormat)
    }

    override fun validateImage(image: ByteArray, barcode: String?, rotation: Int) {
        ScannedImage.image = image
        ScannedImage.rotation = rotation
        this.view.stopCameraView()
        this.navigator.openImageValidation(barcode)
    }

    private fun startCamera() {
        this.view.startCameraView()
        // Without a functionality the screen validates images, as its title says.
        this.view.selectFunctionality(this.view.functionality ?: Functionality.OBJECTS)
    }
}
