/*
 * Stand-in for the phone's camera device, which can't be had here. Every frame and photo is the image
 * file named by the system property ecoscan.camera.image, read anew each time, and
 * ecoscan.camera.orientation gives the degrees that a photo must be turned. No file is a capture failure.
 */
package stubs.camera

import java.io.File
import java.io.IOException

class CameraDevice {

    val orientation: Int
        get() = System.getProperty("ecoscan.camera.orientation", "0").toInt()

    /** The encoded image that the camera sees now. */
    fun capture(): ByteArray {
        val path = System.getProperty("ecoscan.camera.image") ?: throw IOException("No camera image is set")
        return File(path).readBytes()
    }
}
