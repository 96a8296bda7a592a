/*
 * Hands out the view model's passwordLogin as a three-string callback.
 */
package ir.valvonix.tv.ui

internal fun passwordLoginRef(viewModel: MainViewModel): (String, String, String) -> Unit =
    viewModel::passwordLogin
