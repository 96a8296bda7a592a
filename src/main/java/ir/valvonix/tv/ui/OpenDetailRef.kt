package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound openDetail reference; a receiver that isn't a MainViewModel throws ClassCastException.
 */
internal class OpenDetailRef(private val receiver: Any) : (Long) -> Unit {
    override fun invoke(p0: Long) {
        (receiver as MainViewModel).openDetail(p0)
    }
}
