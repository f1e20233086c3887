/*
 * Robolectric tests that drive ScanActivity through its camera, validation sheet and results
 * against a local AdviceServer. Top-level helpers draw the picture the camera returns, open the
 * screen, advance the main looper and wait for conditions. The ScanActivity extensions find the
 * sheet and its shown views. Most tests chain them in order: point the camera, open the screen,
 * click, wait for the sheet, send, then read the shown texts.
 */
package nl.dalsatra.ecoscan.opzet.scan

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.oned.EAN13Writer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import nl.dalsatra.android.ecoscan.core.domain.scan.model.WasteCategory
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScannedImage
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.android.ecoscan.core.ui.cropper.CropImageView
import nl.dalsatra.ecoscan.opzet.R
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanService
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanSettings
import nl.dalsatra.ecoscan.opzet.scan.validation.ScanValidationBottomSheetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.advice.AdviceServer

/**
 * The shape colour for which the server gives advice in these tests: a Plastic, metal and drink
 * cartons row and a None of these row.
 */
private const val ORANGE = 0xF08C00

/** Points the camera at a white image with a barcode, or a shape from (100, 100) to (700, 400). */
fun camera(barcode: String? = null, shape: Int? = null) {
    // An 800 by 600 picture. The barcode fills x 100 to 699 and y 150 to 449, and the shape fills
    // x 100 to 699 and y 100 to 399, which is Rect(100, 100, 700, 400).
    val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
    val bars = barcode?.let { EAN13Writer().encode(it, com.google.zxing.BarcodeFormat.EAN_13, 600, 300) }
    for (x in 0 until 800) for (y in 0 until 600) image.setRGB(x, y, when {
        // A set bit in the bar matrix is drawn black, and everything else stays white.
        bars != null && x in 100..699 && y in 150..449 -> if (bars[x - 100, y - 150]) 0 else 0xFFFFFF
        shape != null && x in 100..699 && y in 100..399 -> shape
        else -> 0xFFFFFF
    })
    val file = File.createTempFile("camera", ".png").apply { this.deleteOnExit() }
    ImageIO.write(image, "png", file)
    // Setting this property to a path that doesn't exist, as a test below does, makes taking a
    // picture fail.
    System.setProperty("ecoscan.camera.image", file.path)
}

fun openScan(functionality: Functionality?, grant: Boolean = true): ScanActivity {
    // A caller activity is built first so the scan screen is launched by an intent from a running
    // activity, with CAMERA granted to the app beforehand unless grant is false.
    val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    if (grant) shadowOf(caller.application).grantPermissions(CAMERA)
    // Without a mode the screen gets a plain intent, with no functionality.
    val intent = functionality?.let { ScanActivity.createIntent(caller, it) } ?: Intent(caller, ScanActivity::class.java)
    return Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get().also { idle() }
}

/**
 * Advances the paused main looper by 300 ms, more than one 200 ms camera poll.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

/**
 * Up to 200 rounds of 300 ms looper time plus 10 ms of real sleep let background requests post
 * their answers. If the condition still fails, the final assert fails the test.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}

fun click(view: View) {
    // Clicking only once the view is shown avoids clicking a view that isn't displayed yet.
    waitFor { view.isShown }
    view.performClick()
    idle()
}

/**
 * Depth first, returns only the shown leaf views. A hidden group hides all of its children, and
 * groups themselves are never listed.
 */
fun shown(view: View): List<View> = when {
    !view.isShown -> listOf()
    view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
    else -> listOf(view)
}

/**
 * The texts of the shown text views, in layout order.
 */
fun texts(view: View) = shown(view).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * The first validation sheet attached to the activity, or null once it is dismissed.
 */
val ScanActivity.sheet get() = this.supportFragmentManager.fragments.filterIsInstance<ScanValidationBottomSheetFragment>().firstOrNull()

fun ScanActivity.sheetView(id: Int): View = this.sheet!!.requireView().findViewById(id)

/**
 * Waits until the sheet exists and has created its view.
 */
fun ScanActivity.awaitSheet() = this.also { waitFor { it.sheet?.view != null } }

fun ScanActivity.rows() = shown(this.sheetView(R.id.recycler_view)).filterIsInstance<TextView>()

/**
 * Takes a photo of a shape in the given colour, starts the analysis of its crop and waits for the
 * sheet.
 */
fun ScanActivity.photoSheet(color: Int) = this.also {
    camera(shape = color)
    click(it.findViewById(R.id.button_scan))
    click(it.findViewById(R.id.button_start_analysis))
}.awaitSheet()

/**
 * The loading layout hides once an answer has arrived.
 */
