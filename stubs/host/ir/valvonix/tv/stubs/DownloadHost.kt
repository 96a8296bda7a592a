// Stand-ins for the phone's part in downloads: running the services the app starts, an online
// network, and the MediaStore Downloads collection that public downloads are published to.
package ir.valvonix.tv.stubs

import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part for the app's services, which Robolectric only records: each start is handed to
 * onStartCommand in order, one created instance per service class, as Android would.
 */
object StartedServices {
    private val running = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    fun run() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            if (!name.startsWith("ir.valvonix.")) continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Service>
            running.getOrPut(name) { Robolectric.buildService(type).create() }.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun stop() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    /** A phone online: its network is validated, which Robolectric's default network is not. */
    fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}

/**
 * The phone's MediaStore for the public Downloads collection; Robolectric's own stand-in refuses
 * any video outside DCIM, Movies and Pictures, as a phone does only for the video collection.
 */
class DownloadsMediaStore : ContentProvider() {
    val files = HashMap<Uri, File>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = Uri.withAppendedPath(uri, "${files.size + 1}")
        val file = File.createTempFile("download", null).also { files[item] = it }
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
        return item
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (uri in files) 1 else 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri)?.delete() == true) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): DownloadsMediaStore = Robolectric.setupContentProvider(DownloadsMediaStore::class.java, "media")
    }
}
