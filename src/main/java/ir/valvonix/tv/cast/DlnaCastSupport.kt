/*
 * Casts the current selection to a DLNA/UPnP TV on the local network. When the dialog opens, it
 * reads the discovery address from preferences and sends an SSDP M-SEARCH on the IO dispatcher.
 * Each LOCATION that replies is turned into a device by reading its XML description, and the
 * devices are listed. Tapping one sends SetAVTransportURI and then Play as SOAP POSTs to that
 * device's control URL, and the local ExoPlayer pauses only when both succeed. Failures in
 * discovery or sending are caught and shown as a status line; nothing is thrown into the UI.
 */
package ir.valvonix.tv.cast

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

/**
 * Where the SSDP search is sent, as "host:port", in the "ef_playback_preferences" file. The
 * default is the UPnP multicast group; runs and tests point it at a renderer on this machine.
 */
internal const val DLNA_DISCOVERY_ADDRESS = "dlna_discovery_address"
internal const val DEFAULT_DLNA_DISCOVERY_ADDRESS = "239.255.255.250:1900"

/**
 * Used in three places: as the ST target of the search, as the SOAP action namespace, and as the
 * prefix of the SOAPACTION header.
 */
private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
/**
 * How long replies are collected. The search sends MX: 2, which asks renderers to answer within
 * two seconds, so this leaves a margin.
 */
private const val SEARCH_WINDOW_MS = 3_000L

@Composable
fun DlnaPlaybackDialog(
    selection: PlaybackSelection,
    player: ExoPlayer,
    visible: Boolean,
    onDismiss: () -> Unit,
) {
    // Returning before any remember call means that hiding the dialog drops its device list and
    // status. Reopening it starts again from the searching message.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf(emptyList<DlnaDevice>()) }
    var status by remember { mutableStateOf("در حال جستجوی تلویزیون\u200cها…") }

    // Searches again each time the dialog opens; the search itself runs off the main thread.
    LaunchedEffect(Unit) {
        // The elvis covers a null stored under the key, which getString returns as it is.
        val address = context.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE)
            .getString(DLNA_DISCOVERY_ADDRESS, DEFAULT_DLNA_DISCOVERY_ADDRESS) ?: DEFAULT_DLNA_DISCOVERY_ADDRESS
        // Any exception from discovery becomes an empty list, so the user sees the no-TV message
        // instead of a crash.
        devices = withContext(Dispatchers.IO) { runCatching { discoverDlnaDevices(context, address) }.getOrDefault(emptyList()) }
        status = if (devices.isEmpty()) "تلویزیونی در این شبکه پیدا نشد." else "تلویزیون را انتخاب کنید:"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = DlnaCastSupportSingletons.closeButtonLabel) },
        title = DlnaCastSupportSingletons.castDialogTitle,
        text = {
            Column {
                Text(status)
                devices.forEach { device ->
                    TextButton(onClick = {
                        status = "در حال ارسال به ${device.name}…"
                        scope.launch {
                            // Both SOAP actions run off the main thread and must both succeed. On
                            // failure the dialog stays open, so another device can be tried.
                            runCatching { withContext(Dispatchers.IO) { playOnDevice(device, selection) } }
                                .onSuccess {
                                    // The TV plays now, so the phone stops.
                                    player.pause()
                                    onDismiss()
                                }
                                .onFailure { status = "پخش روی ${device.name} انجام نشد." }
                        }
                    }) { Text(device.name) }
                }
            }
        },
    )
}

/**
 * Sends one M-SEARCH for AVTransport renderers and reads the description behind each LOCATION
 * that answers within the search window.
 */
private fun discoverDlnaDevices(context: Context, address: String): List<DlnaDevice> {
    val host = address.substringBeforeLast(':')
    val port = address.substringAfterLast(':').toIntOrNull() ?: 1900
    // Some phones drop multicast replies unless a multicast lock is held.
    val lock = runCatching {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("ef-dlna").apply { acquire() }
    }.getOrNull()
    try {
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            // SSDP headers end in CRLF, and an empty line closes the request; HOST repeats the
            // address the search is sent to.
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: $host:$port\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $AV_TRANSPORT\r\n\r\n"
                .toByteArray()
            socket.send(DatagramPacket(search, search.size, InetAddress.getByName(host), port))
            val locations = linkedSetOf<String>()
            val buffer = ByteArray(4096)
            val deadline = System.currentTimeMillis() + SEARCH_WINDOW_MS
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // A timeout only means no reply arrived yet; the loop goes back to check the
                    // deadline.
                    continue
                }
                String(packet.data, 0, packet.length).lineSequence()
                    .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                    ?.let { locations += it }
            }
            // One renderer can answer several times; the set keeps each description read once.
            return locations.mapNotNull { runCatching { describeDevice(it) }.getOrNull() }.distinct()
        }
    } finally {
        // Runs whether discovery returns or throws. The lock is null when creating or acquiring it
        // failed.
        lock?.release()
    }
}

