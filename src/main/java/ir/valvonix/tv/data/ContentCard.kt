/*
 * Holds one content item's display and playability data; dubbing and subtitle flags, update text,
 * watch progress and genres default to false, empty or null.
 */
package ir.valvonix.tv.data

data class ContentCard(
    val id: Long,
    val title: String,
    val type: String,
    val poster: String,
    val backdrop: String,
    val excerpt: String,
    val year: String,
    val imdb: String,
    val isPrivate: Boolean,
    val canPlay: Boolean,
    val dubbed: Boolean = false,
    val subtitled: Boolean = false,
    val updateText: String = "",
    val progress: WatchProgress? = null,
    val genres: List<String> = emptyList()
)
