/*
 * Runs a camera screen that either scans barcodes or photographs an object, acting as the view
 * side of ScanContract for an injected presenter. onCreate injects dependencies, reads the
 * Functionality extra, and binds views and listeners. onStart and onStop start and stop the
 * presenter, which then calls back into methods such as startCameraView, selectFunctionality and
 * captureImage. CameraView reports barcodes to handleResult, which forwards them for validation.
 * Photos reach handleImage, where they are rotated, run through object detection and shown with a
 * crop rectangle, so that the analysis button can send the cropped JPEG to the presenter.
 */
package nl.dalsatra.ecoscan.opzet.scan

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import nl.dalsatra.android.core.extensions.Result
import nl.dalsatra.android.ecoscan.core.domain.scan.DetectObjects
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScanContract
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.android.ecoscan.core.ui.camera.CameraView
import nl.dalsatra.android.ecoscan.core.ui.cropper.CropImageView
import nl.dalsatra.ecoscan.opzet.R
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanService
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanSettings

@Singleton
class ScanActivity :
    AppCompatActivity(),
    ScanContract.View,
    CameraView.ResultListener {

    companion object {
        private const val INTENT_FUNCTIONALITY = "intent_functionality"

        /**
         * The Functionality travels as an extra under INTENT_FUNCTIONALITY and is read back in
         * onCreate with getSerializableExtra, so it has to stay serializable.
         */
        fun createIntent(activity: Activity, functionality: Functionality): Intent {
            return Intent(activity, ScanActivity::class.java).apply {
                putExtra(INTENT_FUNCTIONALITY, functionality)
            }
        }

        /**
         * Passed to requestPermissions, but onRequestPermissionsResult never compares requestCode
         * against it.
         */
        private const val CAMERA_PERMISSIONS_REQUEST_CODE = 1002
    }

    /**
     * Set by EcoScanService.inject in onCreate, so any presenter call made before that throws for
     * an uninitialized lateinit.
     */
    @Inject
    lateinit var presenter: ScanContract.Presenter

    @Inject
    lateinit var detectObjects: DetectObjects

    @Inject
    lateinit var ecoScanSettings: EcoScanSettings

    private lateinit var buttonClose: ImageButton
    private lateinit var buttonScan: FloatingActionButton
    private lateinit var buttonStartAnalysis: Button
    private lateinit var camera: CameraView
    private lateinit var cropImageView: CropImageView

    /**
     * The barcode value goes with the cropped image in validateImage; functionality is set in
     * onCreate and replaced by selectFunctionality.
     */
    override var barcode: String? = null
    override var deepLinkUrl: String? = null
    override var functionality: Functionality? = null

    override fun captureImage() {
        camera.takePhoto()
    }

    override fun disableBarcodeScan() {
        camera.disableBarcodeScan()
    }

    override fun enableBarcodeScan() {
        camera.enableBarcodeScan()
    }

    override fun hasCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK hands the child's data to this activity's caller and closes. RESULT_FIRST_USER
        // resumes scanning with the "barcode" extra, which may be null. Any other code, such as
        // RESULT_CANCELED, leaves the screen unchanged.
        when (resultCode) {
            RESULT_OK -> {
                setResult(resultCode, data)
                finish()
            }
            RESULT_FIRST_USER -> {
                val barcode = data?.getStringExtra("barcode")
                resumeCamera(barcode)
            }
        }
    }

    override fun onBackPressed() {
        // Outside barcode mode, the scan button is hidden only while a photo is checked or shown.
        // Then back resumes the camera instead of leaving.
        if (buttonScan.isVisible || functionality == Functionality.BARCODE) {
            super.onBackPressed()
        } else {
            presenter.resumePresenting(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before setupView, which reads colours from ecoScanSettings.
        EcoScanService.inject(this)
        functionality = intent?.getSerializableExtra(INTENT_FUNCTIONALITY) as Functionality?

        setContentView(R.layout.fragment_scan)
        setupView()
        setupListeners()
    }

    override fun onDestroy() {
        EcoScanService.destroyScanActivity()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant is checked. An empty array gives null and falls into the denied
        // branch, where an empty permissions array means the presenter is never told.
        val grantedResult = grantResults.firstOrNull()
        when {
            grantedResult == PackageManager.PERMISSION_GRANTED -> {
                presenter.onPermissionGrantedClicked()
            }
            else -> {
                permissions.firstOrNull()?.let { permission ->
                    // Checks whether the permission has been permanently denied
                    val permissionDeniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    presenter.onPermissionDeniedClicked(permissionDeniedForever)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
        // The presenter runs only between onStart and onStop and is stopped before super.onStop.
        presenter.startPresenting()
    }

    override fun onStop() {
        presenter.stopPresenting()
        super.onStop()
    }

    override fun requestCameraPermission() {
        requestPermissions(arrayOf(permission.CAMERA), CAMERA_PERMISSIONS_REQUEST_CODE)
    }

    override fun resumeCamera(barcode: String?) {
        presenter.resumePresenting(barcode)
    }

    /**
     * Barcode mode hides the shutter button because CameraView reports barcodes by itself. Object
     * mode turns barcode detection off and shows the button that calls onCameraClicked.
     */
    override fun selectFunctionality(functionality: Functionality) {
        this.functionality = functionality
        when (functionality) {
            Functionality.BARCODE -> {
                enableBarcodeScan()
                buttonScan.visibility = View.GONE
            }
            Functionality.OBJECTS -> {
                disableBarcodeScan()
                buttonScan.visibility = View.VISIBLE
            }
        }
    }

    override fun setTotalCreditsToday(totalCredits: Int) {
        // do nothing
    }

    override fun showAds() {
        // do nothing
    }

    override fun showMessagePermissionDenied() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.scan_error_permission_denied_title)
            .setMessage(R.string.scan_error_permission_denied_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.onPermissionDeniedInfoButtonClicked() }
            .show()
    }

    override fun showPushNotificationDialog() {
        // do nothing
    }

    override fun hideAds() {
        // do nothing
    }

    /**
     * Restores the live-preview layout by hiding the crop view and the analysis button left over
     * from an earlier photo.
     */
    override fun startCameraView() {
        camera.startCamera(this)
        camera.setResultListener(this)
        camera.visibility = View.VISIBLE
        buttonStartAnalysis.visibility = View.GONE
        cropImageView.visibility = View.GONE
    }

    override fun stopCameraView() {
        camera.stopCamera()
    }

    override fun finishedLoading() {
        buttonScan.visibility = View.VISIBLE
    }

    /**
     * Any capture error shows a toast and goes back to live preview with no barcode.
     */
    override fun handleError(ex: Exception) {
        Toast.makeText(this, R.string.scan_take_picture_error_message, Toast.LENGTH_LONG).show()
        presenter.resumePresenting(null)
    }

    override fun handleImage(data: ByteArray, orientation: Int) {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        // Hiding the shutter here is what makes onBackPressed resume the camera instead of leaving
        // while the photo is shown.
        buttonScan.visibility = View.GONE

        // The orientation is treated as degrees; for example, 90 turns a 640x480 image into
        // 480x640 before detection, so the detected bounds match the displayed bitmap.
        val rotatedBitmap = bitmap.rotate(orientation.toFloat())
        cropImageView.setImageBitmap(rotatedBitmap)
        cropImageView.isShowCropOverlay = false
        // The observer is bound to this activity's lifecycle. Results whose status is neither
        // ERROR nor SUCCESS are ignored. For ERROR and SUCCESS alike, only the first detected
        // object is used, and missing data or an empty object list sends the user back to the
        // camera with a toast.
        detectObjects.invoke(rotatedBitmap).observe(this) { result ->
            if (result.status in listOf(Result.Status.ERROR, Result.Status.SUCCESS)) {
                result.data?.objects?.firstOrNull()?.let {
                    // object was found
                    camera.visibility = View.GONE
                    buttonStartAnalysis.visibility = View.VISIBLE
                    cropImageView.visibility = View.VISIBLE
                    cropImageView.isShowCropOverlay = true
                    // The object's bounds become the crop rectangle. Auto-zoom is turned off and
                    // the view is disabled, so the user cannot move the rectangle.
                    cropImageView.cropRect = it.bounds
                    cropImageView.setAutoZoomEnabled(false)
                    cropImageView.isEnabled = false
                } ?: kotlin.run {
                    presenter.resumePresenting(null)
                    Toast
                        .makeText(this, R.string.scan_object_recognition_zero_objects, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    override fun handleResult(barcode: String, barcodeFormat: BarcodeFormat) {
        presenter.validateBarcode(barcode, barcodeFormat)
    }

    private fun setupView() {
        // Any value other than BARCODE, including null, gets the image-validation title.
        title = when (functionality) {
            Functionality.BARCODE -> getString(R.string.scan_title_barcode_validation)
            else -> getString(R.string.scan_title_image_validation)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        buttonClose = findViewById(R.id.button_close)
        buttonScan = findViewById(R.id.button_scan)
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed, which would fail onCreate.
        buttonScan.backgroundTintList = ColorStateList.valueOf(Color.parseColor(ecoScanSettings.primaryBackgroundColor))

        buttonStartAnalysis = findViewById(R.id.button_start_analysis)
        buttonStartAnalysis.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(ecoScanSettings.primaryBackgroundColor))
        buttonStartAnalysis.setTextColor(Color.parseColor(ecoScanSettings.primaryForegroundColor))

        camera = findViewById(R.id.camera)
        cropImageView = findViewById(R.id.crop_image_view)
    }

    private fun setupListeners() {
        // Close goes through onBackPressed, so it also either resumes the camera or leaves.
        buttonClose.setOnClickListener { onBackPressed() }
        buttonScan.setOnClickListener {
            presenter.onCameraClicked()
        }
        buttonStartAnalysis.setOnClickListener {
            // The crop is requested at 300 by 300. If getCroppedImage returns null, nothing is
            // sent to the presenter.
            cropImageView.getCroppedImage(300, 300)?.let { bitmap ->
                presenter.validateImage(bitmap.toByteArray(), barcode, 0)
            }
        }
    }

    private fun Bitmap.toByteArray(): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting, which gives the largest byte array.
        compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    private fun Bitmap.rotate(angle: Float): Bitmap {
        // If creating the rotated bitmap throws, for example because memory runs out, the
        // unrotated original is returned, and the crop bounds may then not match it.
        return try {
            val matrix = Matrix()
            matrix.postRotate(angle)
            Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
        } catch (ex: Exception) {
            this
        }
    }
}
