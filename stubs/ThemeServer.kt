// Stand-in for the theme server, which can't be had here: an HTTP server on a loopback port
// that serves the files under stubs/www, with ${server} in the JSON replaced by its own address.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ThemeServer(private val root: File = File("stubs/www")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            var body = if (file.isFile) file.readBytes() else null
            if (file.extension == "json") body = body?.toString(Charsets.UTF_8)?.replace("\${server}", address)?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
