package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.PairingPoll
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.pollPairing(pairing: DevicePairing) {
    // Deadline in wall-clock ms; e.g. expiresInSeconds 600 gives now + 600,000.
    val deadline = System.currentTimeMillis() + pairing.expiresInSeconds * 1000L
    var interval = pairing.pollingIntervalSeconds
    while (System.currentTimeMillis() < deadline) {
        // Waits before each poll, including the first; intervals below 2 s are raised to 2 s.
        delay(interval.coerceAtLeast(2) * 1000L)
        try {
            when (val poll = repository.pollPairing(pairing.deviceCode)) {
                is PairingPoll.Pending -> interval = poll.retryAfterSeconds
                is PairingPoll.Authorized -> {
                    mutableState.value = mutableState.value.copy(loading = false, session = poll.session, pairing = null)
                    loadLanding()
                    return
                }
            }
        } catch (error: ApiException) {
            // Only an API code containing "expired" stops polling; other API errors retry next
            // interval.
            if (error.apiCode.contains("expired")) break
        } catch (_: Exception) {
            // Back off briefly before the next regular poll.
            delay(3_000)
        }
    }
    // Reached when time runs out or the code expired; clears the pairing.
    mutableState.value = mutableState.value.copy(pairing = null, errorMessage = "زمان کد اتصال تمام شد؛ کد تازه بگیرید.")
}
