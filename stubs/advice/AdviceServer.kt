/*
 * Stand-in for the advice server: a small HTTP server on this machine. Barcode advice comes from the
 * product table beside this file, image advice from the photo's colours, each pixel counting for the
 * category whose colour it is near. Feedback needs a message; past the daily image tries, images are refused.
 */
package stubs.advice

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class AdviceServer(private val dailyImageTries: Int = 10, table: File = File("stubs/advice")) {

    /** Each request's path and body. */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val categories = this.rows(File(table, "categories.csv"))
    private val colors = this.categories.map { Integer.parseInt(it[3].drop(1), 16) }
    private val products = this.rows(File(table, "products.csv")).associateBy { it[0] }
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val triesByDay = ConcurrentHashMap<LocalDate, Int>()

    val url = "http://localhost:${this.server.address.port}"

    init {
        this.server.createContext("/") { exchange ->
            val (status, answer) = try {
                val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
                this.requests.add(exchange.requestURI.path to request)
                this.answer(exchange.requestURI.path, request)
            } catch (ex: Exception) {
                400 to this.message("Bad request: ${ex.message}")
            }
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toString().toByteArray()) }
        }
        this.server.start()
    }

    fun stop() = this.server.stop(0)

    private fun answer(path: String, request: JSONObject): Pair<Int, JSONObject> = when (path) {
        "/advice/barcode" -> {
            val product = this.products[request.getString("barcode")]
            val ids = product?.get(2)?.split('|').orEmpty()
            200 to this.advice(ids.map { id -> this.categories.first { it[0] == id } to 100.0 }).put("title", product?.get(1))
        }
        "/advice/image" -> this.imageAdvice(request)
        "/feedback" -> if (request.optString("message").isBlank()) 400 to this.message("No message") else 200 to JSONObject()
        else -> 404 to this.message("Unknown path $path")
    }

    private fun imageAdvice(request: JSONObject): Pair<Int, JSONObject> {
        if (this.triesByDay.merge(LocalDate.now(), 1, Int::plus)!! > this.dailyImageTries) {
            return 429 to this.message("No image tries left today")
        }
        val image = ImageIO.read(Base64.getDecoder().decode(request.getString("image")).inputStream())
        val counts = IntArray(this.categories.size)
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val distances = this.colors.map { this.distance(image.getRGB(x, y), it) }
            val nearest = distances.indices.minBy { distances[it] }
            if (distances[nearest] <= NEAR) counts[nearest]++
        }
        val scores = this.categories.indices.map { this.categories[it] to 100.0 * counts[it] / (image.width * image.height) }
        return 200 to this.advice(scores.filter { it.second >= MIN_SCORE }.sortedByDescending { it.second })
    }

    private fun advice(scored: List<Pair<List<String>, Double>>) = JSONObject().put("wasteCategories", JSONArray(scored.map { (row, score) ->
        val lists = row.drop(4).map { field -> JSONArray(field.split('|').filter { it.isNotEmpty() }) }
        JSONObject().put("productCategory", row[0]).put("title", row[1]).put("description", row[2])
            .put("materials", lists[0]).put("tips", lists[1]).put("score", score)
    }))

    private fun distance(a: Int, b: Int) = Math.sqrt(listOf(16, 8, 0).sumOf { ((a shr it and 0xFF) - (b shr it and 0xFF)).let { d -> d * d } }.toDouble())

    private fun message(text: String) = JSONObject().put("message", text)

    private fun rows(file: File) = file.readLines().drop(1).map { it.split(';') }

    private companion object {
        /** How far, in RGB, a pixel may lie from a category's colour to count for it. */
        const val NEAR = 100.0
        /** The share of the photo, in percent, that a category needs to be advised. */
        const val MIN_SCORE = 10.0
    }
}
