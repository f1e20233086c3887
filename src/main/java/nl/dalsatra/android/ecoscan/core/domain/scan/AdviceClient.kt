package nl.dalsatra.android.ecoscan.core.domain.scan

import androidx.lifecycle.LiveData
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import nl.dalsatra.android.core.extensions.Result
import nl.dalsatra.android.core.extensions.ResultException
import nl.dalsatra.android.core.extensions.resultOf
import nl.dalsatra.android.ecoscan.core.domain.scan.model.AdviceResult
import nl.dalsatra.android.ecoscan.core.domain.scan.model.BarcodeFormat
import nl.dalsatra.android.ecoscan.core.domain.scan.model.WasteCategory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the advice server, over HTTP with JSON bodies, where scanned waste belongs. A refusal ends in
 * an ERROR with the HTTP status as code and the server's message.
 */
class AdviceClient(private val baseUrl: String) {

    fun barcodeAdvice(barcode: String, barcodeFormat: BarcodeFormat): LiveData<Result<AdviceResult>> = resultOf {
        this.adviceResult(this.post("advice/barcode", JSONObject().put("barcode", barcode).put("format", barcodeFormat.systemName)))
    }

    fun imageAdvice(image: ByteArray, barcode: String?, recognitionType: String): LiveData<Result<AdviceResult>> = resultOf {
        val request = JSONObject().put("image", Base64.getEncoder().encodeToString(image))
        this.adviceResult(this.post("advice/image", request.put("barcode", barcode).put("recognitionType", recognitionType)))
    }

    /** The feedback goes with what is being validated: the barcode and, for a photo, the image. */
    fun sendFeedback(email: String, message: String, barcode: String?, image: ByteArray?): LiveData<Result<Unit>> = resultOf {
        val request = JSONObject().put("email", email).put("message", message).put("barcode", barcode)
        image?.let { request.put("image", Base64.getEncoder().encodeToString(it)) }
        this.post("feedback", request)
        Unit
    }

    private fun post(path: String, request: JSONObject): JSONObject {
        val connection = URL("${this.baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            val ok = connection.responseCode in 200..299
            val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            val answer = JSONObject(body?.ifBlank { null } ?: "{}")
            if (!ok) throw ResultException(connection.responseCode, answer.optString("message", null))
            return answer
        } finally {
            connection.disconnect()
        }
    }

    private fun adviceResult(answer: JSONObject): AdviceResult {
        val categories = answer.optJSONArray("wasteCategories") ?: JSONArray()
        return AdviceResult(answer.optString("title", null), List(categories.length()) {
            val category = categories.getJSONObject(it)
            WasteCategory(
                category.getString("title"),
                category.getString("productCategory"),
                category.optString("description"),
                this.strings(category.optJSONArray("materials")),
                category.optDouble("score", 0.0).toFloat(),
                this.strings(category.optJSONArray("tips"))
            )
        })
    }

    private fun strings(array: JSONArray?): List<String> = List(array?.length() ?: 0) { array!!.getString(it) }
}
