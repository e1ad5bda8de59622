/*
 * Drives the biometric channel through ChannelTest: an alias's key is created, found and removed
 * in the in-memory keystore, and a prompt is ended by Robolectric's shadow with either success or
 * an error.
 */
package app.platform

import android.os.Looper
import androidx.biometric.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometricHandlerTest : ChannelTest("flutter.dev/AndroidNative/bio") {
    @Test
    fun keyLifecycle() {
        // keyCheck answers 2 for an alias with no key and 0 once genKey has made one, so the last
        // check shows removeKey returns the alias to the absent state.
        assertEquals(2, send("keyCheck", "keyAlias" to "pay").value)
        assertEquals(true, send("genKey", "keyAlias" to "pay").value)
        assertEquals(0, send("keyCheck", "keyAlias" to "pay").value)
        assertEquals(true, send("removeKey", "keyAlias" to "pay").value)
        assertEquals(2, send("keyCheck", "keyAlias" to "pay").value)
    }

    @Test
    fun bioAuthSucceeds() {
        val reply = bioAuthStart()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The reply holds a value only after await runs the main looper, because the prompt's
        // callback is posted there rather than answered inside send.
        assertEquals(mapOf("result" to true, "eCode" to null), reply.await())
    }

    @Test
    fun bioAuthFails() {
        val reply = bioAuthStart()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "locked out")
        // A failed prompt answers false and carries the prompt's own error code in eCode.
        assertEquals(mapOf("result" to false, "eCode" to BiometricPrompt.ERROR_LOCKOUT), reply.await())
    }

    /** Sends bioAuthStart and lets the main looper show the prompt. */
    private fun bioAuthStart() = send("bioAuthStart").also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun unknownMethod() {
        assertEquals(NotImplemented, send("sign").value)
    }
}
