// Stand-in for the Ixvito server, which cannot be had here: HTTPS on 127.0.0.1 with the self-signed
// keystore beside this folder (SAN ip:127.0.0.1). /app/version answers 200 with JSON holding
// latest_version, the version it was started with (paths below it too); any other path is 404.
package com.ixvito.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class IxvitoServer(port: Int, version: String) {

    val https: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = https.address.port

    init {
        val password = "ixvito-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/server/keystore.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/app/version") { exchange ->
            val body = """{"latest_version":"$version"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        https.start()
    }

    fun stop() = https.stop(0)
}
