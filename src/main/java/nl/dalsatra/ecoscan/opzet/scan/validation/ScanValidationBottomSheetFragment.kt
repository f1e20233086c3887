/*
 * Shows the outcome of a scan in a bottom sheet and lets the user confirm it, retry, or pick a
 * waste category. The injected presenter drives the sheet through the View methods while it runs
 * between onStart and onStop. Each show method switches to one of four panels (loading, message,
 * question, results) through resetLayoutView. The two factory functions put the barcode, format
 * and functionality into the arguments bundle, and the getters read them back. Picking a category
 * sets the host activity's result and finishes it, while dismissing the sheet passes
 * dismissBarcode to the listener given at creation.
 */
package nl.dalsatra.ecoscan.opzet.scan.validation

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

import javax.inject.Inject

import nl.dalsatra.android.ecoscan.core.domain.scan.model.AdviceResult
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.domain.scan.model.WasteCategory
import nl.dalsatra.android.ecoscan.core.presentation.scan.models.Functionality
import nl.dalsatra.android.ecoscan.core.presentation.scan.validation.ScanValidationContract
import nl.dalsatra.ecoscan.opzet.R
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanService
import nl.dalsatra.ecoscan.opzet.config.dagger.EcoScanSettings

class ScanValidationBottomSheetFragment : BottomSheetDialogFragment(),
    ScanValidationContract.View,
    ScanValidationContract.Navigator {

    @Inject
    lateinit var ecoScanSettings: EcoScanSettings

    @Inject
    lateinit var presenter: ScanValidationContract.Presenter

    /**
     * Handles a tapped category. The synthetic "no_valid_product" entry that showResults appends
     * opens the invalid-product question, and every other entry goes back to the host activity
     * through sendProduct. The adapter is built on first use, which is when setupView attaches it
     * to the RecyclerView.
     */
    private val adapter by lazy {
        WasteCategoryAdapter {
            if (it.productCategory == PRODUCT_CATEGORY_NO_VALID_PRODUCT) {
                this.showInvalidProductFeedback()
            } else {
                this.sendProduct(it)
            }
        }
    }
    private lateinit var barcodeText: MaterialTextView
    private lateinit var buttonInfo: ImageButton
    private lateinit var buttonRetry: MaterialButton
    private lateinit var buttonSend: MaterialButton
    /**
     * Stays null unless the user chose the take-picture button in showBarcodeFeedback. onDismiss
     * hands this value to dismissListener, so null means the sheet closed without that choice.
     */
    private var dismissBarcode: String? = null
    /**
     * Set only by the factory functions in the companion object.
     */
    private var dismissListener: ((barcode: String?) -> Unit)? = null
    private lateinit var imageCaptured: BottomSheetScrimView
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutMessage: LinearLayout
    private lateinit var layoutQuestion: LinearLayout
    private lateinit var layoutResults: LinearLayout
    private lateinit var messageButtonRetry: MaterialButton
    private lateinit var messageDescription: MaterialTextView
    private lateinit var messageTitle: MaterialTextView
    private lateinit var progress: ProgressBar
    private lateinit var questionDescription: MaterialTextView
    private lateinit var questionTitle: MaterialTextView
    private lateinit var recyclerView: RecyclerView
    private var rescanBarcode: Boolean = false
    private lateinit var resultTitle: MaterialTextView

    /**
     * Null when there are no arguments, or when createImageValidation was given a null barcode.
     */
    override val barcode: String?
        get() = this.arguments?.getString(INTENT_BARCODE)

    /**
     * A missing format string is passed as null to findItemBySystemName, which happens for sheets
     * built by createImageValidation.
     */
    override val barcodeFormat: BarcodeFormat
        get() = BarcodeFormat.findItemBySystemName(
            this.arguments?.getString(INTENT_BARCODE_FORMAT)
        )

    /**
     * Falls back to OBJECTS when the argument is absent. Enum valueOf throws
     * IllegalArgumentException for a string that isn't a constant name, but both factories store
     * Functionality names.
     */
    override val functionality: Functionality
        get() = Functionality.valueOf(
            this.arguments?.getString(INTENT_FUNCTIONALITY) ?: Functionality.OBJECTS.name
        )

    /**
     * Neither factory sets camera_type, so sheets built here always report "CAMERA2".
     */
    override val recognitionType: String
        get() = this.arguments?.getString(INTENT_CAMERA_TYPE) ?: "CAMERA2"

    /**
     * Clears the tint and background of the container around this fragment's view, so only the
     * inflated layout's own drawing shows inside the sheet.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val parentView = this.view?.parent as? View
        parentView?.backgroundTintMode = PorterDuff.Mode.CLEAR
        parentView?.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        parentView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so ecoScanSettings and presenter are set before
        // onCreateView parses colours from the settings.
        EcoScanService.inject(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Forces the sheet fully expanded each time it is shown. The sheet view is found by
        // Material's design_bottom_sheet id, and the step is skipped if that lookup returns null.
        dialog.setOnShowListener { shownDialog ->
            val bottomSheet = (shownDialog as BottomSheetDialog).findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let { view -> BottomSheetBehavior.from(view).state = BottomSheetBehavior.STATE_EXPANDED }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_scan_validation, container, false)
        this.barcodeText = view.findViewById(R.id.barcode_text)
        this.buttonInfo = view.findViewById(R.id.button_info)
        this.buttonRetry = view.findViewById(R.id.button_retry)
        // Color.parseColor throws IllegalArgumentException if the settings string is not a colour
        // format it recognises, such as "#RRGGBB", so bad settings fail here during view creation.
        this.buttonRetry.setTextColor(Color.parseColor(this.ecoScanSettings.primaryBackgroundColor))
        this.buttonSend = view.findViewById(R.id.button_send)
        this.buttonSend.backgroundTintList = ColorStateList.valueOf(
            Color.parseColor(this.ecoScanSettings.primaryBackgroundColor)
        )
        this.buttonSend.setTextColor(Color.parseColor(this.ecoScanSettings.primaryForegroundColor))
        this.imageCaptured = view.findViewById(R.id.image_captured)
        this.layoutLoading = view.findViewById(R.id.layout_loading)
        this.layoutMessage = view.findViewById(R.id.layout_message)
        this.layoutQuestion = view.findViewById(R.id.layout_question)
        this.layoutResults = view.findViewById(R.id.layout_results)
        this.messageButtonRetry = view.findViewById(R.id.message_button_retry)
        this.messageButtonRetry.setTextColor(
            Color.parseColor(this.ecoScanSettings.primaryBackgroundColor)
        )
        this.messageDescription = view.findViewById(R.id.message_description)
        this.messageTitle = view.findViewById(R.id.message_title)
        this.progress = view.findViewById(R.id.progress)
        this.progress.indeterminateTintList = ColorStateList.valueOf(
            Color.parseColor(this.ecoScanSettings.primaryBackgroundColor)
        )
        this.questionDescription = view.findViewById(R.id.question_description)
        this.questionTitle = view.findViewById(R.id.question_title)
        this.recyclerView = view.findViewById(R.id.recycler_view)
        this.resultTitle = view.findViewById(R.id.result_title)
        return view
    }

    override fun onDetach() {
        // Paired with the inject call in onAttach, so the injection is released when the fragment
        // leaves its host.
        EcoScanService.destroyScanValidationActivity()
        super.onDetach()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener runs before the base dismissal. It gets the barcode only after the
        // take-picture path, and null for every other way of closing.
        this.dismissListener?.invoke(this.dismissBarcode)
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // The presenter presents only while the fragment is started, and stopPresenting runs
        // before super.onStop.
        this.presenter.startPresenting()
    }

    override fun onStop() {
        this.presenter.stopPresenting()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setupView()
        this.setupListeners()
    }

    override fun getLifecycleOwner(): LifecycleOwner = this

    /* Barcode */

    override fun showBarcodeFeedback(adviceResult: AdviceResult) {
        // Reuses the question panel with new labels. buttonSend's listener is replaced, so it no
        // longer calls presenter.onSendClicked: it records the barcode and dismisses. buttonRetry
        // still dismisses with dismissBarcode null.
        this.resetLayoutView(this.layoutQuestion)
        this.questionTitle.text = this.getString(R.string.barcode_question_scan_object_title)
        this.questionDescription.text = this.getString(R.string.barcode_question_scan_object_description)
        this.buttonRetry.text = this.getString(R.string.barcode_question_scan_object_button_cancel)
        this.buttonSend.text = this.getString(R.string.barcode_question_scan_object_button_take_picture)
        this.buttonSend.setOnClickListener {
            this.dismissBarcode = this.barcode
            this.dismissAllowingStateLoss()
        }
    }

    override fun showEmptyView() {
        this.resetLayoutView(this.layoutMessage)
        this.messageTitle.text = this.getString(R.string.scan_validation_empty_results_title)
        this.messageDescription.text = this.getString(R.string.scan_validation_empty_results_description)
    }

    /**
     * When message is null, the generic error text is shown instead.
     */
    override fun showError(errorCode: Int?, message: String?) {
        this.resetLayoutView(this.layoutMessage)
        this.messageTitle.text = this.getString(R.string.scan_validation_generic_error_title)
        this.messageDescription.text = message
            ?: this.getString(R.string.scan_validation_generic_error_description)
    }

    override fun showImproveAdviceFeedback() {
        // Inflated without a parent because the alert dialog supplies its own container through
        // setView.
        val dialogView = this.layoutInflater.inflate(R.layout.dialog_improve_advice, null)
        MaterialAlertDialogBuilder(this.requireContext())
            .setTitle(R.string.scan_validation_info_title)
            .setMessage(R.string.scan_validation_info_message)
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                this.presenter.onImproveAdviceClicked(false, "", "")
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val message = dialogView.findViewById<EditText>(R.id.dialog_input_message).text.toString()
                // OK reports true, an empty second argument, and whatever the user typed into
                // dialog_input_message (possibly empty).
                this.presenter.onImproveAdviceClicked(true, "", message)
            }.show()
    }

    override fun showLoading() {
        this.resetLayoutView(this.layoutLoading)
    }

    override fun showNotAllowedView() {
        this.resetLayoutView(this.layoutMessage)
        this.messageTitle.text = this.getString(R.string.scan_validation_generic_error_title)
        this.messageDescription.text = this.getString(R.string.main_error_total_image_recognition_tries)
    }

    override fun showMessage(message: String) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show()
    }

    override fun showPreviewBarcode(text: String) {
        // Switches to the question panel and hides the captured image, so only the barcode text
        // appears above the question.
        this.resetLayoutView(this.layoutQuestion)
        this.imageCaptured.isVisible = false
        this.barcodeText.text = text
        this.questionTitle.text = this.getString(R.string.scan_validation_question_barcode_title)
        this.questionDescription.text = this.getString(
            R.string.scan_validation_question_barcode_description
        )
    }

    /* Image */

    override fun showPreviewObjects(bitmap: Bitmap) {
        // The mirror of showPreviewBarcode: it hides the barcode text and shows the bitmap in the
        // scrim view, with a translate value of 0.
        this.resetLayoutView(this.layoutQuestion)
        this.barcodeText.isVisible = false
        this.imageCaptured.updateWithThumbnailTranslate(bitmap, 0F)
        this.questionTitle.text = this.getString(R.string.scan_validation_question_object_title)
        this.questionDescription.text = this.getString(R.string.scan_validation_question_object_description)
    }

    /**
     * true shows the success toast and false the failure toast, both short.
     */
    override fun showResultImproveAdvice(result: Boolean) {
        if (result) {
            Toast.makeText(
                this.activity,
                R.string.scan_validation_info_results_success,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this.activity,
                R.string.scan_validation_info_results_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun showResults(adviceResult: AdviceResult) {
        // The adviceResult title wins, and the default result title is used only when it is null.
        this.resultTitle.text = adviceResult.title ?: this.getString(R.string.scan_validation_result_title)
        // Only OBJECTS scans get the extra "no valid product" entry, and barcode results are shown
        // unchanged. For example, three categories from an image scan reach the adapter as four,
        // the last with category "no_valid_product", which the adapter callback routes to
        // showInvalidProductFeedback.
        val items = if (this.functionality == Functionality.OBJECTS) {
            val modifiedItems = adviceResult.wasteCategories.toMutableList()
            // Extra entry that lets the user report that none of the results fit
            modifiedItems.add(
                WasteCategory(
                    this.getString(R.string.scan_validation_result_no_valid_product),
                    PRODUCT_CATEGORY_NO_VALID_PRODUCT,
                    "",
                    listOf(),
                    10F,
                    listOf()
                )
            )
            modifiedItems
        } else {
            adviceResult.wasteCategories
        }

        // Items are set before the results panel becomes visible, so it never appears with an old
        // list.
        this.adapter.setItems(items)
        this.resetLayoutView(this.layoutResults)
    }

    /* Navigator */

    override fun exit() {
        // Allowing state loss lets the presenter close the sheet even after the host has saved its
        // state.
        this.dismissAllowingStateLoss()
    }

    /**
     * Hides all four panels and then shows the requested one, so exactly one panel is visible
     * after any show method. Passing a layout that is not one of the four would leave all four
     * hidden.
     */
    private fun resetLayoutView(layout: LinearLayout) {
        this.layoutLoading.isVisible = false
        this.layoutMessage.isVisible = false
        this.layoutQuestion.isVisible = false
        this.layoutResults.isVisible = false
        layout.isVisible = true
    }

    /**
     * Default button actions. showBarcodeFeedback and showInvalidProductFeedback replace
     * buttonSend's listener, and nothing restores it afterwards.
     */
    private fun setupListeners() {
        this.buttonInfo.setOnClickListener { this.presenter.onInfoClicked() }
        this.buttonRetry.setOnClickListener { this.dismissAllowingStateLoss() }
        this.buttonSend.setOnClickListener { this.presenter.onSendClicked() }
        this.messageButtonRetry.setOnClickListener { this.dismissAllowingStateLoss() }
    }

    private fun setupView() {
        this.recyclerView.adapter = this.adapter
    }

    /**
     * Returns the chosen category as the "product" extra with RESULT_OK, then finishes the host
     * activity. If the fragment is no longer attached, activity is null and both steps are
     * skipped.
     */
    private fun sendProduct(wasteCategory: WasteCategory) {
        this.activity?.also {
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_PRODUCT, wasteCategory)
            it.setResult(Activity.RESULT_OK, resultIntent)
        }
        this.activity?.finish()
    }

    /**
     * Shown after the user taps the synthetic entry. It reuses the question panel with new labels,
     * and buttonRetry keeps its plain dismiss action.
     */
    private fun showInvalidProductFeedback() {
        this.resetLayoutView(this.layoutQuestion)
        this.questionTitle.text = this.getString(R.string.scan_validation_result_no_valid_product_title)
        this.questionDescription.text = this.getString(R.string.scan_validation_result_no_valid_product_description)
        this.buttonRetry.text = this.getString(R.string.scan_validation_result_no_valid_product_button_negative)
        this.buttonSend.text = this.getString(R.string.scan_validation_result_no_valid_product_button_positive)
        this.buttonSend.setOnClickListener {
            // RESULT_CANCELED with an empty intent lets the caller tell "none of the results fit"
            // apart from a chosen category.
            this.activity?.also { it.setResult(Activity.RESULT_CANCELED, Intent()) }
            this.activity?.finish()
        }
    }

    companion object {
        /**
         * Keys shared by the factories and the argument getters, so each pair must match.
         */
        private const val INTENT_BARCODE = "barcode"
        private const val INTENT_BARCODE_FORMAT = "barcode_format"
        private const val INTENT_CAMERA_TYPE = "camera_type"
        private const val INTENT_FUNCTIONALITY = "functionality"
        /**
         * Must match the category given to the synthetic entry in showResults and checked by the
         * adapter callback.
         */
        private const val PRODUCT_CATEGORY_NO_VALID_PRODUCT = "no_valid_product"
        private const val EXTRA_PRODUCT = "product"

        /**
         * Builds a sheet for a barcode scan: it stores the barcode, the format's systemName and
         * BARCODE functionality, and keeps the dismiss listener.
         */
        fun createBarcodeValidation(
            barcode: String,
            barcodeFormat: BarcodeFormat,
            listener: (barcode: String?) -> Unit
        ): ScanValidationBottomSheetFragment {
            val fragment = ScanValidationBottomSheetFragment()
            fragment.dismissListener = listener
            val args = Bundle()
            args.putString(INTENT_BARCODE, barcode)
            args.putString(INTENT_BARCODE_FORMAT, barcodeFormat.systemName)
            args.putString(INTENT_FUNCTIONALITY, Functionality.BARCODE.name)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds a sheet for an image scan with OBJECTS functionality. No format is stored, and
         * the barcode may be null.
         */
        fun createImageValidation(
            barcode: String?,
            listener: (barcode: String?) -> Unit
        ): ScanValidationBottomSheetFragment {
            val fragment = ScanValidationBottomSheetFragment()
            fragment.dismissListener = listener
            val args = Bundle()
            args.putString(INTENT_BARCODE, barcode)
            args.putString(INTENT_FUNCTIONALITY, Functionality.OBJECTS.name)
            fragment.arguments = args
            return fragment
        }

    }

}
