/*
 * Publishes the app's home rows as Android TV launcher preview channels through the TvContract
 * provider, with one channel per fixed key. sync builds a ChannelSpec for each key, and
 * syncChannel then updates or inserts the channel row, deletes its preview programs and inserts up
 * to the item cap again. Channel ids are cached in SharedPreferences under the bare key. Next to
 * each id sit count_ and error_ entries that record the outcome of the last sync. resolveChannelId
 * reads this cache and falls back to querying the provider.
 */
package ir.valvonix.tv.launcher

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LauncherChannelManager(private val context: Context) {
    /**
     * Holds three kinds of entry: key to channel id as a Long, count_key to the number of programs
     * inserted, and error_key to the simple class name of the last exception.
     */
    private val prefs = context.getSharedPreferences("ef_launcher_channels", Context.MODE_PRIVATE)

    suspend fun sync(rows: List<HomeRow>, continueItems: List<ContentCard>) = withContext(Dispatchers.IO) {
        // Preview channels and programs need API 26, so older devices get no writes at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@withContext
        // A row key that is missing from rows gives the fallback title and an empty list, so that
        // channel still exists but ends up with no programs.
        val specs = listOf(
            ChannelSpec("continue", "ادامه تماشا", continueItems),
            ChannelSpec("suggestions", rows.firstOrNull { it.key == "suggestions" }?.title ?: "ویژه\u200cها", rows.firstOrNull { it.key == "suggestions" }?.items.orEmpty()),
            ChannelSpec("new_and_iranian", rows.firstOrNull { it.key == "new_and_iranian" }?.title ?: "بروزرسانی\u200cهای ایرانی", rows.firstOrNull { it.key == "new_and_iranian" }?.items.orEmpty()),
            ChannelSpec("foreign_series", rows.firstOrNull { it.key == "foreign_series" }?.title ?: "بروزرسانی\u200cهای خارجی", rows.firstOrNull { it.key == "foreign_series" }?.items.orEmpty())
        )
        specs.forEach { spec ->
            runCatching { syncChannel(spec) }.onFailure {
                prefs.edit()
                    .putInt("count_${spec.key}", 0)
                    .putString("error_${spec.key}", it.javaClass.simpleName)
                    .apply()
            }
        }
    }

    /**
     * Deletes only the preview programs and keeps the channel rows and cached ids. Keys with no
     * resolvable id are skipped, and any exception is swallowed by runCatching.
     */
    suspend fun clear() = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@withContext
        listOf("continue", "suggestions", "new_and_iranian", "foreign_series").forEach { key ->
            runCatching {
                val channelId = resolveChannelId(key)
                if (channelId > 0) {
                    context.contentResolver.delete(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null)
                    prefs.edit().putInt("count_$key", 0).remove("error_$key").apply()
                }
            }
        }
    }

    private fun syncChannel(spec: ChannelSpec) {
        val existingId = resolveChannelId(spec.key)
        // An update that affects 0 rows falls through to insert, and the new id then overwrites
        // the stale cached one at the putLong below.
        val channelId = if (existingId > 0) {
            val updated = context.contentResolver.update(TvContractCompat.buildChannelUri(existingId), channelValues(spec), null, null)
            if (updated > 0) existingId else -1L
        } else -1L
        val finalChannelId = when {
            channelId > 0 -> channelId
            else -> {
                // A null insert result or a non-numeric last path segment returns early, so
                // neither programs nor the count and error entries are touched.
                val uri = context.contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, channelValues(spec)) ?: return
                val id = uri.lastPathSegment?.toLongOrNull() ?: return
                prefs.edit().putLong(spec.key, id).apply()
                id
            }
        }

        // Programs are replaced wholesale rather than diffed, so items gone from the list
        // disappear from the launcher.
        context.contentResolver.delete(TvContractCompat.buildPreviewProgramsUriForChannel(finalChannelId), null, null)
        var inserted = 0
        // The index drives the weight, so the first item gets 1000 and the 20th gets 981, which
        // keeps launcher order equal to list order.
        spec.items.take(MAX_LAUNCHER_PROGRAMS).forEachIndexed { index, item ->
            val poster = item.backdrop.ifBlank { item.poster }
            // The percent is clamped, so 123.4 becomes 100. For a series with season 2 and episode
            // 5, the season and episode parts are appended. Null progress gives an empty label.
            val watchLabel = item.progress?.let {
                buildString {
                    append("\u066a${it.percent.coerceIn(0f, 100f).toInt()} تماشا شده")
                    if (item.type == "series" && it.seasonNo > 0 && it.episodeNo > 0) {
                        append(" — فصل ")
                        append(it.seasonNo)
                        append("، قسمت ")
                        append(it.episodeNo)
                    }
                }
            }.orEmpty()
            // Blank parts are dropped and equal ones collapse, so an excerpt identical to the
            // label appears only once.
            val description = if (spec.key == "continue") {
                listOf(watchLabel, item.excerpt).filter { it.isNotBlank() }.distinct().joinToString("\n")
            } else {
                listOf(item.updateText, item.excerpt).filter { it.isNotBlank() }.distinct().joinToString("\n")
            }
            val builder = PreviewProgram.Builder()
                .setChannelId(finalChannelId)
                .setType(if (item.type == "series") TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES else TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setTitle(item.title)
                .setDescription(description)
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setIntentUri(Uri.parse("valvonix://${if (spec.key == "continue") "resume" else "content"}/${item.id}"))
                .setInternalProviderId("${spec.key}-${item.id}")
                .setWeight(1000 - index)
            if (poster.isNotBlank()) builder.setPosterArtUri(Uri.parse(poster))
            // A failed insert is skipped, so inserted can end up lower than the number of items
            // taken.
            val uri = runCatching {
                context.contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues())
            }.getOrNull()
            if (uri != null) inserted++
        }
        prefs.edit().putInt("count_${spec.key}", inserted).remove("error_${spec.key}").apply()
    }

    // Cached id first, otherwise look the channel up by its internal provider id and cache it.
    private fun resolveChannelId(key: String): Long {
        val cached = prefs.getLong(key, -1L)
        // Stored values of 0 or below count as absent.
        if (cached > 0) return cached
        val providerId = "valvonix-$key"
        // Scans every returned channel for an exact match on the internal provider id. A null
        // cursor yields -1.
        return context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            arrayOf(TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID),
            null, null, null
        )?.use { c ->
            val idIndex = c.getColumnIndex(TvContractCompat.Channels._ID)
            val providerIndex = c.getColumnIndex(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            while (c.moveToNext()) {
                // getColumnIndex gives -1 for an absent column, hence the index checks.
                if (providerIndex >= 0 && c.getString(providerIndex) == providerId && idIndex >= 0) {
                    val id = c.getLong(idIndex)
                    prefs.edit().putLong(key, id).apply()
                    return id
                }
            }
            -1L
        } ?: -1L
    }

    /**
     * Uses the same "valvonix-key" provider id that resolveChannelId matches, so a channel can be
     * found again after the prefs are cleared.
     */
    private fun channelValues(spec: ChannelSpec): ContentValues {
        return Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(spec.title)
            .setInternalProviderId("valvonix-${spec.key}")
            .setAppLinkIntentUri(Uri.parse("valvonix://home"))
            .build()
            .toContentValues()
    }

    private fun removeChannel(key: String) {
        val channelId = prefs.getLong(key, -1L)
        if (channelId > 0) {
            context.contentResolver.delete(TvContractCompat.buildChannelUri(channelId), null, null)
        }
        // All three entries for the key are dropped even when no id was cached.
        prefs.edit().remove(key).remove("count_$key").remove("error_$key").apply()
    }

    private data class ChannelSpec(val key: String, val title: String, val items: List<ContentCard>)

    companion object {
        /**
         * Upper bound on programs inserted per channel in each sync.
         */
        private const val MAX_LAUNCHER_PROGRAMS = 20
    }
}
