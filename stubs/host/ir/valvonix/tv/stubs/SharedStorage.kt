// Stand-in for the phone's shared storage behind the system folder picker (a DocumentsProvider).
package ir.valvonix.tv.stubs

import android.Manifest.permission.MANAGE_DOCUMENTS
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The phone's shared storage as the system folder picker offers it: a documents provider whose
 * tree "primary:Subtitles" is a folder of the app's files. A created file is opened for writing
 * through the content resolver's registered stream (Robolectric can't close a provider's file
 * descriptor unless java.io is opened to it).
 */
class SharedStorage : DocumentsProvider() {
    val folder get() = File(context!!.filesDir, "Subtitles").apply { mkdirs() }
    override fun onCreate() = true
    override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection)
    override fun queryDocument(id: String, projection: Array<String>?) = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf(id)) }
    override fun queryChildDocuments(id: String, projection: Array<String>?, order: String?) = MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID))
    override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
    override fun createDocument(parent: String, mimeType: String, name: String) = "$parent/$name".also { id ->
        val uri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, parent), id)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(File(folder, name)) }
    }
    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor = throw FileNotFoundException(id)

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        fun install(): SharedStorage = Robolectric.buildContentProvider(SharedStorage::class.java).create(ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = MANAGE_DOCUMENTS
            writePermission = MANAGE_DOCUMENTS
        }).get()
    }
}
