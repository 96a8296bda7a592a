/*
 * Unlike a real renderer, it answers discovery only on a loopback socket and only to M-SEARCH,
 * sends no NOTIFY announcements, and answers ssdp:all with the device type alone.
 */
package ir.valvonix.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Stand-in for a DLNA TV (UPnP MediaRenderer) on this machine: answers SSDP M-SEARCH on a UDP
 * socket at 127.0.0.1 (its [discoveryAddress] is what the app's "dlna_discovery_address" setting
 * takes), serves its device description, and runs an AVTransport control endpoint that records
 * every SOAP action in [actions] and keeps [currentUri] and [transportState] like a TV would.
 */
class DlnaRenderer(val friendlyName: String = "تلویزیون اتاق نشیمن") {
    class Action(val name: String, val args: Map<String, String>, val body: String)

    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val uuid = UUID.randomUUID().toString()
    private var playStartedAt = 0L
    private var positionMs = 0L

    val discoveryAddress get() = "127.0.0.1:${udp.localPort}"
    val location get() = "http://127.0.0.1:${http.address.port}/dlna/description.xml"
    val actions = CopyOnWriteArrayList<Action>()
    @Volatile var currentUri = ""
        private set
    @Volatile var transportState = "NO_MEDIA_PRESENT"
        private set
    /** The HTTP status the TV got when it fetched [currentUri] on Play (0 before). */
    @Volatile var mediaStatus = 0
        private set

    fun start(): DlnaRenderer {
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/dlna/description.xml") { send(it, 200, description()) }
        http.createContext("/dlna/AVTransport/control") { ex -> runCatching { control(ex) }.onFailure { ex.close() } }
        http.start()
        thread(isDaemon = true, name = "ssdp") {
            val buffer = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                val lines = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n", "\n")
                if (!lines.first().startsWith("M-SEARCH")) continue
                val st = lines.firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim().orEmpty()
                val answered = if (st == "ssdp:all") DEVICE else st.takeIf { it in listOf("upnp:rootdevice", DEVICE, AVT, "uuid:$uuid") } ?: continue
                val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                    "SERVER: Linux/5.0 UPnP/1.0 StubRenderer/1.0\r\nST: $answered\r\nUSN: uuid:$uuid::$answered\r\n\r\n"
                runCatching { udp.send(DatagramPacket(reply.toByteArray(), reply.toByteArray().size, packet.socketAddress)) }
            }
        }
        return this
    }

    fun stop() {
        udp.close()
        http.stop(0)
    }

    private fun control(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val name = ex.requestHeaders.getFirst("SOAPACTION")?.trim('"', ' ')?.substringAfter('#')
            ?: Regex("<(?:\\w+:)?Body>\\s*<(?:\\w+:)?(\\w+)").find(body)?.groupValues?.get(1).orEmpty()
        val args = Regex("<(\\w+)>([^<]*)</\\1>").findAll(body).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        actions += Action(name, args, body)
        val out = synchronized(this) {
            when (name) {
                "SetAVTransportURI" -> {
                    currentUri = args["CurrentURI"].orEmpty()
                    transportState = "STOPPED"
                    positionMs = 0
                    ""
                }
                "Play" -> {
                    if (currentUri.isEmpty()) return send(ex, 500, fault(701, "Transition not available"))
                    if (transportState != "PLAYING") playStartedAt = System.currentTimeMillis()
                    transportState = "PLAYING"
                    val uri = currentUri
                    // Play fetches only the first 1,024 bytes, once, and records the status; the
                    // media is never streamed or decoded.
                    thread(isDaemon = true) { mediaStatus = runCatching { fetch(uri) }.getOrDefault(-1) }
                    ""
                }
                "Pause", "Stop" -> {
                    positionMs = position()
                    transportState = if (name == "Pause") "PAUSED_PLAYBACK" else "STOPPED"
                    if (name == "Stop") positionMs = 0
                    ""
                }
                "Seek" -> {
                    // Unit is not read: Target is always taken as h:mm:ss with fractions dropped,
                    // so 1:02:03.5 gives 3,723 s, or 3,723,000 ms. The seek is accepted in any
                    // state.
                    positionMs = args["Target"].orEmpty().split(':').fold(0L) { total, part -> total * 60 + (part.toDoubleOrNull() ?: 0.0).toLong() } * 1000
                    if (transportState == "PLAYING") playStartedAt = System.currentTimeMillis()
                    ""
                }
                "GetTransportInfo" -> "<CurrentTransportState>$transportState</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                "GetPositionInfo" -> "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackURI>${escape(currentUri)}</TrackURI><RelTime>${time(position())}</RelTime><AbsTime>${time(position())}</AbsTime>"
                "GetMediaInfo" -> "<NrTracks>1</NrTracks><CurrentURI>${escape(currentUri)}</CurrentURI>"
                else -> return send(ex, 500, fault(401, "Invalid Action"))
            }
        }
        send(ex, 200, envelope("<u:${name}Response xmlns:u=\"$AVT\">$out</u:${name}Response>"))
    }

    /**
     * Position is wall-clock time since Play, not media time, so it runs past the end of the
     * media, and GetPositionInfo always reports a TrackDuration of 0:00:00.
     */
    private fun position() = if (transportState == "PLAYING") positionMs + System.currentTimeMillis() - playStartedAt else positionMs
    private fun time(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    // What a TV does with the URI it was given: asks for the start of the media.
    private fun fetch(uri: String): Int {
        val connection = URI.create(uri).toURL().openConnection() as HttpURLConnection
        connection.setRequestProperty("Range", "bytes=0-1023")
        return connection.responseCode.also { connection.inputStream.use { it.readBytes() }; connection.disconnect() }
    }

    /**
     * The description names an SCPD URL and an event URL, but start creates no context for either,
     * so HttpServer answers 404 where a real renderer serves them.
     */
    private fun description() = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>" +
        "<URLBase>http://127.0.0.1:${http.address.port}/</URLBase><device><deviceType>$DEVICE</deviceType><friendlyName>${escape(friendlyName)}</friendlyName>" +
        "<manufacturer>Stub</manufacturer><modelName>Stub Renderer</modelName><UDN>uuid:$uuid</UDN><serviceList><service>" +
        "<serviceType>$AVT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/dlna/AVTransport.xml</SCPDURL>" +
        "<controlURL>/dlna/AVTransport/control</controlURL><eventSubURL>/dlna/AVTransport/event</eventSubURL></service></serviceList></device></root>"

    private fun envelope(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun fault(code: Int, text: String) = envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
            "<errorCode>$code</errorCode><errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>",
    )

    private fun send(ex: HttpExchange, status: Int, xml: String) {
        val bytes = xml.toByteArray()
        ex.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    companion object {
        const val DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}
