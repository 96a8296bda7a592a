// Stand-in for the part of androidx.tvprovider (served by no reachable registry) that the app's
// launcher channels use. Its values come from the platform's android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {
    fun buildChannelUri(channelId: Long): Uri = TvContract.buildChannelUri(channelId)

    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri =
        TvContract.buildPreviewProgramsUriForChannel(channelId)

    object Channels {
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
        const val TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW
        const val _ID = TvContract.Channels._ID
        const val COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID
    }

    object PreviewPrograms {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
        const val TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES
        const val ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9
    }
}
