package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound browsePage reference; a receiver that isn't a MainViewModel throws ClassCastException.
 */
internal class BrowsePageRef(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(p0: Int) {
        (receiver as MainViewModel).browsePage(p0)
    }
}
