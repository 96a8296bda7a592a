/*
 * Immutable description of one media variant: identity and display text, labels and badges, audio
 * and subtitle settings, offered qualities, and availability and download flags; castSubtitleUrl
 * defaults to empty so callers may omit it.
 */
package ir.valvonix.tv.data

data class MediaVariant(
    val number: Int,
    val key: String,
    val title: String,
    val kind: String,
    val labels: List<String>,
    val badges: List<String>,
    val inferred: Boolean,
    val audioLanguage: String,
    val subtitleMode: String,
    val subtitleUrl: String,
    val subtitleType: String?,
    val qualities: List<MediaQuality>,
    val available: Boolean,
    val downloadable: Boolean,
    val castSubtitleUrl: String = ""
)
