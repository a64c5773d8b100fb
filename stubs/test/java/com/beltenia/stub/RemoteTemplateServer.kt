/*
 * STAND-IN, NOT THE REAL SERVER. Plays the remote rule-template server that DeviceServerRules
 * fetches from, for tests only, on loopback: it becomes the JVM's HTTP proxy, so the code's own
 * https URLs reach it with no DNS look-up or outside connection. A CONNECT tunnel is answered with
 * TLS under a throwaway self-signed certificate (CN www.vendor.example) that the default HTTPS socket
 * factory is made to trust, and the request gets `template` with status 200; while `template` is
 * null the CONNECT is refused (502), as an unreachable host. close() puts the JVM's proxy selector
 * and socket factory back.
 */
package com.beltenia.stub

import java.io.Closeable
import java.io.InputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class RemoteTemplateServer : Closeable {
    @Volatile
    var template: String? = null

    private val loopback = InetAddress.getLoopbackAddress()
    private val server = ServerSocket(0, 50, loopback)
    private val oldProxy = ProxySelector.getDefault()
    private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(loopback, server.localPort)))
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        readHead(socket.getInputStream())
        val body = template?.toByteArray()
            ?: return socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val ssl = tls.socketFactory.createSocket(socket, loopback.hostAddress, socket.port, false) as SSLSocket
        ssl.useClientMode = false
        readHead(ssl.inputStream)
        ssl.outputStream.write(
            "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body
        )
        ssl.outputStream.flush()
        ssl.close()
    }

    /** Skips a request's head, up to its blank line. */
    private fun readHead(input: InputStream) {
        var tail = 0
        while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read().also { if (it < 0) return }
    }

    override fun close() {
        server.close()
        ProxySelector.setDefault(oldProxy)
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
    }

    private companion object {
        /** One TLS context for both ends: its key serves the tunnel, its certificate is the only one trusted. */
        val tls: SSLContext by lazy {
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val sha256WithRsa = der(0x30, der(0x06, byteArrayOf(42, -122, 72, -122, -9, 13, 1, 1, 11)), byteArrayOf(5, 0))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(85, 4, 3)), der(0x0c, "www.vendor.example".toByteArray()))))
            val validity = der(0x30, der(0x17, "200101000000Z".toByteArray()), der(0x17, "491231000000Z".toByteArray()))
            val tbs = der(0x30, der(0x02, byteArrayOf(1)), sha256WithRsa, name, validity, name, key.public.encoded)
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(key.private); update(tbs); sign() }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(der(0x30, tbs, sha256WithRsa, der(0x03, byteArrayOf(0), signature)).inputStream())
            val password = CharArray(0)
            val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("k", key.private, password, arrayOf(cert)) }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("c", cert) }
            SSLContext.getInstance("TLS", "SunJSSE").apply {
                init(
                    KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers,
                    null
                )
            }
        }

        /** A DER element: tag, definite length, contents. */
        fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            val length = if (body.size < 128) byteArrayOf(body.size.toByte()) else {
                val digits = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }
                byteArrayOf((0x80 or digits.size).toByte()) + digits
            }
            return byteArrayOf(tag.toByte()) + length + body
        }
    }
}
