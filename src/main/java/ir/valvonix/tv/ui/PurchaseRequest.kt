/*
 * Fetches a signed web purchase URL and reports busy, error, URL and open flags through the
 * caller's Compose states.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

suspend fun runPurchaseRequest(
    purchaseBusy: MutableState<Boolean>,
    purchaseError: MutableState<String>,
    serverDomain: String,
    token: String,
    purchaseUrl: MutableState<String>,
    purchaseOpen: MutableState<Boolean>
) {
    // Busy is set and any old error cleared before the request, so the UI shows the new attempt.
    purchaseBusy.value = true
    purchaseError.value = ""
    runCatching { fetchWebPurchaseUrl(serverDomain, token) }
        .onSuccess { signedUrl ->
            purchaseUrl.value = signedUrl
            // The URL is stored before purchaseOpen flips, so anything reacting to the flag
            // already sees it.
            purchaseOpen.value = true
        }
        .onFailure {
            // A failure with no message falls back to a fixed error text.
            purchaseError.value = it.message ?: "ورود به صفحه خرید انجام نشد."
        }
    // Reached after either outcome because runCatching catches the fetch's exception.
    purchaseBusy.value = false
}
