package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound browsePage reference; the name and descriptor must match that method.
 */
private class BrowsePageRef(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "browsePage", "browsePage(I)V", 0), Function1<Int, Unit> {
    override fun invoke(p0: Int) {
        (receiver as MainViewModel).browsePage(p0)
    }
}