/**
 * Reads friendlyName and the AVTransport controlURL, made absolute against URLBase or the
 * description's own address.
 */
private fun describeDevice(location: String): DlnaDevice? {
    val connection = URL(location).openConnection() as HttpURLConnection
    val document = try {
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        // A failed connect or an unparseable document throws from here. discoverDlnaDevices
        // catches that and drops the location.
        connection.inputStream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    } finally {
        // Disconnects in finally, so the connection is closed even when parsing throws.
        connection.disconnect()
    }
    // getElementsByTagName searches all descendants, so this gives the first match anywhere below
    // the element, trimmed, or "" when there is none.
    fun Element.child(name: String) = getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
    val root = document.documentElement
    val services = root.getElementsByTagName("service")
    for (index in 0 until services.length) {
        val service = services.item(index) as Element
        // A prefix match, so any AVTransport version number is accepted.
        if (!service.child("serviceType").startsWith("urn:schemas-upnp-org:service:AVTransport")) continue
        val base = URL(root.child("URLBase").ifBlank { location })
        val name = root.child("friendlyName").ifBlank { base.host }
        // The first AVTransport service in document order decides the device.
        return DlnaDevice(name, URL(base, service.child("controlURL")).toString())
    }
    // Null when no AVTransport service exists; the caller's mapNotNull drops it.
    return null
}

private fun playOnDevice(device: DlnaDevice, selection: PlaybackSelection) {
    val url = selection.quality.url
    val mimeType = selection.quality.mimeType.ifBlank { "video/mp4" }
    // The DIDL-Lite item gives the renderer a title, a video class and a res with the stream's
    // protocolInfo; each value is escaped before insertion.
    val metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
        "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${xmlEscape(selection.displayTitle)}</dc:title>" +
        "<upnp:class>object.item.videoItem</upnp:class>" +
        "<res protocolInfo=\"http-get:*:$mimeType:*\">${xmlEscape(url)}</res></item></DIDL-Lite>"
    // The URI must be set before Play; if this throws, Play is never sent. The metadata is escaped
    // once more because it travels as text inside the SOAP argument.
    sendAvTransportAction(
        device.controlUrl,
        "SetAVTransportURI",
        "<CurrentURI>${xmlEscape(url)}</CurrentURI><CurrentURIMetaData>${xmlEscape(metadata)}</CurrentURIMetaData>",
    )
    // Speed 1 requests normal-rate playback.
    sendAvTransportAction(device.controlUrl, "Play", "<Speed>1</Speed>")
}

private fun sendAvTransportAction(controlUrl: String, action: String, arguments: String) {
    // Every action targets InstanceID 0, and the action element is placed in the AVTransport
    // namespace.
    val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
        "<u:$action xmlns:u=\"$AV_TRANSPORT\"><InstanceID>0</InstanceID>$arguments</u:$action>" +
        "</s:Body></s:Envelope>"
    val connection = URL(controlUrl).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        // The header value is quoted, for example
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        connection.setRequestProperty("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
        // toByteArray encodes as UTF-8, matching the charset declared in Content-Type.
        connection.outputStream.use { it.write(body.toByteArray()) }
        // A renderer reports a refused action as a 500 with a UPnP error body.
        if (connection.responseCode !in 200..299) throw IOException("$action: HTTP ${connection.responseCode}")
    } finally {
        // Disconnects even when writing or the status check throws.
        connection.disconnect()
    }
}

/**
 * Ampersand is replaced first so the entities made by later steps are not escaped again. If it
 * came last, "<" would become "&amp;lt;" instead of "&lt;".
 */
private fun xmlEscape(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
