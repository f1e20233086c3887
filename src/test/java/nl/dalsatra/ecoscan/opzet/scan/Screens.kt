package nl.dalsatra.ecoscan.opzet.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.zxing.oned.EAN13Writer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.ecoscan.opzet.scan.validation.ScanValidationBottomSheetFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the tests see of the screens, started as the calling app starts them. */
object Screens {

    /** Points the camera at a white image, painted on by draw, or at no file at all when null. */
    fun camera(draw: ((BufferedImage) -> Unit)?) {
        if (draw == null) return System.setProperty("ecoscan.camera.image", "missing.png").let {}
        val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = Color.WHITE }.fillRect(0, 0, 800, 600)
        draw(image)
        val file = File.createTempFile("camera", ".png").apply { this.deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("ecoscan.camera.image", file.path)
    }

    fun barcode(code: String): (BufferedImage) -> Unit = { image ->
        val bars = EAN13Writer().encode(code, com.google.zxing.BarcodeFormat.EAN_13, 600, 300)
        for (x in 0 until 600) for (y in 0 until 300) if (bars[x, y]) image.setRGB(x + 100, y + 150, 0)
    }

    fun shape(color: Int, x: Int = 100, y: Int = 100, width: Int = 600, height: Int = 300): (BufferedImage) -> Unit = {
        it.createGraphics().apply { this.color = Color(color) }.fillRect(x, y, width, height)
    }

    fun open(functionality: Functionality?, grant: Boolean = true): ScanActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (grant) shadowOf(caller.application).grantPermissions(Manifest.permission.CAMERA)
        val intent = functionality?.let { ScanActivity.createIntent(caller, it) } ?: Intent(caller, ScanActivity::class.java)
        return Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            idle()
            Thread.sleep(20)
        }
        assertTrue("waited in vain", condition())
    }

    fun sheet(activity: ScanActivity): ScanValidationBottomSheetFragment? =
        activity.supportFragmentManager.fragments.filterIsInstance<ScanValidationBottomSheetFragment>().firstOrNull()

    /** The texts of the visible text views below view, depth first. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
