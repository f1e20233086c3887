/*
 * Starts an AdviceServer, points the settings at it and opens the scan screen in the mode named by
 * the functionality system property, or with no mode. It then runs the main looper and prints the
 * title, the shown buttons by resource name, the sheet's texts, the latest toast and, if the
 * screen is finishing, its result code and extras.
 */
package nl.dalsatra.ecoscan.opzet.scan

import android.widget.Button
import android.widget.ImageButton
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanService
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.advice.AdviceServer

/** The calling app's part, run by the README's start command; not a test. */
@RunWith(RobolectricTestRunner::class)
class EcoScanExample {

    @Test
    fun start() {
        val server = AdviceServer()
        EcoScanService.settings = EcoScanSettings(adviceServerUrl = server.url)
        // valueOf throws for any name other than BARCODE or OBJECTS.
        val activity = openScan(System.getProperty("functionality")?.let { Functionality.valueOf(it) })
        repeat(10) { idle() }
        // Buttons without an id are left out, as they have no resource name.
        val buttons = shown(activity.window.decorView).filter { (it is Button || it is ImageButton) && it.id > 0 }
        println("Title: ${activity.title}\nButtons: ${buttons.map { activity.resources.getResourceEntryName(it.id) }}")
        activity.sheet?.view?.let { println("Sheet: ${texts(it)}") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        if (activity.isFinishing) println("Result: ${shadowOf(activity).resultCode} ${shadowOf(activity).resultIntent?.extras}")
        server.stop()
    }
}
