/*
 * Stand-in for the camera device: every frame and photo is the image file named by the system property
 * ecoscan.camera.image, turned by ecoscan.camera.orientation degrees. No file is a capture failure.
 */
package stubs.camera

import java.io.File
import java.io.IOException

class CameraDevice {

    val orientation: Int
        get() = System.getProperty("ecoscan.camera.orientation", "0").toInt()

    fun capture(): ByteArray {
        val path = System.getProperty("ecoscan.camera.image") ?: throw IOException("No camera image is set")
        return File(path).readBytes()
    }
}
