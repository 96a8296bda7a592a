/*
 * Returns percent divided by 100, so 40 gives a progress fraction of 0.4.
 */
package ir.valvonix.tv.ui

private class MobileContinueRowProgress(private val percent: Float) : () -> Float {
    override fun invoke(): Float {
        return percent / 100f
    }
}
