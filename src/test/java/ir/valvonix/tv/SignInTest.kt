package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun startReportsLaunchMergesDomainsAndShowsTheDeviceCode() {
        waitFor("a device code") { state.pairing != null }
        node(state.pairing!!.userCode)
        waitForText("${server.site}/activate", substring = true)
        assertTrue(server.launches.isNotEmpty())
        assertEquals(server.site, state.serverDomain)
        assertEquals(null, state.session)
    }

    @Test
    fun deviceCodeApprovedOnTheServerSignsInAndLoadsHome() {
        signIn()
        assertEquals("device", state.session!!.loginMethod)
        assertTrue(state.homeRows.any { it.key == "suggestions" })
        waitForText(state.homeRows.first().title)
    }
}