fun ScanActivity.send() = this.also {
    click(it.sheetView(R.id.button_send))
    waitFor { !it.sheetView(R.id.layout_loading).isShown }
}

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    /**
     * Each test starts with a server allowing 10 image tries a day; serve also points the
     * settings, with fixed colours, at that server.
     */
    private var server = this.serve(10)

    private fun serve(dailyImageTries: Int) = AdviceServer(dailyImageTries).also {
        EcoScanService.settings = EcoScanSettings("#123456", "#ABCDEF", it.url)
    }

    /**
     * With a barcode in view, the scan screen reads it and opens the sheet by itself.
     */
    private fun barcodeSheet(code: String) = camera(code).let { openScan(Functionality.BARCODE).awaitSheet() }

    /**
     * Clicks a button of the latest shown AlertDialog.
     */
    private fun dialogButton(which: Int) = click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(which))

    @After
    fun tearDown() = this.server.stop()

    @Test
    fun opensInEachModeWithItsTitleSettingsColoursAndCamera() {
        // A null mode gets the photo title. The scan button's tint and the analysis button's text
        // colour come from the settings' two colours, and the camera view shows a frame.
        assertEquals("Scan a barcode", openScan(Functionality.BARCODE).title)
        assertEquals("Photograph an object", openScan(null).title)
        camera(shape = ORANGE)
        val activity = openScan(Functionality.OBJECTS)
        assertEquals(Color.parseColor("#123456"), activity.findViewById<View>(R.id.button_scan).backgroundTintList!!.defaultColor)
        assertEquals(Color.parseColor("#ABCDEF"), activity.findViewById<Button>(R.id.button_start_analysis).currentTextColor)
        assertNotNull(activity.findViewById<ImageView>(R.id.camera).drawable)
    }

    @Test
    fun cameraPermissionIsAskedAndADenialExplainedUntilGranted() {
        val activity = openScan(Functionality.OBJECTS, grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(CAMERA, request.requestedPermissions.single())
        // Rationale true means the user may be asked again, and false means a permanent denial.
        // The positive button confirms the denial message.
        val denyAndConfirm = { showRationale: Boolean ->
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, showRationale)
            activity.onRequestPermissionsResult(1002, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
            this.dialogButton(AlertDialog.BUTTON_POSITIVE)
        }
        denyAndConfirm(true)
        // After a denial that may be asked again, confirming issues a new permission request.
        assertNotSame("asked again", request, shadowOf(activity).lastRequestedPermission)
        activity.onRequestPermissionsResult(1002, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.findViewById<View>(R.id.button_scan).isShown)
        // After a permanent denial, confirming closes the screen.
        denyAndConfirm(false)
        assertTrue("a permanent denial closes the screen", activity.isFinishing)
    }

    @Test
    fun barcodeInViewOpensTheSheetWithIt() {
        // The barcode in view appears as the sheet's only barcode text.
        assertEquals(listOf("8710000000017"), texts(this.barcodeSheet("8710000000017").sheetView(R.id.barcode_text)))
    }

    @Test
    fun photoIsCroppedToTheObjectElseTheCameraResumes() {
        camera(shape = ORANGE)
        val activity = openScan(Functionality.OBJECTS)
        val scan = activity.findViewById<View>(R.id.button_scan)
        click(scan)
        waitFor { activity.findViewById<View>(R.id.button_start_analysis).isShown }
        // The crop found in the photo matches the drawn shape exactly.
        assertEquals(Rect(100, 100, 700, 400), activity.findViewById<CropImageView>(R.id.crop_image_view).cropRect)
        click(activity.findViewById(R.id.button_close))
        assertFalse(activity.isFinishing)
        // Each case resumes the camera with the scan button shown after its toast: a picture file
        // that doesn't exist, then a blank white picture with no object.
        for ((file, toast) in listOf("missing.png" to "No picture was taken. Try again.", null to "No object found. Try again.")) {
            camera()
            file?.let { System.setProperty("ecoscan.camera.image", it) }
            click(scan)
            waitFor { ShadowToast.getTextOfLatestToast() == toast && scan.isShown }
        }
    }

    @Test
    fun startAnalysisOpensTheSheetWithTheCropFittedInto300By300() {
        val activity = openScan(Functionality.OBJECTS).photoSheet(ORANGE)
        // The 600 by 300 crop fitted into 300 by 300 scales by 0.5, giving 300 by 150.
        val crop = BitmapFactory.decodeByteArray(ScannedImage.image, 0, ScannedImage.image!!.size)
        assertEquals(300 to 150, crop.width to crop.height)
        assertNotNull((activity.sheetView(R.id.image_captured) as ImageView).drawable)
    }

    @Test
    fun answersThatAreNoAdviceShowTheirMessageAndRetryResumes() {
        // The second text of the message layout holds the message.
        val message = { activity: ScanActivity -> texts(activity.sheetView(R.id.layout_message))[1] }
        // This colour gets an answer with no categories, so the empty view shows.
        assertEquals("No category fits this photo.", message(openScan(Functionality.OBJECTS).photoSheet(0xDC1414).send()))
        this.server.stop()
        // With no image tries left the server refuses with 429, and the not-allowed view shows.
        this.server = this.serve(0)
        assertEquals("No photo analyses left today.", message(openScan(Functionality.OBJECTS).photoSheet(ORANGE).send()))
        this.server.stop()
        // With the server stopped the connection fails, giving an error without a code.
        val activity = this.barcodeSheet("8710000000017").send()
        assertEquals("No advice came.", message(activity))
        val failed = activity.sheet
        click(activity.sheetView(R.id.message_button_retry))
        // The resumed camera reads the barcode again.
        waitFor { activity.sheet.let { it != null && it != failed && it.view != null } }
    }

    @Test
    fun pickedCategoryOfAKnownBarcodeIsTheResult() {
        val activity = this.barcodeSheet("8710000000024").send()
        assertEquals(listOf("Jam jar"), texts(activity.sheetView(R.id.result_title)))
        assertEquals(listOf("Glass", "Plastic, metal and drink cartons"), activity.rows().map { it.text })
        click(activity.rows()[0])
        // Picking a row returns RESULT_OK with the chosen WasteCategory as the product extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("glass", (shadowOf(activity).resultIntent.getSerializableExtra("product") as WasteCategory).productCategory)
    }

    @Test
    fun noValidProductRowIsCancelledOrConfirmed() {
        val activity = openScan(Functionality.OBJECTS).photoSheet(ORANGE).send()
        assertEquals(listOf("Plastic, metal and drink cartons", "None of these"), activity.rows().map { it.text })
        click(activity.rows()[1])
        click(activity.sheetView(R.id.button_retry))
        waitFor { activity.sheet == null }
        click(activity.photoSheet(ORANGE).send().rows()[1])
        assertEquals("None of these?", texts(activity.sheetView(R.id.layout_question))[0])
        click(activity.sheetView(R.id.button_send))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownBarcodeAsksForAPictureThatIsSentWithIt() {
        // An unknown barcode gets the question to photograph the product. Confirming closes the
        // sheet, and the next photo's request carries that barcode.
        val activity = this.barcodeSheet("8710000000093").send()
        assertEquals("Unknown barcode", texts(activity.sheetView(R.id.layout_question))[0])
        click(activity.sheetView(R.id.button_send))
        waitFor { activity.sheet == null }
        activity.photoSheet(ORANGE).send()
        // requests holds each request as a path paired with its JSON body.
        assertEquals("8710000000093", this.server.requests.last { it.first == "/advice/image" }.second.getString("barcode"))
    }

    @Test
    fun improveAdviceSendsATypedMessage() {
        val activity = this.barcodeSheet("8710000000017").send()
        // A typed message gets thanks, and an empty one shows that feedback wasn't sent.
        for ((message, toast) in listOf("Wrong bin" to "Thanks for your feedback!", "" to "Feedback not sent.")) {
            click(activity.sheetView(R.id.button_info))
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input_message).setText(message)
            this.dialogButton(AlertDialog.BUTTON_POSITIVE)
            waitFor { ShadowToast.getTextOfLatestToast() == toast }
        }
        val sent = this.server.requests.size
        click(activity.sheetView(R.id.button_info))
        // Cancelling the dialog sends no request.
        this.dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(sent, this.server.requests.size)
    }

    @Test
    fun backLeavesUnlessAPhotoIsShown() {
        // Back leaves the barcode mode, and close leaves the photo mode while no photo is shown.
        val barcodeScreen = openScan(Functionality.BARCODE)
        barcodeScreen.onBackPressed()
        assertTrue(barcodeScreen.isFinishing)
        val objectScreen = openScan(Functionality.OBJECTS)
        click(objectScreen.findViewById(R.id.button_close))
        assertTrue(objectScreen.isFinishing)
    }

    @Test
    fun activityResultPassesOkOnAndResumesWithAReturnedBarcode() {
        val activity = openScan(Functionality.BARCODE)
        // A barcode handed back keeps the screen open, stores that barcode and switches to
        // photographing objects.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_FIRST_USER, Intent().putExtra("barcode", "123"))
        assertEquals("123" to Functionality.OBJECTS, activity.barcode to activity.functionality)
        val data = Intent().putExtra("product", "x")
        // RESULT_OK is passed on with the same intent, and the screen finishes.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, data)
        assertEquals(Activity.RESULT_OK to data, shadowOf(activity).resultCode to shadowOf(activity).resultIntent)
        assertTrue(activity.isFinishing)
    }
}
