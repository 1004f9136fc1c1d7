// Stand-in for the theme server, which can't be had here: an HTTPS server on a loopback port
// that serves the files under stubs/www, with ${server} in the JSON replaced by its own address.
// Its certificate is made by keytool at start, for 127.0.0.1, and set as the trusted store of
// this process, as a device would trust the real server's certificate.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ThemeServer(private val root: File = File("stubs/www")) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "https://127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(serverContext())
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

    private companion object {
        const val PASSWORD = "stubpass"

        val store: File by lazy {
            val file = File.createTempFile("theme-server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            file
        }

        fun serverContext(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) }
        }
    }
}
