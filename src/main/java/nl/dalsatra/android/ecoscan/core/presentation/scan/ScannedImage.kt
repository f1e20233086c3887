package nl.dalsatra.android.ecoscan.core.presentation.scan

/** The photo that the scan presenter hands on to the validation sheet's presenter. */
object ScannedImage {
    var image: ByteArray? = null
    var rotation: Int = 0
}
