package nl.dalsatra.android.ecoscan.core.presentation.scan

/**
 * The photo that the scan presenter hands on to the validation sheet's presenter, which is built
 * for another screen and so can't be handed it directly.
 */
object ScannedImage {
    var image: ByteArray? = null
    var rotation: Int = 0
}
