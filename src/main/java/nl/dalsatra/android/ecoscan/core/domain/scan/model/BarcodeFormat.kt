/*
 * Barcode formats by the name sent to the server; findItemBySystemName maps null or any unmatched
 * name to UNKNOWN.
 */
package nl.dalsatra.android.ecoscan.core.domain.scan.model

enum class BarcodeFormat(val systemName: String) {
    EAN_13("EAN_13"),
    EAN_8("EAN_8"),
    UPC_A("UPC_A"),
    UPC_E("UPC_E"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun findItemBySystemName(systemName: String?): BarcodeFormat =
            values().firstOrNull { it.systemName == systemName } ?: UNKNOWN
    }
}
