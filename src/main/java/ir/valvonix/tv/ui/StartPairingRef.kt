/*
 * Hands out the view model's startPairing as a no-argument callback.
 */
package ir.valvonix.tv.ui

internal fun startPairingRef(viewModel: MainViewModel): () -> Unit = viewModel::startPairing
