package dev.controlapp.android.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Creation, hashing, and 5-attempt lockout for the PIN that guards focus and schedules.
 *
 * PBKDF2WithHmacSHA256 at 600 000 iterations; after too many failures a 30 s lockout applies.
 * Pure and synchronous so every branch is testable directly.
 */
object PinPolicy {
    const val LENGTH = 6
    private const val MAX_ATTEMPTS = 5
    private const val LOCK_MILLIS = 30_000L
    private const val HASH_ITERATIONS = 600_000

    private val random = SecureRandom()
    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    fun isValid(pin: String) = pin.length == LENGTH && pin.all { it in '0'..'9' }

    fun create(pin: String): AppPin {
        require(isValid(pin))
        val salt = ByteArray(16).also(random::nextBytes)
        return AppPin(encoder.encodeToString(salt), encoder.encodeToString(hash(pin, salt)))
    }

    /**
     * Checks [attempt] against [stored] at wall-clock time [nowMillis]. The returned value carries
     * the counters to persist along with the result.
     */
    fun verify(stored: AppPin?, attempt: String?, nowMillis: Long): PinCheck {
        if (stored == null) {
            // With no stored PIN, only a null attempt is accepted.
            return PinCheck(null, if (attempt == null) PinResult.Accepted else PinResult.Rejected)
        }
        // The lockout is checked before anything else, so during it nothing is hashed and the
        // counters stay unchanged.
        if (nowMillis < stored.retryAtMillis) {
            return PinCheck(stored, PinResult.Locked(stored.retryAtMillis))
        }
        // Malformed attempts are rejected without counting toward the lockout.
        if (attempt == null || !isValid(attempt)) {
            return PinCheck(stored, PinResult.Rejected)
        }
        if (matches(stored, attempt)) {
            return PinCheck(stored.copy(failedAttempts = 0, retryAtMillis = 0), PinResult.Accepted)
        }

        // After an expired lockout the count starts again from zero.
        val counted = (if (stored.retryAtMillis > 0) 0 else stored.failedAttempts) + 1
        // E.g. four stored failures plus this one make 5, which locks until nowMillis + 30 000.
        if (counted >= MAX_ATTEMPTS) {
            val lockedUntil = nowMillis + LOCK_MILLIS
            return PinCheck(
                stored.copy(failedAttempts = counted, retryAtMillis = lockedUntil),
                PinResult.Locked(lockedUntil),
            )
        }
        return PinCheck(
            stored.copy(failedAttempts = counted, retryAtMillis = 0),
            PinResult.Rejected,
        )
    }

    private fun matches(stored: AppPin, attempt: String): Boolean {
        val salt = try {
            decoder.decode(stored.salt)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val expected = try {
            decoder.decode(stored.verifier)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // create writes a 16-byte salt and a 32-byte hash; stored values of any other size never
        // match.
        if (salt.size != 16 || expected.size != 32) return false
        // Compared in constant time.
        return MessageDigest.isEqual(expected, hash(attempt, salt))
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, HASH_ITERATIONS, 256)
        // PBEKeySpec keeps its own copy of the characters, which is cleared in the finally block.
        chars.fill('\u0000')
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
