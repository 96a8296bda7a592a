// Stand-in for androidx.tvprovider's PreviewProgram: a program row of a preview channel as
// TvContract columns.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri

/**
 * Unlike androidx's PreviewProgram, this stub has no getters or fromCursor, and its Builder sets
 * only nine columns; rows leave only as ContentValues copies.
 */
class PreviewProgram private constructor(private val values: ContentValues) {
    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        fun setChannelId(channelId: Long) = apply { values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }

        fun setType(type: Int) = apply { values.put(PreviewPrograms.COLUMN_TYPE, type) }

        fun setTitle(title: String) = apply { values.put(PreviewPrograms.COLUMN_TITLE, title) }

        fun setDescription(description: String) = apply {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description)
        }

        fun setPosterArtAspectRatio(ratio: Int) = apply {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio)
        }

        fun setPosterArtUri(uri: Uri) = apply { values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }

        fun setIntentUri(uri: Uri) = apply { values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }

        fun setInternalProviderId(id: String) = apply { values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }

        fun setWeight(weight: Int) = apply { values.put(PreviewPrograms.COLUMN_WEIGHT, weight) }

        fun build() = PreviewProgram(ContentValues(values))
    }
}
