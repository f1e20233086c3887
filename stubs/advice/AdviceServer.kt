/*
 * Stand-in for the advice server, which can't be had here: a small HTTP server on this machine. Barcode
 * advice comes from the product table beside this file (an unknown barcode gets no categories), image
 * advice from the photo's colours, each pixel counted for the category whose colour it is near. Feedback
 * is accepted unless its message is blank, and past the daily number of image tries images are refused.
 */
package stubs.advice

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class AdviceServer(port: Int = 0, private val dailyImageTries: Int = 10, table: File = File("stubs/advice")) {

    /** Each request's path and body, in the order they came. */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val categories = this.rows(File(table, "categories.csv")).map { Category(it) }
    private val products = this.rows(File(table, "products.csv")).associateBy { it[0] }
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val triesByDay = ConcurrentHashMap<LocalDate, Int>()

    val url: String
        get() = "http://localhost:${this.server.address.port}"

    init {
        this.server.createContext("/") { exchange ->
            val (status, answer) = try {
                val request = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
                this.requests.add(exchange.requestURI.path to request)
                this.answer(exchange.requestURI.path, request)
            } catch (ex: Exception) {
                400 to this.message("Bad request: ${ex.message}")
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = this.server.start()

    fun stop() = this.server.stop(0)

    private fun answer(path: String, request: JSONObject): Pair<Int, JSONObject> = when (path) {
        "/advice/barcode" -> {
            val product = this.products[request.getString("barcode")]
            val categories = product?.get(2)?.split('|').orEmpty().map { id -> this.categories.first { it.id == id } }
            200 to JSONObject().put("title", product?.get(1)).put("wasteCategories", JSONArray(categories.map { it.json(100F) }))
        }
        "/advice/image" -> this.imageAdvice(request)
        "/feedback" -> if (request.optString("message").isBlank()) 400 to this.message("A message is needed") else 200 to JSONObject()
        else -> 404 to this.message("Unknown path $path")
    }

    private fun imageAdvice(request: JSONObject): Pair<Int, JSONObject> {
        if (this.triesByDay.merge(LocalDate.now(), 1, Int::plus)!! > this.dailyImageTries) {
            return 429 to this.message("No image tries left today")
        }
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(request.getString("image"))))
            ?: return 400 to this.message("Not an image")
        val counts = IntArray(this.categories.size)
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val rgb = image.getRGB(x, y)
            val nearest = this.categories.indices.minBy { this.categories[it].distance(rgb) }
            if (this.categories[nearest].distance(rgb) <= NEAR) counts[nearest]++
        }
        val scored = this.categories.indices.map { it to 100F * counts[it] / (image.width * image.height) }
            .filter { it.second >= MIN_SCORE }.sortedByDescending { it.second }
        return 200 to JSONObject().put("wasteCategories", JSONArray(scored.map { (index, score) -> this.categories[index].json(score) }))
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun rows(file: File) = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(';') }

    private class Category(fields: List<String>) {
        val id = fields[0]
        private val title = fields[1]
        private val description = fields[2]
        private val color = Integer.parseInt(fields[3].removePrefix("#"), 16)
        private val materials = fields[4].split('|').filter { it.isNotEmpty() }
        private val tips = fields[5].split('|').filter { it.isNotEmpty() }

        fun distance(rgb: Int): Double {
            val channels = listOf(16, 8, 0).map { (rgb shr it and 0xFF) - (this.color shr it and 0xFF) }
            return Math.sqrt(channels.sumOf { it * it }.toDouble())
        }

        fun json(score: Float): JSONObject = JSONObject().put("title", this.title).put("productCategory", this.id)
            .put("description", this.description).put("materials", JSONArray(this.materials))
            .put("score", score.toDouble()).put("tips", JSONArray(this.tips))
    }

    private companion object {
        /** How far, in RGB, a pixel's colour may lie from a category's colour to count for it. */
        const val NEAR = 100.0
        /** The share of the photo, in percent, that a category needs to be advised. */
        const val MIN_SCORE = 10F
    }
}
