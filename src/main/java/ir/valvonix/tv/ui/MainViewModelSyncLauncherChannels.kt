/*
 * Forwards the landing data's home rows and content cards to launcherChannels.sync, leaving out
 * the tab list.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.TvTab

internal suspend fun MainViewModel.syncLauncherChannels(landing: Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>) {
    launcherChannels.sync(landing.first, landing.third)
}
