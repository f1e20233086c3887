/*
 * Carries out the scan presenter's navigation on ScanActivity. close finishes the activity, and
 * each validation opens a ScanValidationBottomSheetFragment with activity::resumeCamera as its
 * callback.
 */
package nl.dalsatra.ecoscan.opzet.scan

import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScanContract
import nl.dalsatra.ecoscan.opzet.scan.validation.ScanValidationBottomSheetFragment

/** Opens the validation sheet; when it closes, the camera resumes with the barcode it hands back. */
class ScanNavigator(private val activity: ScanActivity) : ScanContract.Navigator {

    override fun close() {
        this.activity.finish()
    }

    override fun openBarcodeValidation(barcode: String, barcodeFormat: BarcodeFormat) {
        this.show(ScanValidationBottomSheetFragment.createBarcodeValidation(barcode, barcodeFormat, this.activity::resumeCamera))
    }

    override fun openImageValidation(barcode: String?) {
        this.show(ScanValidationBottomSheetFragment.createImageValidation(barcode, this.activity::resumeCamera))
    }

    private fun show(sheet: ScanValidationBottomSheetFragment) {
        // Shown with no tag, so the sheet can only be found by its type.
        sheet.show(this.activity.supportFragmentManager, null)
    }
}
