/*
 * Unlike the real host, it presents a self-signed certificate made on this machine. install sets
 * HttpsURLConnection's default socket factory to one that trusts that certificate alone, so after
 * install HttpsURLConnection rejects every other host's certificate.
 */
package ir.valvonix.tv.stubs

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Stand-in for the app's built-in host https://films.example: an HTTPS proxy on 127.0.0.1 that
 * takes `CONNECT films.example:443`, ends TLS with a self-signed certificate for films.example
 * (made once with the JDK's keytool into target/stub-tls/) and relays the requests to the stub
 * server, so the app's last server candidate answers like the first. [install] routes only that
 * host through it and makes HttpsURLConnection trust that certificate.
 */
internal class BuiltInHostTunnel(private val backendPort: Int, private val host: String = "films.example") {
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val keys = KeyStore.getInstance("PKCS12", "SUN").apply { keyFile().inputStream().use { load(it, PASS) } }
    // The JDK's TLS; robolectric.properties turns Robolectric's Conscrypt off, as its EC
    // parameters break the JDK's TLS classes when it comes first.
    private val serverTls = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS) }.keyManagers, null, null)
    }

    fun start(): BuiltInHostTunnel {
        thread(isDaemon = true, name = "$host tunnel") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
            }
        }
        return this
    }

    val port get() = listener.localPort

    fun close() = listener.close()

    fun install() {
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry(host, keys.getCertificate(ALIAS)) }
        val client = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
        val current = ProxySelector.getDefault()
        ProxySelector.setDefault(Route(host, listener.localPort, (current as? Route)?.next ?: current))
    }

    private fun serve(client: Socket) {
        val head = readHead(client.getInputStream())
        // Only a CONNECT to the one host on port 443 is served; any other proxy request gets 403,
        // where a general HTTPS proxy would tunnel it.
        if (head.substringBefore("\r\n").split(' ').take(2) != listOf("CONNECT", "$host:443")) {
            client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        client.getOutputStream().apply { write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); flush() }
        val tls = serverTls.socketFactory.createSocket(client, host, 443, true) as SSLSocket
        tls.useClientMode = false
        tls.startHandshake()
        Socket(InetAddress.getLoopbackAddress(), backendPort).use { backend ->
            thread(isDaemon = true) {
                runCatching { tls.inputStream.copyTo(backend.getOutputStream()) }
                runCatching { backend.shutdownOutput() }
            }
            runCatching { backend.getInputStream().copyTo(tls.outputStream) }
        }
        tls.close()
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || head.length > 8192) throw IOException("bad proxy request")
            head.append(b.toChar())
        }
        return head.toString()
    }

    private class Route(val host: String, val port: Int, val next: ProxySelector?) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = if (uri.host.equals(host, true)) {
            listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
        } else {
            next?.select(uri) ?: listOf(Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {
            next?.connectFailed(uri, address, error)
        }
    }

    private fun keyFile(): File {
        val file = File("target/stub-tls/$host.p12")
        if (file.isFile) return file
        file.parentFile.mkdirs()
        val made = File(file.parentFile, "$host.${ProcessHandle.current().pid()}.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-storetype", "PKCS12", "-keystore", made.path,
            "-storepass", String(PASS), "-keypass", String(PASS),
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        made.renameTo(file)
        return file
    }

    private companion object {
        const val ALIAS = "stub"
        val PASS = "stub-tls".toCharArray()
    }
}
