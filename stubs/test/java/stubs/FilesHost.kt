// Stand-in for the app's files host, which can't be reached here. MockWebServer serves the files
// under a folder by request path (404 for a missing one), acting as an HTTPS tunnelling proxy with
// a certificate for the host name the app names, so the app's own URLs reach it: the JVM's proxy
// and trust-store settings point at it.
package stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class FilesHost(private val root: File, hostName: String = "updates.example") : Closeable {
    /** Paths of the files asked for, in order. */
    val requested: MutableList<String> = CopyOnWriteArrayList()
    private val server = MockWebServer()

    init {
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(hostName).signedBy(authority).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return tunnel
                val path = request.path.substringBefore('?')
                requested += path
                val file = File(root, path)
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes()))
                else MockResponse().setResponseCode(404)
            }

            override fun peek(): MockResponse = tunnel
        }
        server.start()

        val password = "fileshost"
        val trustStore = File.createTempFile("fileshost", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("root", authority.certificate())
            trustStore.outputStream().use { store(it, password.toCharArray()) }
        }
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    override fun close() = server.shutdown()
}
