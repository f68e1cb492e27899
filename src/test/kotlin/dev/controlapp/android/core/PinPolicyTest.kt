/*
 * Checks PinPolicy.create and verify. verify returns a PinCheck holding the updated pin and a
 * result. A wrong PIN adds one failure, the fifth failure locks for 30 seconds, and a right PIN
 * comes back as the created pin with no failures counted.
 */
package dev.controlapp.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PinPolicyTest {
    private val now = 1_000_000L

    // Each check of a well-formed PIN hashes it, which is slow by design: few of them here.
    @Test
    fun aCreatedPinOpensAndAWrongOneCounts() {
        val pin = PinPolicy.create("123456")
        assertEquals(PinCheck(pin, PinResult.Accepted), PinPolicy.verify(pin.copy(failedAttempts = 3), "123456", now))
        assertEquals(PinCheck(pin.copy(failedAttempts = 1), PinResult.Rejected), PinPolicy.verify(pin, "654321", now))
        // With no PIN set, a null attempt is accepted and a typed one is rejected.
        assertEquals(PinCheck(null, PinResult.Accepted), PinPolicy.verify(null, null, now))
        assertEquals(PinCheck(null, PinResult.Rejected), PinPolicy.verify(null, "123456", now))
    }

    @Test
    fun malformedAttemptsAreNotCounted() {
        // assertSame shows that the very same object comes back for each malformed attempt, so the
        // count stays at 4.
        val pin = AppPin("c2FsdA==", "dmVyaWZpZXI=", failedAttempts = 4)
        listOf(null, "12345", "12345a", "1234567").forEach {
            assertSame(pin, PinPolicy.verify(pin, it, now).pin)
        }
    }

    @Test
    fun theFifthFailureLocksForThirtySecondsAndCountingRestartsAfterwards() {
        val pin = PinPolicy.create("123456")
        val locked = PinPolicy.verify(pin.copy(failedAttempts = 4), "000000", now)
        assertEquals(PinCheck(pin.copy(failedAttempts = 5, retryAtMillis = now + 30_000), PinResult.Locked(now + 30_000)), locked)
        // While locked even the right PIN is refused and nothing changes.
        assertSame(locked.pin, PinPolicy.verify(locked.pin, "123456", now + 29_999).pin)
        assertEquals(PinResult.Locked(now + 30_000), PinPolicy.verify(locked.pin, "123456", now + 29_999).result)
        // Once the lock has passed, a wrong PIN counts from 1 again, not 6.
        assertEquals(PinCheck(pin.copy(failedAttempts = 1), PinResult.Rejected), PinPolicy.verify(locked.pin, "000000", now + 30_000))
    }
}
