package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound openDetail reference; the name and descriptor must match that method.
 */
private class OpenDetailRef(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "openDetail", "openDetail(J)V", 0), Function1<Long, Unit> {
    override fun invoke(p0: Long) {
        (receiver as MainViewModel).openDetail(p0)
    }
}
