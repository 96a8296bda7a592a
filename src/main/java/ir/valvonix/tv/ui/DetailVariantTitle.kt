/*
 * Exposes displayVariantTitle as a function value that names a media variant.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaVariant

internal val detailVariantTitle: (MediaVariant) -> String = ::displayVariantTitle
