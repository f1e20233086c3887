/*
 * Sends JSON to the advice server over HTTP and turns its answers into results. Each public call
 * builds a body and runs inside resultOf, so the request happens on a background thread and the
 * caller gets LiveData that starts at LOADING. post() throws ResultException with the status and
 * the server's message for any status outside 200 to 299, and resultOf turns that into an ERROR
 * with that code. The advice calls then parse the body through advice() and strings().
 */
package nl.dalsatra.android.ecoscan.core.domain.scan

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import nl.dalsatra.android.core.extensions.ResultException
import nl.dalsatra.android.core.extensions.resultOf
import nl.dalsatra.android.ecoscan.core.domain.scan.model.AdviceResult
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.domain.scan.model.WasteCategory
import org.json.JSONArray
import org.json.JSONObject

/** Asks the advice server over HTTP; a refusal ends in an ERROR with the HTTP status and the server's message. */
class AdviceClient(private val baseUrl: String) {

    fun barcodeAdvice(barcode: String, barcodeFormat: BarcodeFormat) = resultOf {
        this.advice(this.post("advice/barcode", JSONObject().put("barcode", barcode).put("format", barcodeFormat.systemName)))
    }

    fun imageAdvice(image: ByteArray, barcode: String?, recognitionType: String) = resultOf {
        // JSONObject.put with a null value drops the key, so a photo sent without a barcode
        // carries no barcode field. The same holds for the barcode and image of feedback.
        val request = JSONObject().put("image", Base64.getEncoder().encodeToString(image)).put("barcode", barcode)
        this.advice(this.post("advice/image", request.put("recognitionType", recognitionType)))
    }

    /** The feedback goes with what is being validated: the barcode, and the photo if there is one. */
    fun sendFeedback(email: String, message: String, barcode: String?, image: ByteArray?) = resultOf {
        val request = JSONObject().put("email", email).put("message", message).put("barcode", barcode)
        this.post("feedback", request.put("image", image?.let { Base64.getEncoder().encodeToString(it) }))
    }

    private fun post(path: String, request: JSONObject): JSONObject {
        // With doOutput set, HttpURLConnection sends a POST. Reading responseCode waits for the
        // server's answer.
        val connection = URL("${this.baseUrl}/$path").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(request.toString().toByteArray()) }
        val ok = connection.responseCode in 200..299
        // Error statuses are read from errorStream because inputStream throws for them. A body
        // that isn't JSON throws JSONException, which resultOf turns into an ERROR without a code.
        val answer = JSONObject((if (ok) connection.inputStream else connection.errorStream).reader().use { it.readText() })
        if (!ok) throw ResultException(connection.responseCode, answer.optString("message", null))
        return answer
    }

    private fun advice(answer: JSONObject): AdviceResult {
        // wasteCategories and every field of each category are required: one missing fails the
        // whole call. A missing title gives null.
        val categories = answer.getJSONArray("wasteCategories")
        return AdviceResult(answer.optString("title", null), List(categories.length()) {
            val category = categories.getJSONObject(it)
            WasteCategory(
                category.getString("title"),
                category.getString("productCategory"),
                category.getString("description"),
                this.strings(category.getJSONArray("materials")),
                category.getDouble("score").toFloat(),
                this.strings(category.getJSONArray("tips"))
            )
        })
    }

    private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }
}
