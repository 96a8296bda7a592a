// Stand-in for androidx.tvprovider's Channel: a launcher channel row as TvContract columns.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract
import android.net.Uri

/**
 * Unlike androidx's Channel, this stub has no getters or fromCursor; its values leave only as
 * ContentValues copies.
 */
class Channel private constructor(private val values: ContentValues) {
    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        fun setType(type: String) = apply { values.put(TvContract.Channels.COLUMN_TYPE, type) }

        fun setDisplayName(name: String) = apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }

        fun setInternalProviderId(id: String) = apply {
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id)
        }

        fun setAppLinkIntentUri(uri: Uri) = apply {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString())
        }

        fun build() = Channel(ContentValues(values))
    }
}
