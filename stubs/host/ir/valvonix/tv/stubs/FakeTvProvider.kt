package ir.valvonix.tv.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's TV provider (authority `android.media.tv`), which Robolectric lacks:
 * keeps launcher channels and preview programs in memory, so the app's inserts, updates, deletes
 * and queries of /channel[/<id>] and /preview_program[/<id>][?channel=<id>] work. [register] puts
 * it into the running Robolectric app; tests read what was stored with [channels] and [programs].
 */
class FakeTvProvider : ContentProvider() {
    private val tables = mapOf(CHANNELS to LinkedHashMap<Long, ContentValues>(), PROGRAMS to LinkedHashMap<Long, ContentValues>())
    /**
     * One counter numbers the rows of both tables, so a channel and a program never share an id,
     * whereas the platform's TV provider numbers each table on its own.
     */
    private var nextId = 1L

    override fun onCreate() = true

    /**
     * Gives null for every URI, where the platform's TV provider returns the channel or program
     * MIME type.
     */
    override fun getType(uri: Uri): String? = null

    @Synchronized
    fun channels(): List<ContentValues> = tables.getValue(CHANNELS).values.map(::ContentValues)

    @Synchronized
    fun programs(channelId: Long): List<ContentValues> = tables.getValue(PROGRAMS).values
        .filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }.map(::ContentValues)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = table(uri)?.takeIf { uri.pathSegments.size == 1 } ?: return null
        val id = nextId++
        table[id] = ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) }
        context?.contentResolver?.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val rows = matching(uri)
        rows.forEach { row ->
            val id = row.getAsLong(BaseColumns._ID)
            values?.let(row::putAll)
            row.put(BaseColumns._ID, id) // a row keeps its id
        }
        if (rows.isNotEmpty()) context?.contentResolver?.notifyChange(uri, null)
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = matching(uri).map { it.getAsLong(BaseColumns._ID) }
        ids.forEach { table(uri)?.remove(it) }
        if (ids.isNotEmpty()) context?.contentResolver?.notifyChange(uri, null)
        return ids.size
    }

    /**
     * Selection, its arguments and sort order are ignored, unlike the platform provider, which
     * applies them in SQL.
     */
    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val rows = matching(uri)
        val columns = projection ?: (listOf(BaseColumns._ID) + rows.flatMap { it.keySet() }).distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map(row::get)) } }
    }

    private fun table(uri: Uri) = tables[uri.pathSegments.firstOrNull()]?.takeIf { uri.authority == TvContract.AUTHORITY }

    // By id in the path, and for programs by the "channel" query parameter the TvContract URIs carry.
    private fun matching(uri: Uri): List<ContentValues> {
        val table = table(uri) ?: return emptyList()
        val id = uri.pathSegments.getOrNull(1)?.toLongOrNull()
        val channel = uri.getQueryParameter("channel")?.toLongOrNull()
        return table.values.filter { row ->
            (id == null || row.getAsLong(BaseColumns._ID) == id) &&
                (channel == null || row.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel)
        }
    }

    companion object {
        private const val CHANNELS = "channel"
        private const val PROGRAMS = "preview_program"

        fun register(): FakeTvProvider = Robolectric.setupContentProvider(FakeTvProvider::class.java, TvContract.AUTHORITY)
    }
}
