/*
 * Hands out the view model's setPasswordMode as a Boolean callback.
 */
package ir.valvonix.tv.ui

internal fun passwordModeRef(viewModel: MainViewModel): (Boolean) -> Unit = viewModel::setPasswordMode
