/*
 * Builds a new SessionStore for every step, so each read shows what outlives the instance that
 * saved it. A saved session reads back equal, but one whose user id is 0 or whose token is only
 * blank reads back as null. After clear, the session is gone and lastEntitlementCheckMs reads 0.
 */
package ir.valvonix.tv.data

import ir.valvonix.tv.stubs.StubHostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(StubHostRunner::class)
class SessionStoreTest {
    @Test
    fun aSavedSessionIsReadBackUnlessItHasNoUserIdOrTokenAndClearRemovesIt() {
        val app = RuntimeEnvironment.getApplication()
        val user = TvUser(7, "سارا", "vip", true, "sara", 12, "2030-01-01 00:00:00", 2)
        val session = AuthSession("token-1", "2030-01-01 00:00:00", user, 2, "password")
        SessionStore(app).save(session)
        assertEquals(session, SessionStore(app).session.value)
        SessionStore(app).save(session.copy(user = user.copy(id = 0)))
        assertNull(SessionStore(app).session.value)
        SessionStore(app).save(session.copy(token = " "))
        assertNull(SessionStore(app).session.value)
        SessionStore(app).apply { save(session); clear() }
        assertNull(SessionStore(app).session.value)
        assertEquals(0L, SessionStore(app).lastEntitlementCheckMs)
    }
}
