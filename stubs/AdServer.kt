// Stand-in for the ad network's server, on loopback, with its own WAV and click page.
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList

object AdServer {
    val tracks = CopyOnWriteArrayList<List<String?>>()

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange ->
            println("AdServer: ${exchange.requestURI}")
            val rawQuery = exchange.requestURI.rawQuery.orEmpty()
            val query = rawQuery.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val base = "http://localhost:${address.port}"
            val body = when (exchange.requestURI.path) {
                "/ad" -> """{"audioUrl": "$base/ad.wav", "clickUrl": "$base/click?$rawQuery"}""".toByteArray()
                "/track" -> ByteArray(0).also { tracks += listOf(query["placement"], query["event"], query["tag"]) }
                "/ad.wav" -> File("stubs/ad.wav").readBytes()
                else -> "Ad of ${query["placement"]}".toByteArray()
            }
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
}

fun main() {
    AdServer.start(8080)
}
