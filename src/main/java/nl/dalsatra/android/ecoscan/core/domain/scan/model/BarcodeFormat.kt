package nl.dalsatra.android.ecoscan.core.domain.scan.model

/**
 * The barcode formats that the advice server knows, by the name that the camera's decoder and the
 * server use.
 */
enum class BarcodeFormat(val systemName: String) {
    EAN_13("EAN_13"),
    EAN_8("EAN_8"),
    UPC_A("UPC_A"),
    UPC_E("UPC_E"),
    CODE_128("CODE_128"),
    QR_CODE("QR_CODE"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun findItemBySystemName(systemName: String?): BarcodeFormat =
            values().firstOrNull { it.systemName == systemName } ?: UNKNOWN
    }
}
