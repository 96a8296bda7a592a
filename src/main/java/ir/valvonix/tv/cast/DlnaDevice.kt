/*
 * Pairs a device's display name with the URL used to control it.
 */
package ir.valvonix.tv.cast

data class DlnaDevice(val name: String, val controlUrl: String)
