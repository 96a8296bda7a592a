/*
 * Runs LauncherChannelManager against the stub TV provider and reads back the channels it made and
 * their programs' intent URIs. Channels are found by their internal provider id with the valvonix-
 * prefix removed. sync is expected to keep one channel for each of four fixed keys, whichever rows
 * are passed, and clear to empty those channels without removing them.
 */
package ir.valvonix.tv.launcher

import android.content.Context
import android.media.tv.TvContract.Channels
import android.media.tv.TvContract.PreviewPrograms
import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubHostRunner::class)
class LauncherTest {
    private val provider get() = StubHost.tvProvider

    private fun cards(from: Int, count: Int) =
        (from until from + count).map { ContentCard(it.toLong(), "t$it", "film", "", "", "", "", "", false, true) }

    private fun channelIds() = provider.channels().associate {
        it.getAsString(Channels.COLUMN_INTERNAL_PROVIDER_ID).removePrefix("valvonix-") to it.getAsLong(Channels._ID)
    }

    private fun links(key: String) = provider.programs(channelIds().getValue(key)).map { it.getAsString(PreviewPrograms.COLUMN_INTENT_URI) }

    @Test
    fun syncKeepsOneChannelPerKeyWithAtMostTwentyProgramsAndClearEmptiesThem() = runBlocking {
        val launcher = LauncherChannelManager(ApplicationProvider.getApplicationContext<Context>())
        val rows = listOf(HomeRow("suggestions", "S", "catalog", cards(1, 25)), HomeRow("dubbed", "D", "catalog", cards(100, 3)))
        launcher.sync(rows, cards(50, 2))
        // The dubbed row gets no channel of its own, while two keys get channels with no row
        // behind them.
        assertEquals(setOf("continue", "suggestions", "new_and_iranian", "foreign_series"), channelIds().keys)
        assertEquals(listOf("valvonix://resume/50", "valvonix://resume/51"), links("continue"))
        // The 25 suggestion cards are cut to the first 20 programs.
        assertEquals((1..20).map { "valvonix://content/$it" }, links("suggestions"))
        assertEquals(emptyList<String>(), links("new_and_iranian"))

        // A later sync reuses the channels and replaces their programs.
        launcher.sync(listOf(rows[0].copy(items = cards(7, 1))), cards(60, 1))
        // There are still four channels, so the second sync made no new ones.
        assertEquals(4, provider.channels().size)
        assertEquals(listOf("valvonix://content/7"), links("suggestions"))
        assertEquals(listOf("valvonix://resume/60"), links("continue"))

        launcher.clear()
        assertEquals(4, provider.channels().size)
        assertEquals(emptyList<String>(), channelIds().keys.flatMap(::links))
    }
}
