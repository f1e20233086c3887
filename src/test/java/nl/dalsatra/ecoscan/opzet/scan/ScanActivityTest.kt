package nl.dalsatra.ecoscan.opzet.scan

import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.ecoscan.opzet.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    @Test
    fun barcodeInViewOpensTheSheetWithIt() {
        Screens.camera(Screens.barcode("8710000000017"))
        val activity = Screens.open(Functionality.BARCODE)
        Screens.waitFor { Screens.sheet(activity)?.view != null }
        assertEquals("8710000000017", Screens.sheet(activity)!!.requireView().findViewById<android.widget.TextView>(R.id.barcode_text).text.toString())
        println(Screens.texts(Screens.sheet(activity)!!.requireView()))
    }
}
